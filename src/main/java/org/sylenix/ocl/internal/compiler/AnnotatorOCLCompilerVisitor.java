package org.sylenix.ocl.internal.compiler;

import it.unitn.disi.util.logging.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.ocl.Environment;
import org.eclipse.ocl.ecore.CallOperationAction;
import org.eclipse.ocl.ecore.CollectionType;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.SendSignalAction;
import org.eclipse.ocl.expressions.BooleanLiteralExp;
import org.eclipse.ocl.expressions.CollectionItem;
import org.eclipse.ocl.expressions.CollectionLiteralExp;
import org.eclipse.ocl.expressions.CollectionLiteralPart;
import org.eclipse.ocl.expressions.IntegerLiteralExp;
import org.eclipse.ocl.expressions.IteratorExp;
import org.eclipse.ocl.expressions.NullLiteralExp;
import org.eclipse.ocl.expressions.OCLExpression;
import org.eclipse.ocl.expressions.OperationCallExp;
import org.eclipse.ocl.expressions.PropertyCallExp;
import org.eclipse.ocl.expressions.RealLiteralExp;
import org.eclipse.ocl.expressions.StringLiteralExp;
import org.eclipse.ocl.expressions.TypeExp;
import org.eclipse.ocl.expressions.UnlimitedNaturalLiteralExp;
import org.eclipse.ocl.expressions.Variable;
import org.eclipse.ocl.expressions.VariableExp;
import org.eclipse.ocl.util.OCLStandardLibraryUtil;
import org.eclipse.ocl.utilities.ExpressionInOCL;
import org.eclipse.ocl.utilities.PredefinedType;
import org.sylenix.ocl.internal.ltl.LTLConstant;

/**
 * A visitor for EMF-based OCL object model that compiles OCL expressions into
 * Java Expressions.
 */
public class AnnotatorOCLCompilerVisitor extends AbstractOCLCompilerVisitor {

	/**
	 * List of contexts for variables processed at the time.
	 */
	private List<String> defVariables = new ArrayList<String>();
	
	/**
	 * Context class of the current constraint, set in visitExpressionInOCL.
	 */
	private EClass eclass;
	/**
	 * For iterator expression, kind of iterator, or -1 if iterator expression not visited. 
	 */
	private int lhsIter = -1;
	/**
	 * Constraint currently processed.
	 */
	private Constraint constraint;
	
	/**
	 * Processed external messages for left-hand side.
	 */
	private List<String> lhsExt = new ArrayList<String>();

	/**
	 * Processed external messages for left-hand side.
	 */
	private List<String> lhsObjectExt = new ArrayList<String>();

	/**
	 * Stack for property lists of the data attributes of the class referenced in expressions, used within nested LTL expressions (only leftmost propertyList is active).
	 */
	private Stack<ArrayList<String>> propertyLists = new Stack<ArrayList<String>>();

	
	/**
	 * Stack for scope names, last is active. 
	 */
	private Stack<String> ltlScopes = new Stack<String>();

	/**
	 * Constructor for a visitor converting simple OCL expression into Java
	 * expressions.
	 * 
	 * @param environment
	 *            the current OCL Environment
	 */
	public AnnotatorOCLCompilerVisitor(
			Environment<EPackage, EClassifier, EOperation, EStructuralFeature, EEnumLiteral, EParameter, EObject, CallOperationAction, SendSignalAction, Constraint, ?, ?> environment,
			OCLCompilerVisitorHelper visitorHelper, List<EOperation> ltlOperators) {
		super(environment, visitorHelper, ltlOperators);
	}

	/**
	 * Creates annotations and compiles OCL expressions into Java expressions.
	 * 
	 * @param expression
	 *            the InvariantOrDefinitionExp object
	 * @param contextResult
	 *            result of visiting the Context element
	 * @param resultResult
	 *            result of visiting the Result element, when present
	 * @param parameterResults
	 *            list of the results obtained from the visit of the parameters
	 * @param bodyResult
	 *            result of the visit of the body expression
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#handleExpressionInOCL(org.eclipse.ocl.utilities.ExpressionInOCL,
	 *      Object, Object, java.util.List, Object)
	 * @see #visitExpressionInOCL(ExpressionInOCL)
	 */
	@Override
	protected String handleExpressionInOCL(
			ExpressionInOCL<EClassifier, EParameter> expression,
			String contextResult, String resultResult,
			List<String> parameterResults, String bodyResult) {
		String name = retrieveElementName(expression);
		if (isDefinition(expression)) {
			name = retrieveDefinition(expression).getName();
			// Each definition name is listed once.
			if (!defVariables.contains(name)) {
				defVariables.add(name);
			}

			EStructuralFeature def = retrieveDefinition(expression);
			String defType = def.getEType().getName();
			String defElementType = null;
			LogUtil.log.debug("Annotator: handleExpressionInOCL, visiting 'def': {0}", name);
			// defElementType stays null when the definition's type is not a CollectionType,
			// because the cast throws and the exception is swallowed. The null marks a
			// non-collection definition further down.
			try {
				defElementType = ((CollectionType)def.getEType()).getElementType().getName();
			} catch (ClassCastException e) {
			}

			String bodyTypeName = TemplateJavaType.retrieveTemplateJavaType(expression.getBodyExpression().getType());

			String ruleDef = visitorHelper.processTemplate(
					Template.CONTEXT_INIT, 
					new Object[] { eclass, name, defType, defElementType, bodyTypeName, bodyResult, true });
			
			// The initialising rule is created only for bodies that do not start with a received
			// operation.
			if (!startsWithReceivedOperation(expression)) {
				createAnnotation(def, TemplateAnnotationSource.RULE_INIT,	name, ruleDef);
			}

			String newRule = "";
			// lhsIter is the operation code that createSpecialIterator recorded while the body was
			// visited, because the body is visited before this handler runs. The three cases match
			// the three codes that visitIteratorExp sends to createSpecialIterator. The field is
			// -1 when no such iterator was seen.
			switch (lhsIter) {
			case PredefinedType.FOR_ALL:
				newRule = visitorHelper.processTemplate(Template.DEF_COLLECTION_VARIABLE_QUERY_FOR_ALL, 
					new Object[] { eclass, name, defType, defElementType, bodyTypeName, bodyResult, lhsExt, lhsObjectExt });
				break;
			case PredefinedType.ANY:
				newRule = visitorHelper.processTemplate(Template.DEF_COLLECTION_VARIABLE_QUERY_ANY, 
					new Object[] { eclass, name, defType, defElementType, bodyTypeName, bodyResult, lhsExt, lhsObjectExt });
				break;
			case PredefinedType.ONE:
				newRule = visitorHelper.processTemplate(Template.DEF_COLLECTION_VARIABLE_QUERY_ONE, 
					new Object[] { eclass, name, defType, defElementType, bodyTypeName, bodyResult, lhsExt, lhsObjectExt });
				break;
			default:
				// Falls into the query template when the definition is collection-typed or an
				// iterator code was recorded. If neither applies and the body does not start with
				// a received operation, newRule stays "" and an empty RULE annotation is still
				// created.
				if ((defElementType != null) || (lhsIter > 0)) { 

					newRule = visitorHelper.processTemplate(Template.DEF_COLLECTION_VARIABLE_QUERY, 
							new Object[] { eclass, name, defType, defElementType, bodyTypeName, bodyResult, lhsExt, lhsObjectExt });
					
					
				} else if (startsWithReceivedOperation(expression)) {
					LogUtil.log.debug("Annotator: Class: {0}; package: {1}", eclass, eclass.getEPackage());
					// An empty result or the literal text "null" (as produced by
					// visitNullLiteralExp) is passed to the template as a real null.
					String bodyResultCheck = (bodyResult != null && bodyResult.length() > 0 && !NULL_PLACEHOLDER.equals(bodyResult) ? bodyResult : null);
					newRule = visitorHelper.processTemplate(Template.DEF_COLLECTION_VARIABLE,
								new Object[] { eclass, name, defType, defElementType, bodyTypeName, bodyResultCheck, lhsExt, lhsObjectExt });
				}
				break;
			}
			
			createAnnotation(def, TemplateAnnotationSource.RULE, name, newRule);
			
			// lhsExt and lhsObjectExt are filled by createLTLOperationCallExp during the body
			// visit and are consumed by the templates above. Clearing them here keeps one
			// definition's received-message rules out of the next one.
			lhsExt.clear();
			lhsObjectExt.clear();
			
		} else {
			Constraint constraint = retrieveConstraintContainer(expression);
			name = constraint == null ? null : constraint.getName();
			LogUtil.log.debug("Annotator: handleExpressionInOCL, visiting 'inv': {0}", name);
		}
		return super.handleExpressionInOCL(
				expression, contextResult, resultResult, parameterResults,
				bodyResult);
	}

	/**
	 * Visits a {@link BooleanLiteralExp}.
	 * 
	 * @param literalExp
	 *            a BooleanLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitBooleanLiteralExp(org.eclipse.ocl.expressions.BooleanLiteralExp)
	 */
	@Override
	public String visitBooleanLiteralExp(BooleanLiteralExp<EClassifier> literalExp) {
		// A missing symbol compiles to the text "null".
		return literalExp.getBooleanSymbol() == null ? NULL_PLACEHOLDER : literalExp.getBooleanSymbol().toString();
	}

	/**
	 * Visits a {@link CollectionLiteralExp}.
	 * 
	 * @param literalExp
	 *            a CollectionLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitCollectionLiteralExp(org.eclipse.ocl.expressions.CollectionLiteralExp)
	 */
	@Override
	public String visitCollectionLiteralExp(CollectionLiteralExp<EClassifier> literalExp) {
		String value = "";
		// Only a literal that is the direct body of a definition is compiled; any other place is
		// logged as not implemented.
		if (literalExp.eContainer() instanceof ExpressionInOCL && isDefinition((ExpressionInOCL)literalExp.eContainer())) {
			value = visitCollectionLiteralExpInDef(literalExp);
		} else {
			LogUtil.log.error("Annotator: CollectionLiteralExp in Invariant is not implemented.");
		}
		this.result = value;
		return value;
	}

	/**
	 * Visit an {@link ExpressionInOCL} and make shortcut for constraint and context element.
	 * 
	 * @param expression
	 *            an ExpressionInOCL
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitExpressionInOCL(org.eclipse.ocl.utilities.ExpressionInOCL)
	 */
	@Override
	public String visitExpressionInOCL(ExpressionInOCL<EClassifier, EParameter> expression) {

		// Both fields are set before the body is traversed so that every handler reached during
		// the visit, including handleExpressionInOCL, sees this expression's constraint and
		// context class. The expression must be contained in a Constraint whose context variable
		// is typed by an EClass, or these casts fail.
		this.constraint = (Constraint) expression.eContainer();
		this.eclass = (EClass) this.constraint.getSpecification().getContextVariable().getType();

		// Local variable numbering and the iterator kind restart for every expression.
		this.resetLocalVariableIndex();
		this.lhsIter = -1;
		
		return super.visitExpressionInOCL(expression);
	}
	
	/**
	 * Visits a {@link IntegerLiteralExp}.
	 * 
	 * @param literalExp
	 *            an IntegerLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitIntegerLiteralExp(org.eclipse.ocl.expressions.IntegerLiteralExp)
	 */
	@Override
	public String visitIntegerLiteralExp(IntegerLiteralExp<EClassifier> literalExp) {
		return literalExp.getIntegerSymbol() == null ? NULL_PLACEHOLDER : literalExp.getIntegerSymbol().toString();
	}

	/**
	 * Visits a {@link IteratorExp}.
	 * 
	 * @param callExp
	 *            IteratorExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitIteratorExp(org.eclipse.ocl.expressions.IteratorExp)
	 */
	@Override
	public String visitIteratorExp(IteratorExp<EClassifier, EParameter> callExp) {
		LogUtil.log.debug("Annotator: Iterator expression of type '{0}' requested.", callExp.getName());
		// These are OCLStandardLibraryUtil operation codes. Unlisted iterators are logged and
		// compile to "".
		switch (OCLStandardLibraryUtil.getOperationCode(callExp.getName())) {
		case PredefinedType.FOR_ALL:
		case PredefinedType.ONE:
		case PredefinedType.ANY:
			return createSpecialIterator(callExp);
		case PredefinedType.EXISTS:
		case PredefinedType.SELECT:
			return createSimpleIterator(callExp);
		case PredefinedType.REJECT:
			return createRejectIterator(callExp);
		default: {
			LogUtil.log.error("Annotator: Iterator expressions of type '{0}' are not compiled.", callExp.getName());
			return "";
		}
		}
	}

	/**
	 * Visits a {@link NullLiteralExp}.
	 * 
	 * @param literalExp
	 *            a NullLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitNullLiteralExp(org.eclipse.ocl.expressions.NullLiteralExp)
	 */
	@Override
	public String visitNullLiteralExp(NullLiteralExp<EClassifier> literalExp) {
		return NULL_PLACEHOLDER;
	}

	/**
	 * Visits a {@link OperationCallExp}.
	 * 
	 * @param callExp
	 *            a OperationCallExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitOperationCallExp(org.eclipse.ocl.expressions.OperationCallExp)
	 */
	@Override
	public String visitOperationCallExp(OperationCallExp<EClassifier, EOperation> callExp) {

		OCLExpression<EClassifier> source = callExp.getSource();

		EOperation oper = callExp.getReferredOperation();
		int opCode = callExp.getOperationCode();
		List<OCLExpression<EClassifier>> args = callExp.getArgument();

		String operName = retrieveElementName(oper);
		LogUtil.log.debug("Annotator: visitOperationCallExp, operation: {0}({1}).", operName, Arrays.toString(args.toArray()));
		String value = "";

		// The source is visited before the LTL check because both branches use its text.
		String sourceString = source.accept(this);
		if (!isLTLOperator(operName)) {
			String argString = "";
			List<String> arglist = new ArrayList<String>();
			for (OCLExpression<EClassifier> expr : args) {
				String arg = expr.accept(this);
				arglist.add(arg);
				// Arguments are joined by single spaces and then trimmed, so two arguments give "1
				// 2".
				argString += arg + " ";
			}
			argString = argString.trim();

			if (opCode <= 0) {
				// The following call can be user operation is definition
				if (sourceString.startsWith(PREFIX_LOCAL_VARIABLE) && (argString.length() > 0)) {	
					operName = PREFIX_ACCESSOR_OPERATION + toUpperFirst(operName);
					value = formatCall(sourceString, operName, argString);
				} else if (argString.length() > 0) {
					value = formatCall(null, operName, argString);
				} else {
					// With no arguments the bare operation name is the result.
					value = operName;
				}
			} else if (opCode == PredefinedType.OCL_AS_TYPE) {
				String type = callExp.getType().getInstanceTypeName();
				// Guards the cast with a null check. Source "$a" with type java.lang.String gives
				// "$a != null && (java.lang.String)$a".
				value = String.format("%s != null && (%s)%s", sourceString, type, sourceString);
			} else {
				TemplatePrimitiveOperation primitiveOperation = TemplatePrimitiveOperation.retrievePrimitiveOperation(opCode);
				value = primitiveOperation.formatPrimitiveCall(sourceString, operName, argString);
			}

		} else {
			value = createLTLOperationCallExp(callExp, sourceString);
		}
		this.result = value;
		return value;
	}

	/**
	 * Visits a {@link PropertyCallExp}.
	 * 
	 * @param callExp
	 *            a PropertyCallExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitPropertyCallExp(org.eclipse.ocl.expressions.PropertyCallExp)
	 */
	@Override
	public String visitPropertyCallExp(PropertyCallExp<EClassifier, EStructuralFeature> callExp) {
		// Qualified property calls are not handled. The assertion is checked only when assertions
		// are enabled.
		assert callExp.getQualifier().size() == 0;

		String value = callExp.getSource().accept(this);
		EStructuralFeature eSF = callExp.getReferredProperty();

		LogUtil.log.debug("Annotator: visitPropertyCallExp, operation: {0}({1}).", value, eSF.getName()); 
		// A property of self collapses to "$name". Any other source is chained, so "$order" and
		// "total" give "$order.$total".
		if (value.startsWith(PREFIX_SELF_REFERENCE_VARIABLE)) { 
			value = PREFIX_LOCAL_VARIABLE + eSF.getName(); 
		} else {
			value = value + ".$" + eSF.getName(); 
		}
		
		this.result = value;
		return value;
	}

	/**
	 * Visits a {@link RealLiteralExp}.
	 * 
	 * @param literalExp
	 *            a RealLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitRealLiteralExp(org.eclipse.ocl.expressions.RealLiteralExp)
	 */
	@Override
	public String visitRealLiteralExp(RealLiteralExp<EClassifier> literalExp) {
		return literalExp.getRealSymbol() == null ? NULL_PLACEHOLDER : literalExp.getRealSymbol().toString();
	}

	/**
	 * Visits a {@link StringLiteralExp}.
	 * 
	 * @param literalExp
	 *            a StringLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitStringLiteralExp(org.eclipse.ocl.expressions.StringLiteralExp)
	 */
	@Override
	public String visitStringLiteralExp(StringLiteralExp<EClassifier> literalExp) {
		// A null symbol yields the quoted text "null".
		return '"' + (literalExp.getStringSymbol() == null ? NULL_PLACEHOLDER : literalExp.getStringSymbol()) + '"';
	}

	/**
	 * Visits a {@link TypeExp}.
	 * 
	 * @param t
	 *            a TypeExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitTypeExp(org.eclipse.ocl.expressions.TypeExp)
	 */
	@Override
	public String visitTypeExp(TypeExp<EClassifier> t) {
		return t.getReferredType().toString();
	}

	/**
	 * Visits a {@link UnlimitedNaturalLiteralExp}.
	 * 
	 * @param literalExp
	 *            an UnlimitedNaturalLiteralExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitUnlimitedNaturalLiteralExp(org.eclipse.ocl.expressions.UnlimitedNaturalLiteralExp)
	 */
	@Override
	public String visitUnlimitedNaturalLiteralExp(UnlimitedNaturalLiteralExp<EClassifier> literalExp) {
		// An unlimited value compiles to "*".
		return literalExp.isUnlimited() ? "*"
			: (literalExp.getIntegerSymbol() == null ? NULL_PLACEHOLDER : literalExp.getIntegerSymbol().toString());
	}
	
	/**
	 * Visits a {@link Variable}.
	 * 
	 * @param variable
	 *            a Variable
	 * @return the variable name prefixed with '$'
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitVariable(org.eclipse.ocl.expressions.Variable)
	 */
	@Override
	public String visitVariable(Variable<EClassifier, EParameter> variable) {
		return PREFIX_LOCAL_VARIABLE +  variable.getName();
	}
	
	/**
	 * Visits a {@link VariableExp}.
	 * 
	 * @param v
	 *            a VariableExp
	 * @see org.eclipse.ocl.utilities.AbstractVisitor#visitVariableExp(org.eclipse.ocl.expressions.VariableExp)
	 */
	@Override
	public String visitVariableExp(VariableExp<EClassifier, EParameter> v) {
		String elemName = retrieveElementName(v);
		// A variable with no name is treated as self.
		if (elemName == null) {
			return PREFIX_SELF_REFERENCE_VARIABLE;
		} else {
			// Referenced names go only into the innermost active property list, once each. Outside
			// an LTL call nothing is recorded.
			if (!propertyLists.isEmpty() && !propertyLists.peek().contains(elemName)) {
				propertyLists.peek().add(elemName);				
			}
			return PREFIX_LOCAL_VARIABLE +  elemName;
		}
	}

	/**
	 * Creates the Java 'add' expressions for the Collection literal elements.
	 * 
	 * @param literalExp the 'CollectionLiteralExp' object
	 * @return the value of the 'CollectionLiteralExp' object
	 */
	private String visitCollectionLiteralExpInDef(
			CollectionLiteralExp<EClassifier> literalExp) {
		ExpressionInOCL<EClassifier, EParameter> expression = (ExpressionInOCL<EClassifier, EParameter>)literalExp.eContainer();
		// An empty literal creates no annotation. The returned value is "" in both cases.
		boolean isEmptyCollectionLiteral = literalExp.getPart().size() == 0;
		
		EStructuralFeature def = retrieveDefinition(expression);
		String varName = def.getName();

		if (!isEmptyCollectionLiteral) {
			String classInit = "";
			for (CollectionLiteralPart<EClassifier> part : literalExp.getPart()) {
				if (part instanceof CollectionItem) {
					@SuppressWarnings("unchecked")
					CollectionItem<EClassifier> item = (CollectionItem<EClassifier>) part;
					OCLExpression<EClassifier> itemExp = item.getItem();

					String itemVal = itemExp.accept(this);
					
					// Each item becomes an add statement, so def "items" with items 1 and 2 gives
					// "items.add(1);\nitems.add(2);\n".
					classInit += varName + PREFIX_ADD_OPERATION + itemVal + SUFFIX_OPERATION;
				} else {
					LogUtil.log.error("Annotator: CollectionLiteralExp CollectionRange is not implemented.");
				}
			}
			LogUtil.log.debug("Annotator: visitCollectionLiteralExpInDef, Storing the inits: {0}", classInit);
			createAnnotation(def, TemplateAnnotationSource.CLASS_INIT, varName, classInit);
		}
		// The elements live in the CLASS_INIT annotation, so the expression itself compiles to "".
		return "";
	}
		
	private String createSimpleIterator(IteratorExp<EClassifier, EParameter> iteratorExp) {

		String res = super.visitIteratorExp(iteratorExp);

		// Prefixes the iterator body with a newline, a tab, ";; " and the operation's standard
		// name.
		res = "\n\t;; " + OCLStandardLibraryUtil.getOperationName(OCLStandardLibraryUtil.getOperationCode(iteratorExp.getName())) + '\n'
			+ "\t" + res;
		return res;
	}
	
	private String createSpecialIterator(IteratorExp<EClassifier, EParameter> iteratorExp) {
		// The code is recorded so that handleExpressionInOCL can choose the matching definition
		// template.
		this.lhsIter  = OCLStandardLibraryUtil.getOperationCode(iteratorExp.getName());
		return createSimpleIterator(iteratorExp);
	}

	private String createRejectIterator(IteratorExp<EClassifier, EParameter> iteratorExp) {
		// A reject iterator is compiled as the negation of the simple iterator form.
		return String.format("(not %s)", createSimpleIterator(iteratorExp));
	}
	
	/**
	 * Process an LTL Operation call expression.
	 * @param oc Operation call expression.
	 * @param source Source expression (string).
	 * @return String encoding processed Java expression.
	 */
	private String createLTLOperationCallExp(OperationCallExp<EClassifier, EOperation> oc, String source) {
		
		Constraint constraint = retrieveConstraintContainer(oc);
		List<OCLExpression<EClassifier>> args = oc.getArgument();
		String opName = retrieveElementName(oc.getReferredOperation());
		String varName = retrieveLocalVariable(opName);
		String res = null; // result
		LogUtil.log.debug("Annotator: LTLOperationCallExp {0}; variable named: {1}.", opName, varName);

		// The operator's own variable is recorded in the enclosing property list. A fresh list is
		// then pushed to collect what its arguments reference, and it is popped below. The push
		// and the pop must stay paired.
		if (!propertyLists.isEmpty() && !propertyLists.peek().contains(varName)) {
			propertyLists.peek().add(varName);
		}
		propertyLists.push(new ArrayList<String>());
		
		List<String> explist = new ArrayList<String>();
		int index = 0;
		for (OCLExpression<EClassifier> expr : args) {
			// A scope is pushed only around the argument indexes the operator scopes, and the pop
			// after the visit mirrors it exactly.
			if (isLTLOperatorScoped(opName, index)) {
				this.ltlScopes.push(varName);
			}
			String arg = expr.accept(this);
			// Null or empty argument results are dropped, so positions in explist can differ from
			// argument indexes.
			if (arg != null && arg.length() > 0) {
				if (isTimeoutString(opName, index)) {
					arg = trimQuotes(arg);
				}			
				explist.add(arg);
			}
			if (isLTLOperatorScoped(opName, index)) {
				this.ltlScopes.pop();
			}
			index++;
		}		

		
		String scope;
		// Scope-annotation operators are their own scope. All others inherit the innermost
		// enclosing scope, or null at top level.
		if (isLTLOperator(opName, LTLConstant.OP_ANNOTATION_SCOPE)) { 
			scope = varName;
		} else {
			scope = (ltlScopes.size() > 0) ? ltlScopes.peek() : null;
		}
		
		List<String> defRefs = referencedDefinitions(explist);

		ArrayList<String> proplist = propertyLists.pop();
		// Only a leading "self" entry is removed from the collected properties.
		if ((proplist != null) && (proplist.size() > 0) && proplist.get(0).equals("self")) {
			proplist.remove(0);			
		}

		
		// Empty lists reach the template as null.
		List<String> explistCheck = (explist.size() > 0 ? explist : null);
		List<String> defRefsCheck = (defRefs.size() > 0 ? defRefs : null);
		String scopeName = this.ltlScopes.size() > 0 ? this.ltlScopes.peek() : null;
		// scopeFinal is false only when the innermost enclosing scope name starts with "between".
		boolean scopeFinal = (scopeName == null || !scopeName.startsWith(SCOPE_BETWEEN));
		String newRule = this.visitorHelper.processTemplate(opName, Template.LTL_OPERATION.getParams(),	
				new Object[] { eclass, constraint, varName, scope, proplist, explistCheck, defRefsCheck, lhsExt, lhsObjectExt, scopeFinal});
		
		// Received-message rules are not annotated here. They are queued on lhsObjectExt for the
		// enclosing definition. The result is the first argument with its quotes blanked and
		// trimmed, so "\"ping\"" gives "ping". It is set only when there are at least two
		// arguments and the first is longer than 2 characters; otherwise the result stays null.
		if (opName.startsWith(RECEIVED_MESSAGE_OPERATION)) {
			lhsObjectExt.add(newRule);
			if ((explist.size() > 1) && (explist.get(0).length() > 2)) {
				res = explist.get(0).replace('\"', ' ').trim();
			}
			LogUtil.log.debug("Annotator: LTLOperationCallExp, To {0}.{1} adding lhs ext.", eclass.getName(), retrieveElementName(constraint));
		} else if (opName.startsWith(PREFIX_TIMEOUT_OPERATION)) {
			res = newRule;
			LogUtil.log.debug("Annotator: LTLOperationCallExp, {0}.{1} processing timeout args.", eclass.getName(), constraint.getName());	
		} else {
			LogUtil.log.debug("Annotator: LTLOperationCallExp, To {0}.{1} adding rule.", eclass.getName(), constraint.getName());	
			
			createAnnotation(constraint, TemplateAnnotationSource.RULE, varName, newRule);

			// The field name joins the constraint name and the variable name, so constraint "c"
			// with variable "v" gives "c_v".
			String fieldName = constraint.getName() + '_' + varName;
			String classDef = visitorHelper.processTemplate(Template.JAVA_OCL_DEF, 
					new Object[] { eclass.getName(), 
					  			   fieldName, 
					  			   JAVA_OCL_DEF_TYPE_EVENT,
					  			   null,
					  			   true,
					  			   null,
					  			   true });
			
			LogUtil.log.debug("Annotator: LTLOperationCallExp, To {0}.{1} adding Java for {2}.", eclass.getName(), constraint.getName(), fieldName);	
			
			createAnnotation(constraint, TemplateAnnotationSource.CLASS,
								fieldName, classDef);
		}

		// For ordinary LTL operators the result is null, so an enclosing LTL call drops it from
		// its argument list.
		return res;
		
	}

	/**
	 * Produces attribute call Java expression.
	 * @param sourceString Source expression.
	 * @param operName Operation name.
	 * @param argString Argument expression.
	 * @return Java expression.
	 */
	private String formatCall(String sourceString, String operName, String argString) {
		return sourceString == null ? 
				String.format("%s(%s)", operName, argString) :
				String.format(FORMAT_CALL_WITH_SOURCE, sourceString, operName, argString);
	}

	/**
	 * Retrieves all ProcessDefinitions references from the list of special argument strings.
	 * @param expressions List of expressions.
	 * @return List of referenced definition names
	 */
	private List<String> referencedDefinitions(List<String> expressions) {
		List<String> defNames = new ArrayList<String>();
		// Captures the identifier after each "$". Names are first-letter lowercased and kept once
		// each, in order of first appearance: "$Foo.$bar" with "$foo" gives [foo, bar].
		String pattern = "\\$([_A-z]\\w*)";
		Pattern defRefPattern = Pattern.compile(pattern);
		
		for (String exp : expressions) {
			Matcher myMatcher = defRefPattern.matcher(exp);
			
			while (myMatcher.find()) {
				String name = toLowerFirst(myMatcher.group(1));
				if (!defNames.contains(name)) {
					defNames.add(name);
				}
			}
		}
		return defNames;
	}

}
