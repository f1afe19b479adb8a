/*
 * Pairs each template kind with the name of a template in the StringTemplate group file and the
 * ordered list of parameters that template expects.
 * OCLCompilerVisitorHelper.processTemplate(Template, Object[]) reads both through getName and
 * getParams, then binds values[i] to params[i]. Callers must therefore pass values in exactly this
 * order, with at least as many values as there are parameters. toString returns the template name.
 */
package org.sylenix.ocl.internal.compiler;

/**
 * Enumeration for the template name values used in OCLCompilerVisitor and
 * helper classes. The template names refer to actual templates defined in the
 * stGroup definitions file.
 * @see OCLCompilerVisitorHelper
 */
public enum Template
{

	/**
	 * Takes seven values in order: class, name, type, paramType, expType, exp, and finally the
	 * noInit check.
	 */
	CONTEXT_INIT( "contextInit", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.EXP_TYPE, TemplateParam.EXP, TemplateParam.NO_INIT } ),

	/**
	 * Each collection-variable constant here takes the same eight parameters and differs only in
	 * its template name; the last two are LHS extensions instead of noInit.
	 */
	DEF_COLLECTION_VARIABLE( "defContextVariable", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.EXP_TYPE, TemplateParam.EXP, TemplateParam.LHS_EXT, TemplateParam.LHS_OBJECT_EXT} ),
	DEF_COLLECTION_VARIABLE_QUERY( "defCollectionVariableQuery", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.EXP_TYPE, TemplateParam.EXP, TemplateParam.LHS_EXT, TemplateParam.LHS_OBJECT_EXT} ),
	DEF_COLLECTION_VARIABLE_QUERY_ANY( "defCollectionVariableQueryAny", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.EXP_TYPE, TemplateParam.EXP, TemplateParam.LHS_EXT, TemplateParam.LHS_OBJECT_EXT} ),
	DEF_COLLECTION_VARIABLE_QUERY_FOR_ALL( "defCollectionVariableQueryForAll", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.EXP_TYPE, TemplateParam.EXP, TemplateParam.LHS_EXT, TemplateParam.LHS_OBJECT_EXT} ),
	DEF_COLLECTION_VARIABLE_QUERY_ONE( "defCollectionVariableQueryOne", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.EXP_TYPE, TemplateParam.EXP, TemplateParam.LHS_EXT, TemplateParam.LHS_OBJECT_EXT} ),

	/**
	 * Takes seven values in order, with object and args in place of the expression parameters.
	 */
	JAVA_OCL_DEF( "javaOCLDef", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.NAME, TemplateParam.TYPE, TemplateParam.PARAM_TYPE, 
		TemplateParam.OBJECT, TemplateParam.ARGS, TemplateParam.NO_INIT} ),

	/**
	 * Has the longest list, so a caller passes ten values in this order, ending with scopeFinal.
	 */
	LTL_OPERATION( "", new TemplateParam[] { TemplateParam.CLASS, TemplateParam.CONSTRAINT, TemplateParam.NAME, TemplateParam.SCOPE, 
		TemplateParam.PROP_LIST, TemplateParam.EXP_LIST, TemplateParam.DEF_LIST, TemplateParam.LHS_EXT, TemplateParam.LHS_OBJECT_EXT, TemplateParam.SCOPE_FINAL } );

	private String name;
	private TemplateParam[] params;

	Template( String name, TemplateParam[] params )
	{
		this.name = name;
		this.params = params;
	}

	/**
	 * Retrieve template name value
	 * @return template name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Retrieve parameter array for the template
	 * @return parameter array
	 */
	public TemplateParam[] getParams()
	{
		// Returns the stored array rather than a copy, so a change made by a caller would affect
		// every later use of this constant.
		return params;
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
