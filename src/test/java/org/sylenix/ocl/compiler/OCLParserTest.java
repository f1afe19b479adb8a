/*
 * Tests OCLParser against the test shop.ecore model plus the ltl.ecore operators that sit beside
 * OCLParser. The parse helpers wrap constraint text in a package shop block, write it to a
 * temporary file and parse that file by URL. OCLCompilerTest reuses these helpers. Model loading
 * and constraint resolution failures are expected to surface as OCLParserException.
 */
package org.sylenix.ocl.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EOperation;
import org.junit.Test;

public class OCLParserTest {

	static final URL SHOP = OCLParserTest.class.getResource("shop.ecore");
	static final URL LTL = OCLParser.class.getResource("ltl.ecore");

	/** Writes the constraints to a file, inside "package shop … endpackage", and parses them. */
	static OCLParser parse(OCLParser parser, String constraints) throws Exception {
		Path file = Files.createTempFile("constraints", ".ocl");
		// The file is only deleted when the JVM exits, so it stays readable for the whole parse.
		file.toFile().deleteOnExit();
		Files.writeString(file, "package shop\n" + constraints + "\nendpackage\n");
		parser.parse(file.toUri().toURL());
		return parser;
	}

	static OCLParser parse(String constraints) throws Exception {
		return parse(new OCLParser(Arrays.asList(SHOP, LTL)), constraints);
	}

	@Test
	public void ltlOperatorsAreFoundMarkedAndCallableOnAnyType() throws Exception {
		OCLParser parser = new OCLParser(Arrays.asList(SHOP, LTL));
		List<EOperation> operators = parser.getLtlOperators();
		// ltl.ecore supplies exactly three operators here.
		assertEquals(3, operators.size());
		EOperation between = operators.stream().filter(op -> op.getName().equals("between")).findFirst().get();
		assertNotNull(between.getEAnnotation("LTL.Environment"));

		// between is declared in ltl.ecore, not on Order, so this parse succeeding shows it can be
		// called on a shop type.
		parse(parser, "context Order inv busy: self.between(self.total > 0, self.total > 9, self.status = 'open')");
		assertEquals("busy", parser.getConstraints().get(0).getName());
	}

	@Test(expected = OCLParserException.class)
	public void unreadableModelFails() throws Exception {
		new OCLParser(Arrays.asList(SHOP, new File("no-such-model.ecore").toURI().toURL()));
	}

	@Test
	public void parseReturnsEveryConstraint() throws Exception {
		OCLParser parser = parse("context Order inv a: self.total > 0\ncontext Order inv b: self.status <> 'void'");
		assertEquals(2, parser.getConstraints().size());
		assertEquals("b", parser.getConstraints().get(1).getName());
	}

	@Test(expected = OCLParserException.class)
	public void unknownPropertyFails() throws Exception {
		// A property that cannot be resolved on Order must make parse throw.
		parse("context Order inv a: self.weight > 0");
	}

	@Test
	public void firstPackageOfANameWins() throws Exception {
		// other-shop.ecore also holds a package named shop, and it is listed second.
		OCLParser parser = new OCLParser(Arrays.asList(SHOP, OCLParserTest.class.getResource("other-shop.ecore")));
		parse(parser, "context Order inv a: self.total > 0");
		try {
			// If Customer resolved here, the second shop package would have been used, so the
			// exception is the passing case.
			parse(parser, "context Customer inv b: true");
			throw new AssertionError("Customer resolved from the second package named shop");
		} catch (OCLParserException expected) {
		}
	}
}
