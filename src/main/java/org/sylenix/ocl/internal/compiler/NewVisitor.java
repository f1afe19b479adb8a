/*
 * Declares an empty visitor subclass that adds nothing to AbstractVisitor.
 */
package org.sylenix.ocl.internal.compiler;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.ocl.ecore.utilities.AbstractVisitor;

public class NewVisitor extends AbstractVisitor<EPackage> {

}
