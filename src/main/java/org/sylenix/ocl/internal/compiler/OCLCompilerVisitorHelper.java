package org.sylenix.ocl.internal.compiler;

import it.unitn.disi.util.logging.LogUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.AngleBracketTemplateLexer;

/**
 * Helper class for dealing with java templates to support the generation of one
 * drools rule for each line of the OCL expression.
 * 
 */
public class OCLCompilerVisitorHelper {

	/**
	 * StringTemplate group for the templates
	 */
	private StringTemplateGroup templateGroup;

	/**
	 * Source stGroup definition file
	 */
	private URL templateFile;

	/**
	 * Initialize the stGroup definition file and parse the file.
	 * 
	 * @param location
	 *            URL of stGroup file
	 * @throws IOException
	 */
	public OCLCompilerVisitorHelper(URL location) throws IOException {
		this.templateFile = location;
		init();
	}

	/**
	 * Initialize the StringTemplateGroup using the passed file
	 * 
	 * @throws IOException
	 */
	private void init() throws IOException {
		// The template group is parsed once, at construction, and the stream is closed after it.
		// An IOException from openStream propagates out of the constructor.
		try (InputStreamReader reader = new InputStreamReader(templateFile
				.openStream())) {
			this.templateGroup = new StringTemplateGroup(reader,
					AngleBracketTemplateLexer.class);
		}
		// Format options such as format="upperFirst" apply only to String attributes, through this
		// renderer.
		templateGroup.registerRenderer(String.class, new BasicFormatRenderer());
	}

	/**
	 * Executes a template using its parameters and the corresponding values.
	 * The resulting String is returned.
	 * 
	 * @param template
	 *            template
	 * @param values
	 *            array of values to set parameters
	 * @return template result
	 */
	protected String processTemplate(Template template, Object[] values) {
		// Binding is positional: values[i] is set on the template's params[i].
		return processTemplate(template.getName(), template.getParams(), values);
	}

	/**
	 * Executes a template retrieved by name using a list of parameters and the
	 * corresponding values. The resulting String is returned.
	 * 
	 * @param templateName
	 *            template name
	 * @param parameters
	 *            array of template parameters
	 * @param values
	 *            array of values to set parameters
	 * @return template result
	 */
	protected String processTemplate(String templateName,
			TemplateParam[] parameters, Object[] values) {
		LogUtil.log.debug("Executing template: {0}", templateName);

		StringTemplate stringTemplate = templateGroup
				.getInstanceOf(templateName);

		if (parameters != null) {
			// values must be at least as long as parameters or an ArrayIndexOutOfBoundsException
			// is thrown, and extra values are ignored. With null parameters the template is
			// rendered with no attributes.
			for (int i = 0; i < parameters.length; i++) {
				stringTemplate.setAttribute(parameters[i].getName(), values[i]);
			}
		}

		// Rendering happens before logging, so the log shows the final text.
		String result = stringTemplate.toString();

		LogUtil.log.debug("... params {0}", Arrays.toString(parameters));
		LogUtil.log.debug("... args   {0}", Arrays.toString(values));
		LogUtil.log.debug("==> {0}", result);

		return result;
	}

	/**
	 * Inner class implementing renderer for basic formatting methods.
	 */
	protected class BasicFormatRenderer implements AttributeRenderer {

		/**
		 * These strings must match the format option values written in the template group file.
		 */
		final static String FORMAT_TO_UPPER = "toUpper";
		final static String FORMAT_TO_LOWER = "toLower";
		final static String FORMAT_UPPER_FIRST = "upperFirst";
		final static String FORMAT_LOWER_FIRST = "lowerFirst";

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.antlr.stringtemplate.AttributeRenderer#toString(java.lang.Object)
		 */
		public String toString(Object o) {
			return o.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.antlr.stringtemplate.AttributeRenderer#toString(java.lang.Object,
		 * java.lang.String)
		 */
		public String toString(Object o, String formatName) {

			// Any format name not listed below throws IllegalArgumentException, and a null
			// formatName throws NullPointerException from the String switch.
			switch (formatName) {
			case FORMAT_TO_UPPER:
				return o.toString().toUpperCase();
			case FORMAT_TO_LOWER:
				return o.toString().toLowerCase();
			case FORMAT_UPPER_FIRST:
				// This needs a non-empty string, since an empty one makes substring(0, 1) throw.
				// For example, "fooBar" becomes "FooBar".
				return o.toString().substring(0, 1).toUpperCase()
						+ o.toString().substring(1);
			case FORMAT_LOWER_FIRST:
				return o.toString().substring(0, 1).toLowerCase()
						+ o.toString().substring(1);
			}
			throw new IllegalArgumentException("Unsupported format name");
		}

	}

}
