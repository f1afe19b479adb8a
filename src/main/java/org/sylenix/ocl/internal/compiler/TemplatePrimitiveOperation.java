package org.sylenix.ocl.internal.compiler;

/**
 * Enumeration for the template primitive operation values used in
 * OCLCompilerVisitor and helper classes. The primitive operation symbol
 * refers to lhs or rhs operations targeted by the expression.
 * 
 * @see OCLCompilerVisitorHelper
 */
public enum TemplatePrimitiveOperation {

	/**
	 * UNKNOWN has no fixed symbol; retrievePrimitiveOperation sets it to the operation name.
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

	/**
	 * Set operation symbol
	 * 
	 * @param symbol
	 *            operation symbol
	 */
	private void setSymbol(String symbol) {
		this.symbol = symbol;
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
	 * @param arg2
	 * @return formatted OCL call using two operands
	 */
	public String formatPrimitiveCall(String arg1, String arg2) {
		// For example, EQUAL.formatPrimitiveCall("a", "b") gives "a == b".
		String format = "%s %s %s";
		return String.format(format, arg1, this.symbol, arg2);
	}

	/**
	 * Static factory method retrieving the TemplatePrimitiveOperation for an
	 * operation code; unknown codes use the operation name as symbol.
	 * 
	 * @param opCode
	 *            operation code
	 * @param operName
	 *            operation name
	 * @return the matching TemplatePrimitiveOperation
	 */
	static TemplatePrimitiveOperation retrievePrimitiveOperation(int opCode,
			String operName) {

		// Only these four codes map to fixed symbols. Any other code yields UNKNOWN with operName
		// as its symbol, so "size" would format as "a size b".
		switch (opCode) {
		case 10:
			return TemplatePrimitiveOperation.AND;
		case 12:
			return TemplatePrimitiveOperation.OR;
		case 60:
			return TemplatePrimitiveOperation.EQUAL;
		case 61:
			return TemplatePrimitiveOperation.NOT_EQUAL;
		}

		TemplatePrimitiveOperation operation = TemplatePrimitiveOperation.UNKNOWN;
		operation.setSymbol(operName);
		return operation;
	}

}
