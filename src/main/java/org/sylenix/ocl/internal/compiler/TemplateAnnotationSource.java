package org.sylenix.ocl.internal.compiler;

/**
 * Enumeration for the template code source values used in OCLCompilerVisitor
 * and helper classes. The value is appended to the final source uri.
 * 
 * @see OCLCompilerVisitorHelper
 */
public enum TemplateAnnotationSource {

	/**
	 * getURI appends each name to a fixed OCL annotation prefix. EXPESSION is used under this
	 * spelling.
	 */
	RULE("rule"), RULE_INIT("rule_init"), CLASS("class"), CLASS_INIT("class_init"), EXPESSION(
			"expression");

	private String name;

	TemplateAnnotationSource(String name) {
		this.name = name;
	}

	/**
	 * Retrieve template code source value
	 * 
	 * @return template code source
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Retrieve template code source uri
	 * 
	 * @return template code source uri
	 */
	public String getURI() {
		// For example, CLASS_INIT yields the prefix followed by "class_init".
		return "http://www.eclipse.org/ocl/1.1.0/OCL/" + this.name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.name;
	}

}
