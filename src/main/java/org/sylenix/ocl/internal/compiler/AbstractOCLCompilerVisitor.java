package org.sylenix.ocl.internal.compiler;

import java.util.List;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.ocl.Environment;
import org.eclipse.ocl.ecore.CallOperationAction;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.OperationCallExp;
import org.eclipse.ocl.ecore.SendSignalAction;
import org.eclipse.ocl.ecore.utilities.AbstractVisitor;
import org.eclipse.ocl.expressions.OCLExpression;
import org.eclipse.ocl.utilities.ExpressionInOCL;
import org.eclipse.ocl.utilities.UMLReflection;
import org.sylenix.ocl.internal.ltl.LTLConstant;

/**
 * This abstract visitor contains common method for CodeGenerator and Annotator
 * visitors
 * 
 */
public abstract class AbstractOCLCompilerVisitor extends AbstractVisitor<String> {

	protected static final String RECEIVED_MESSAGE_OPERATION = "receivedMessage";
	protected static final String PREFIX_RECEIVED_MESSAGE_OPERATION = "self.receivedMessage";
	protected static final String PREFIX_ADD_OPERATION = ".add(";
	protected static final String SUFFIX_OPERATION = ");\n"; // with the
																// ';' and
	// new line in
	// order to be
	// consistent
	// with the
	// template
	protected static final String NULL_PLACEHOLDER = "null";
	protected static final String PREFIX_LOCAL_VARIABLE = "$";
	protected static final String PREFIX_SELF_REFERENCE_VARIABLE = "$self";
	protected static final String PREFIX_ACCESSOR_OPERATION = "get";
	protected static final String FORMAT_CALL_WITH_SOURCE = "%s.%s(%s)";
	protected static final String FORMAT_CALL_WITHOUT_SOURCE = "%s.%s()";
	protected static final String SCOPE_BETWEEN = "between";
	protected static final String PREFIX_TIMEOUT_OPERATION = "timeout";
	protected static final String JAVA_OCL_DEF_TYPE_EVENT = "IEvent";

	protected Environment<EPackage, EClassifier, EOperation, EStructuralFeature, EEnumLiteral, EParameter, EObject, CallOperationAction, SendSignalAction, Constraint, ?, ?> environment;
	protected UMLReflection<EPackage, EClassifier, EOperation, EStructuralFeature, EEnumLiteral, EParameter, EObject, CallOperationAction, SendSignalAction, Constraint> uml;

	protected OCLCompilerVisitorHelper visitorHelper;

	protected List<EOperation> ltlOperators;

	/*
	 * This is used to set and retrieve the index of the last local variable
	 * used. This index is used as a postfix in a local variable name in order
	 * to give a unique name.
	 */
	protected long _lastPostfixUsed = 1L;

	protected AbstractOCLCompilerVisitor(Environment<EPackage, EClassifier, EOperation, EStructuralFeature, EEnumLiteral, EParameter, EObject, CallOperationAction, SendSignalAction, Constraint,
			?, ?> environment, OCLCompilerVisitorHelper visitorHelper, List<EOperation> ltlOperators) {
		this.environment = environment;
		this.visitorHelper = visitorHelper;
		this.ltlOperators = ltlOperators;

		// With a null environment uml stays null, and the uml-based helpers below then fail on any
		// non-null element.
		uml = environment == null ? null : environment.getUMLReflection();
	}

	/**
	 * Return a (simplified) name for an element
	 * 
	 * @param element
	 *            : the element for which we want a name
	 * @return the name of the element
	 */
	protected String retrieveElementName(Object element) {
		return (element == null ? null : uml.getName(element));
	}

	/**
	 * Check if the constraint is a definition of an attribute of the UML model
	 * 
	 * @param expression
	 * @return true if the constraint define an attribute
	 */
	protected boolean isDefinition(ExpressionInOCL<EClassifier, EParameter> expression) {
		Constraint constraint = uml.getConstraint(expression);
		return "definition".equals(uml.getStereotype(constraint));
	}

	/**
	 * Retrieve the (EStructuralFeature) attribute which is defined in the
	 * expression
	 * 
	 * @param expression
	 * @return null if the expression is not a definition
	 */
	protected EStructuralFeature retrieveDefinition(ExpressionInOCL<EClassifier, EParameter> expression) {
		EStructuralFeature result = null;

		Constraint constraint = uml.getConstraint(expression);
		if ("definition".equals(uml.getStereotype(constraint))) {
			// A definition constraint must sit two containment levels below the feature it
			// defines, or this cast fails.
			result = (EStructuralFeature) constraint.eContainer().eContainer();
		}

		return result;
	}

	/**
	 * Check if expression starts with a message operation such as
	 * "self.receivedMessage->including(timeout())"
	 * 
	 * @param expression
	 * @return
	 */
	protected boolean startsWithReceivedOperation(ExpressionInOCL<EClassifier, EParameter> expression) {
		boolean result = false;

		OCLExpression<EClassifier> bodyExpression = expression.getBodyExpression();
		result = bodyExpression instanceof OperationCallExp;
		if (result) {
			OperationCallExp callExp = (OperationCallExp) expression.getBodyExpression();
			// The match is on the printed text of the call, so it depends on the OCL rendering
			// beginning with "self.receivedMessage".
			result = callExp.toString().startsWith(PREFIX_RECEIVED_MESSAGE_OPERATION);
		}

		return result;
	}

	/**
	 * Create an annotation of source type and add the couple (key ; value) to
	 * details
	 * 
	 * @param modelElement
	 * @param key
	 * @param value
	 */
	protected void createAnnotation(EModelElement modelElement, TemplateAnnotationSource source, String key, String value) {
		EAnnotation eAnnotation = modelElement.getEAnnotation(source.getURI());

		// A new annotation is built when none exists; adding it again to the element when it
		// already holds it changes nothing.
		if (eAnnotation == null) {
			eAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			eAnnotation.setSource(source.getURI());
			eAnnotation.getDetails().put(key, value);
		} else {
			eAnnotation.getDetails().put(key, value);
		}

		modelElement.getEAnnotations().add(eAnnotation);
	}

	/**
	 * Return the nearest {@link Constraint} which contains the
	 * {@link EObject} object
	 * 
	 * @param object
	 * @return
	 */
	protected Constraint retrieveConstraintContainer(EObject object) {
		// The search starts at the parent, so an object that is itself a Constraint is not
		// returned; it yields null when no ancestor is a Constraint.
		EObject eObject = object.eContainer();
		while (eObject != null) {
			if (eObject instanceof Constraint) {
				return (Constraint) eObject;
			}
			eObject = eObject.eContainer();
		}
		return null;
	}

	/**
	 * Reset the local variable index to 1 in order to use it in the code
	 * generation and so to be able to produce several coherent code for
	 * constraint one after the other
	 */
	protected void resetLocalVariableIndex() {
		this._lastPostfixUsed = 1L;
	}

	/**
	 * Verify if the operator name correspond to a LTL operator
	 * 
	 * @param name
	 *            : the name of the operator
	 * @return true if the operator is as LTL operator
	 */
	protected boolean isLTLOperator(String name) {
		// An operation counts only if it carries the operator annotation and lacks the no-template
		// annotation.
		return isLTLOperator(name, LTLConstant.OP_ANNOTATION) && !isLTLOperator(name, LTLConstant.NO_TEMPLATE_ANNOTATION);
	}

	protected boolean isLTLOperator(String name, LTLConstant annotation) {
		// Only the first operation with a matching name decides the result; later operations with
		// the same name are never consulted.
		for (EOperation op : this.ltlOperators) {
			if (name.equals(op.getName())) {
				if (op.getEAnnotation(annotation.getName()) != null) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The string must be non-empty; for example "timeout" becomes "Timeout".
	 */
	protected String toUpperFirst(String string) {
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	protected String toLowerFirst(String string) {
		return string.substring(0, 1).toLowerCase() + string.substring(1);
	}

	protected String retrieveLocalVariable(String suggestedName) {
		// For example, with the counter at 3, "x" yields "x3" and the counter moves to 4. Names
		// stay unique only until resetLocalVariableIndex.
		String res = suggestedName + this._lastPostfixUsed;
		this._lastPostfixUsed++;
		return res;
	}

	/**
	 * argIndex is 0-based. Unlike isLTLOperator, every operation with the name is checked until
	 * one matches.
	 */
	protected boolean isLTLOperatorScoped(String name, int argIndex) {
		for (EOperation op : this.ltlOperators) {
			if (name.equals(op.getName()) && (op.getEAnnotation(LTLConstant.OP_ANNOTATION_SCOPE.getName()) != null)) {
				int index = 0;
				for (EParameter p : op.getEParameters()) {
					if ((p.getEAnnotation(LTLConstant.OP_ANNOTATION_SCOPED.getName()) != null) && (index == argIndex)) {
						return true;
					}
					index++;
				}
			}
		}
		return false;
	}

	/**
	 * For the operator name, verify if the {@code argIndex}th argument is a
	 * timeout
	 * 
	 * @param operatorName
	 *            : the name of the operator
	 * @param argIndex
	 *            : the index of the argument to check
	 * @return true if the argument is a timeout
	 */
	protected boolean isTimeoutString(String operatorName, int argIndex) {
		// When the operator has no timeout parameter the index is -1, so an argIndex of -1 returns
		// true.
		if (this.retrieveTimeoutIndex(operatorName) == argIndex) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the 0-based position of the first parameter whose type name equals the timeout class
	 * name, or -1 if there is none.
	 */
	protected int retrieveTimeoutIndex(String operatorName) {
		for (EOperation op : this.ltlOperators) {
			if (operatorName.equals(op.getName())) {
				int index = 0;
				for (EParameter p : op.getEParameters()) {
					if (p.getEType() != null && p.getEType().getName() != null && p.getEType().getName().equals(LTLConstant.TIMEOUT_CLASS.getName())) {
						return index;
					}
					index++;
				}
			}
		}
		return -1;
	}
	
	protected String trimQuotes(String string){
		char first;
		if(string == null || string.isEmpty())
			return string;
		first = string.charAt(0);
		int len = string.length();
		char last = string.charAt(len-1);
		// Strips one outer pair, and mixed quotes count as a pair: "'abc\"" becomes "abc".
		if(len > 1 && (first == '"' || first == '\'') && (last == '"' || last == '\'')){
			string = string.substring(1,len-1);
		}
		return string;
	}
	
	protected String retrieveAnnotationStrings(EModelElement eModelElement, TemplateAnnotationSource source){
		String value = "";
		EAnnotation eAnn = eModelElement.getEAnnotation(source.getURI());
		if(eAnn != null){
			EMap<String,String> eMap = eAnn.getDetails();
			// Detail values are concatenated in map order with no separator; without an annotation
			// the result is "".
			for(String v : eMap.values()){
				value += v;
			}
			return value;
		}else{
			return value;
		}
	}
	
	protected String retrieveSingleAnnotationString(EModelElement eModelElement, TemplateAnnotationSource source, String key){
		EAnnotation eAnn = eModelElement.getEAnnotation(source.getName());
		if(eAnn != null){
			EMap<String,String> eMap = eAnn.getDetails();
			// Yields null for a missing key but "" for a missing annotation.
			return eMap.get(key);
		}else{
			return "";
		}
	}
}
