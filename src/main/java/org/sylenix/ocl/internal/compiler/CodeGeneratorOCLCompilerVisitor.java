package org.sylenix.ocl.internal.compiler;

import it.unitn.disi.util.logging.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.SendSignalAction;
import org.eclipse.ocl.utilities.ExpressionInOCL;

/**
 * Visitor for expressions that generates the drools rule templates, one
 * combining statement for each line, as pointed out by annotation information
 * near the attribute/definitions or constraints.
 * 
 */
public class CodeGeneratorOCLCompilerVisitor
		extends
		AbstractOCLCompilerVisitor {

	/**
	 * Constraint currently being visited
	 */
	private Constraint constraint;

	/**
	 * Target model class for the definition role
	 */
	private EClass eclass;

	/**
	 * Collection for the accumulated compilation result
	 */
	private Map<EObject, List<String>> ruleDefs = new HashMap<EObject, List<String>>();
	/**
	 * These three maps, like ruleDefs, are keyed by the context EClass of the constraint last
	 * visited. Each list keeps one entry per addResult call, in visit order.
	 */
	private Map<EObject, List<String>> classDefs = new HashMap<EObject, List<String>>();
	private Map<EObject, List<String>> ruleInits = new HashMap<EObject, List<String>>();
	private Map<EObject, List<String>> classInits = new HashMap<EObject, List<String>>();

	/**
	 * Initialize a new CodeGeneratorOCLCompilerVisitor.
	 * 
	 * @param env
	 *            associated Environment
	 * @param helper
	 *            associated template helper
	 */
	public CodeGeneratorOCLCompilerVisitor(
			Environment<EPackage, EClassifier, EOperation, EStructuralFeature, EEnumLiteral, EParameter, EObject, CallOperationAction, SendSignalAction, Constraint, EClass, EObject> env,
			OCLCompilerVisitorHelper helper, List<EOperation> ltlOperators) {

		// result is inherited and starts as an empty string rather than null.
		super(env, helper, ltlOperators);
		result = "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ocl.utilities.AbstractVisitor#visitExpressionInOCL(org.eclipse
	 * .ocl.utilities.ExpressionInOCL)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String visitExpressionInOCL(
			ExpressionInOCL<EClassifier, EParameter> expression) {
		String res = "";

		// retrieve rule variable type
		this.constraint = (Constraint) expression.eContainer();
		// A constraint whose context type is not an EClass fails here with a ClassCastException.
		this.eclass = (EClass) constraint.getSpecification()
				.getContextVariable().getType();

		// collect constraint-level rule and class templates
		String rs = retrieveAnnotationStrings(constraint,
				TemplateAnnotationSource.RULE);
		// At constraint level, null or empty annotation text is not stored. In the definition
		// branch below, results are added unconditionally, and getAllResults later drops the empty
		// ones.
		if (rs != null && rs.length() > 0) {
			addResult(ruleDefs, rs);
		}
		String cs = retrieveAnnotationStrings(constraint,
				TemplateAnnotationSource.CLASS);
		if (cs != null && cs.length() > 0) {
			addResult(classDefs, cs);
		}

		// retrieve expression definition if included
		if (isDefinition(expression)) {
			// A definition contributes rule, rule init, class and class init entries, all filed
			// under the same context class.
			EStructuralFeature def = this.retrieveDefinition(expression);

			// add definition rule template to result collection
			addResult(ruleDefs, retrieveAnnotationStrings(def,
					TemplateAnnotationSource.RULE));
			addResult(ruleInits, retrieveAnnotationStrings(def,
					TemplateAnnotationSource.RULE_INIT));
			addResult(classDefs, retrieveAnnotationStrings(def,
					TemplateAnnotationSource.CLASS));
			String inits = retrieveAnnotationStrings(def,
					TemplateAnnotationSource.CLASS_INIT);
			if (inits.length() > 0) {
				LogUtil.log.debug("Add to inits: {0}", inits);
				addResult(classInits, inits);
			}

			// The returned text is a labelled summary, separate from the maps. For a definition
			// named x it begins "def x = \n" followed by the rule text and a newline.
			res += String.format("def %s = \n%s\n", def.getName(),
					retrieveSingleAnnotationString(def,
							TemplateAnnotationSource.RULE, ""));
			res += String.format("def class %s = \n%s\n", def.getName(),
					retrieveAnnotationStrings(def,
							TemplateAnnotationSource.CLASS));
			res += String.format("init class %s = \n%s\n", def.getName(),
					retrieveAnnotationStrings(def,
							TemplateAnnotationSource.CLASS_INIT));
		} else {
			// Constraints produce only rule and class sections, labelled with the constraint name.
			res += String.format("constraint %s = \n%s\n",
					constraint.getName(), retrieveAnnotationStrings(constraint,
							TemplateAnnotationSource.RULE));
			res += String.format("constraint class %s = \n%s\n",
					constraint.getName(), retrieveAnnotationStrings(constraint,
							TemplateAnnotationSource.CLASS));
		}
		return res;
	};

	/*
	 * Utility methods
	 */

	/**
	 * Returns the rule init declarations followed by all accumulated rule
	 * definitions
	 * 
	 * @return compilation result
	 */
	public String getRuleDefinitions() {
		// The output is the fixed header, one newline, then each non-empty rule init and rule
		// definition followed by '\n'. Order within one class follows visit order, while order
		// across classes follows HashMap iteration.
		return getRuleInitDeclarations()
				+ "\n"
				+ toString(getAllResults(ruleInits), '\n')
				+ toString(getAllResults(ruleDefs), '\n');
	}

	/*
	 * Auxiliary methods
	 */

	/**
	 * Add new compilation result associated to current eClass.
	 * 
	 * @param list
	 *            collection of results
	 * @param result
	 *            new result
	 */
	protected boolean addResult(Map<EObject, List<String>> list, String result) {
		// The list for the current class is created on the first result. A null eclass before any
		// visit is still a valid HashMap key.
		List<String> mList = null;
		if (list.containsKey(this.eclass)) {
			mList = list.get(this.eclass);
		} else {
			mList = new ArrayList<String>();
			list.put(this.eclass, mList);
		}
		return mList.add(result);
	}

	/**
	 * Returns the String containing basic initialization declarations for rules
	 * 
	 * @return declarations
	 */
	private String getRuleInitDeclarations() {
		// This fixed Drools preamble declares the package, imports, event roles and the repository
		// global, and precedes all generated rules.
		String value = "";
		value += "package org.sylenix.model;\n\n";
		value += "import java.util.Date;\n";
		value += "import org.sylenix.model.*;\n";
		value += "import org.sylenix.model.ocl.*;\n";
		value += "// Event declarations cannot be Interfaces, but must be Classes\n";
		value += "declare EventImpl\n\t@role( event )\nend\n";
		value += "declare PropertyEventImpl\n\t@role( event )\n\t@propertyChangeSupport\nend\n";
		value += "declare OclMessageImpl\n\t@role( event )\nend\n";
		value += "global org.sylenix.repository.drools.Repository repository;\n";

		return value;
	}

	/**
	 * Returns all non-empty results from collection
	 * 
	 * @param list
	 *            collection of results
	 * @return compilation result list
	 */
	private List<String> getAllResults(Map<EObject, List<String>> list) {
		// This flattens all per-class lists into one list, skipping empty strings.
		List<String> res = new ArrayList<String>();
		for (List<String> l : list.values()) {
			for (String s : l) {
				if (s.length() > 0) {
					res.add(s);
				}
			}
		}
		return res;
	}

	/**
	 * The separator is appended after every element, the last one included, and '\0' means no
	 * separator. For example, ["a","b"] with '\n' gives "a\nb\n".
	 */
	public static String toString(List<String> list, char separator) {
		String res = "";
		for (String s : list) {
			res += s;
			if (separator != '\0') {
				res += separator;
			}
		}
		return res;
	}

}
