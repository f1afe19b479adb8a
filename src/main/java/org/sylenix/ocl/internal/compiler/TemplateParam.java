package org.sylenix.ocl.internal.compiler;

/**
 * Enumeration for the template parameter name values used in OCLCompilerVisitor
 * and helper classes. The parameter name refers to templates defined in the
 * stGroup templates file.
 * @see OCLCompilerVisitorHelper
 */
public enum TemplateParam
{

	/**
	 * Names must match the attribute names in the template group file exactly, case included,
	 * because setAttribute uses getName().
	 */
	ARGS( "args" ),						// template parameter name referring to arguments
	CLASS( "class" ),					// template parameter name referring to class
	CONSTRAINT( "constraint" ),			// template parameter name referring to constraint
	DEF_LIST( "deflist" ),				// template parameter name referring to list of context definitions
	EXP_TYPE( "expType" ),				// template parameter name referring to expression return type
	EXP( "exp" ),						// template parameter name referring to expression
	EXP_LIST( "explist" ),				// template parameter name referring to list of context expressions
	LHS_EXT( "lhsExt" ),				// template parameter name referring to LHS extension part
	LHS_OBJECT_EXT( "lhsObjectExt" ),	// template parameter name referring to LHS extension on objects
	NAME( "name" ),						// template parameter name referring to name of variable, definition, constraint or operation
	NO_INIT( "noInit" ),				// template parameter name referring to a no-initialization check
	OBJECT( "object" ),					// template parameter name referring to object on which we apply definition
	PARAM_TYPE( "paramType" ),			// template parameter name referring to class of parameter
	PROP_LIST( "proplist" ),			// template parameter name referring to list of properties
	SCOPE( "scope" ),					// template parameter name referring to scope
	SCOPE_FINAL( "scopeFinal" ),		// template parameter name referring to scope final condition
	TYPE( "type" );						// template parameter name referring to variable type
	
	/**
	 * toString returns this same name, so an enum constant can be passed wherever the template
	 * name is expected.
	 */
	private String name;

	TemplateParam( String name )
	{
		this.name = name;
	}

	/**
	 * Retrieve template paramter name value
	 * @return template paramter name
	 */
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return name;
	}

}
