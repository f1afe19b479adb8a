package org.sylenix.ocl.internal.compiler;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.impl.EClassImpl;
import org.eclipse.ocl.ecore.AnyType;
import org.eclipse.ocl.ecore.CollectionType;
import org.eclipse.ocl.ecore.InvalidType;
import org.eclipse.ocl.ecore.MessageType;
import org.eclipse.ocl.ecore.TupleType;
import org.eclipse.ocl.ecore.TypeType;
import org.eclipse.ocl.ecore.VoidType;
import org.eclipse.ocl.utilities.PredefinedType;

/**
 * Enumeration for the java type values used in OCLCompilerVisitor and helper
 * classes. The java type names refer to collection and built-in class types or
 * correspond to retrieved meta-model classes.
 * 
 * @see OCLCompilerVisitorHelper
 */
public enum TemplateJavaType {

	/**
	 * USER_DEFINED has no fixed name, and UNKNOWN starts empty. retrieveTemplateJavaType returns
	 * the name of the OCL type in their place.
	 */
	ABSTRACT_MAP("AbstractMap"), COLLECTION_ARRAY_LIST("java.util.ArrayList"), COLLECTION_HASH_SET(
			"java.util.HashSet"), COLLECTION_LINKED_HASH_SET(
			"java.util.LinkedHashSet"), LIST(
			"List"), OBJECT("Object"), OCL_MESSAGE("OclMessage"), UNKNOWN(""), USER_DEFINED;

	private String name;

	TemplateJavaType() {
		// no fixed name: retrieveTemplateJavaType() returns the OCL type's
		// name instead
	}

	TemplateJavaType(String name) {
		this.name = name;
	}

	/**
	 * Retrieve java type name value
	 * 
	 * @return java type name
	 */
	public String getName() {
		return this.name;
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

	/**
	 * Static method retrieving the java type name for an OCL type. The shared constants
	 * are left unchanged, so every call keeps its own name.
	 * 
	 * @param oclType
	 *            OCL type
	 * @return the matching java type name
	 */
	static String retrieveTemplateJavaType(EClassifier oclType) {

		// Predefined OCL types are checked first. The EClassImpl test applies only to classifiers
		// that are not predefined.
		if (oclType instanceof PredefinedType) {

			if (oclType instanceof AnyType || oclType instanceof InvalidType
					|| oclType instanceof TypeType
					|| oclType instanceof VoidType) {
				return TemplateJavaType.OBJECT.getName();
			}
			if (oclType instanceof MessageType) {
				return TemplateJavaType.OCL_MESSAGE.getName();
			}
			if (oclType instanceof TupleType) {
				return TemplateJavaType.ABSTRACT_MAP.getName();
			}
			// Every collection maps to the generic LIST here. The concrete implementation class
			// comes from the CollectionType overload.
			if (oclType instanceof CollectionType) {
				return TemplateJavaType.LIST.getName();
			}
		} else if (oclType instanceof EClassImpl) {
			return oclType.getName();
		}

		// This is reached by predefined types not matched above and by classifiers that are not
		// EClassImpl. The name comes from toString().
		return oclType.toString();
	}

	/**
	 * Set maps to HashSet, OrderedSet to LinkedHashSet so insertion order is kept, and Bag and
	 * Sequence to ArrayList. Any other kind also falls back to ArrayList.
	 */
	static TemplateJavaType retrieveTemplateJavaType(CollectionType type) {
		switch (type.getKind()) {
		case SET_LITERAL:
			return TemplateJavaType.COLLECTION_HASH_SET;
		case ORDERED_SET_LITERAL:
			return TemplateJavaType.COLLECTION_LINKED_HASH_SET;
		case BAG_LITERAL:
			return TemplateJavaType.COLLECTION_ARRAY_LIST;
		case SEQUENCE_LITERAL:
			return TemplateJavaType.COLLECTION_ARRAY_LIST;
		}
		return TemplateJavaType.COLLECTION_ARRAY_LIST;
	}

}
