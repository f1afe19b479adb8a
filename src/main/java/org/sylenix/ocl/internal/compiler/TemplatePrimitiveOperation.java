package org.sylenix.ocl.internal.compiler;

import org.eclipse.ocl.utilities.PredefinedType;

/**
 * Enumeration for the template primitive operation values used in
 * OCLCompilerVisitor and helper classes. The primitive operation symbol
 * refers to lhs or rhs operations targeted by the expression.
 * 
 * @see OCLCompilerVisitorHelper
 */
public enum TemplatePrimitiveOperation {

	/**
	 * UNKNOWN has no fixed symbol; formatPrimitiveCall writes the operation name in its place.
	 */
	NOT_EQUAL("!="), OR("||"), AND("&&"),
	EQUAL("=="), UNKNOWN;

	private String symbol;

	TemplatePrimitiveOperation() {
	}

	TemplatePrimitiveOperation(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Retrieve operation symbol
	 * 
	 * @return operation symbol
	 */
	public String getSymbol() {
		return symbol;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return symbol;
	}

	/**
	 * Returns the formatted OCL call using two operands.
	 * 
	 * @param arg1
	 * @param operName
	 *            operation name, the symbol of UNKNOWN
	 * @param arg2
	 * @return formatted OCL call using two operands
	 */
	public String formatPrimitiveCall(String arg1, String operName, String arg2) {
		// For example, EQUAL.formatPrimitiveCall("a", "=", "b") gives "a == b".
		String format = "%s %s %s";
		return String.format(format, arg1, this == UNKNOWN ? operName : this.symbol, arg2);
	}

	/**
	 * Static factory method retrieving the TemplatePrimitiveOperation for an
	 * operation code; unknown codes give UNKNOWN, which is left unchanged.
	 * 
	 * @param opCode
	 *            operation code
	 * @return the matching TemplatePrimitiveOperation
	 */
	static TemplatePrimitiveOperation retrievePrimitiveOperation(int opCode) {

		// Only these four codes map to fixed symbols. Any other code yields UNKNOWN, which formats
		// with the operation name as its symbol, so "size" would format as "a size b".
		switch (opCode) {
		case PredefinedType.AND:
			return TemplatePrimitiveOperation.AND;
		case PredefinedType.OR:
			return TemplatePrimitiveOperation.OR;
		case PredefinedType.EQUAL:
			return TemplatePrimitiveOperation.EQUAL;
		case PredefinedType.NOT_EQUAL:
			return TemplatePrimitiveOperation.NOT_EQUAL;
		}

		return TemplatePrimitiveOperation.UNKNOWN;
	}

}
