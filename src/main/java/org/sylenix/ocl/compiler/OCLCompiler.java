/*
 * Compiles the parsed OCL constraints into a rule-definition string using the constraints, OCL
 * environment and LTL operators of one OCLParser. The constructor loads a helper from the template
 * URL; compile then makes two passes. First an annotator visitor walks every constraint
 * specification, and only then a code-generator visitor walks them again. The result is whatever
 * that second visitor has gathered, so parse must have run before compile.
 */
package org.sylenix.ocl.compiler;

import it.unitn.disi.util.logging.LogUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.emf.ecore.EOperation;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.OCL;
import org.sylenix.ocl.internal.compiler.AnnotatorOCLCompilerVisitor;
import org.sylenix.ocl.internal.compiler.CodeGeneratorOCLCompilerVisitor;
import org.sylenix.ocl.internal.compiler.OCLCompilerVisitorHelper;

public class OCLCompiler {

	private OCLParser parser;

	private OCLCompilerVisitorHelper visitorHelper;

	private URL compilerTemplateURL;

	/**
	 * The visitor helper is built once here, and both passes of every compile call reuse it.
	 */
	public OCLCompiler(OCLParser parser, URL compilerTemplateURL) throws OCLCompilerException {
		this.parser = parser;
		this.compilerTemplateURL = compilerTemplateURL;
		init();
	}

	private void init() throws OCLCompilerException {
		try {
			visitorHelper = new OCLCompilerVisitorHelper(compilerTemplateURL);
		} catch (IOException e) {
			throw new OCLCompilerException(e);
		}
	}

	public String compile() throws OCLCompilerException {
		List<Constraint> constraints = parser.getConstraints();
		OCL ocl = parser.getOcl();
		List<EOperation> ltlOperators = parser.getLtlOperators();

		// Every constraint goes through the annotator before any code is generated.
		AnnotatorOCLCompilerVisitor annotatorVisitor = new AnnotatorOCLCompilerVisitor(ocl.getEnvironment(), visitorHelper, ltlOperators);
		for (Constraint constraint : constraints) {
			constraint.getSpecification().accept(annotatorVisitor);
		}

		CodeGeneratorOCLCompilerVisitor codegenVisitor = new CodeGeneratorOCLCompilerVisitor(ocl.getEnvironment(), visitorHelper, ltlOperators);
		for (Constraint constraint : constraints) {
			String codegenResult = constraint.getSpecification().accept(codegenVisitor);
			// An empty or null result only logs a warning, and compilation carries on.
			if (codegenResult == null || codegenResult.length() == 0) {
				LogUtil.log.warn("Constraint {0} has null code.", new Object[] { constraint.getName() });
			}
		}

		// The code generator collects output across all constraints, so this returns the combined
		// definitions.
		return codegenVisitor.getRuleDefinitions();
	}
}
