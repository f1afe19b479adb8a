/*
 * Checked exception that wraps the cause of a compilation failure.
 */
package org.sylenix.ocl.compiler;

public class OCLCompilerException extends Exception {

	public OCLCompilerException(Throwable cause) {
		super(cause);
	}

}
