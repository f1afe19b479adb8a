/*
 * Checked exception that wraps I/O or OCL parse failures.
 */
package org.sylenix.ocl.compiler;

public class OCLParserException extends Exception {

	public OCLParserException(Throwable cause) {
		super(cause);
	}

}
