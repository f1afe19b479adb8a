/*
 * Gives each constant a fixed string, a class name or annotation key, which getName and toString
 * both return.
 */
package org.sylenix.ocl.internal.ltl;

public enum LTLConstant {
	OPERATIONS_CLASS("OclAny"),
	TIMEOUT_CLASS("Timeout"),
	OP_ANNOTATION("LTL.op"),
	OP_ANNOTATION_SCOPE("LTL.scope"),
	OP_ANNOTATION_SCOPED("LTL.scoped"),
	OP_ANNOTATION_SOURCE("LTL.Environment"),
	NO_TEMPLATE_ANNOTATION("LTL.noTemplate");
	
	private String name;
	
	private LTLConstant(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * String concatenation and printing yield the stored text, not the constant's identifier.
	 */
	@Override
	public String toString() {
		return name;
	}
	
}
