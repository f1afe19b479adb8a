/*
 * Tests the Drools text that OCLCompiler produces from OCL constraints. Each constraint set is
 * parsed through OCLParserTest.parse and compiled with the bundled drools.stg template group. The
 * tests then search the output for short fragments rather than comparing whole rules. Because of
 * this, they depend on the exact spacing and wording the templates emit. The rule helper cuts one
 * named rule out of the output, so that a match cannot come from a neighbouring rule.
 */
package org.sylenix.ocl.compiler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class OCLCompilerTest {

	private static String compile(String constraints) throws Exception {
		OCLParser parser = OCLParserTest.parse(constraints);
		// Each call builds a new parser and compiler, so constraints from one test never appear in
		// another test's output.
		return new OCLCompiler(parser, OCLCompiler.class.getResource("drools.stg")).compile();
	}

	/** The text of the rule with this name, up to its end. */
	private static String rule(String rules, String name) {
		// A missing header fails the assertion with the full output as its message, instead of
		// letting substring throw on -1.
		int start = rules.indexOf("rule \"" + name + "\"");
		assertTrue(name + " in\n" + rules, start >= 0);
		// The slice stops before the first "\nend\n" after the header, so the returned text leaves
		// out the end keyword itself.
		return rules.substring(start, rules.indexOf("\nend\n", start));
	}

	@Test
	public void nestedBetweenGivesOneRulePerOperator() throws Exception {
		String rules = compile("context Order inv paid: self.between(self.status = 'open', self.status = 'closed',"
				+ " self.between(self.total > 0, self.total > 100, self.total < 1000))");
		// Rule names are the invariant name, the operator and a counter: 1 for the outer between
		// and 2 for the nested one.
		String outer = rule(rules, "paid_between1");
		String inner = rule(rules, "paid_between2");
		assertTrue(outer, outer.contains("@scopeFinal( true )") && outer.contains("eval( $status == \"closed\" )"));
		// The total checks belong to the nested between, so they must show up only in the inner
		// rule.
		assertFalse(outer, outer.contains("$total"));
		assertTrue(inner, inner.contains("@scopeFinal( false )") && inner.contains("$self : Order( $total : total )"));
		assertTrue(inner, inner.contains("eval( $total < 1000 )") && inner.contains("setPaid_between2("));
	}

	@Test
	public void receivedMessageDefinitionHoldsMessageAndUnquotedDuration() throws Exception {
		String rule = rule(compile("context Order def: pings : Boolean = self.receivedMessage('ping', self.timeout('5s'))"),
				"Order_pings");
		// The '5s' argument loses its quotes and is placed directly inside window:time.
		assertTrue(rule, rule.contains("OclMessageImpl( name == \"ping\" ) over window:time( 5s )"));
	}

	@Test
	public void eachIteratorDefinitionUsesItsOwnTemplate() throws Exception {
		String rules = compile("context Order def: sizes : Set(Integer) = Set{1, 2}\n"
				+ "context Order def: allBig : Boolean = self.codes->forAll(c | c > 2)\n"
				+ "context Order def: anyBig : Integer = self.codes->any(c | c > 2)\n"
				+ "context Order def: oneBig : Boolean = self.codes->one(c | c > 2)\n"
				+ "context Order def: sel : Set(Integer) = self.codes->select(c | c > 1)\n"
				+ "context Order def: pings : Boolean = self.receivedMessage('ping', self.timeout('5s'))");
		assertTrue(rule(rules, "Order_sizes").contains("$sizes : java.util.List( ) from collect("));
		assertTrue(rule(rules, "Order_allBig").contains("forall( eval("));
		assertTrue(rule(rules, "Order_anyBig").contains("exists( eval("));
		assertTrue(rule(rules, "Order_oneBig").contains("accumulate( eval("));
		String sel = rule(rules, "Order_sel");
		assertTrue(sel, sel.contains("$sel : java.util.List( ) from collect(") && sel.contains("$c > 1"));
		String pings = rule(rules, "Order_pings");
		assertTrue(pings, pings.contains("OclMessageImpl(") && !pings.contains("eval("));
	}

	@Test
	public void definitionGetsAnInitRuleWithACallOnAnotherCallsResult() throws Exception {
		String init = rule(compile("context Order def: cut : Integer = self.latest().discount(10)"), "Order_cut_init");
		assertTrue(init, init.contains("eval( discount(10) )") && init.contains("setCut( discount(10) )"));
	}

	@Test
	public void collectionLiteralInsideAnInvariantIsSkipped() throws Exception {
		String rules = compile("context Order inv sized: Set{1, 2}->size() > 0");
		// The output ends with the repository line and a blank line, which shows that no rule text
		// followed for this invariant.
		assertTrue(rules, rules.endsWith("repository;\n\n"));
	}

	@Test(expected = OCLCompilerException.class)
	public void unreadableTemplateFails() throws Exception {
		// The failure comes from the constructor, before compile is ever called, when the template
		// URL cannot be read.
		new OCLCompiler(OCLParserTest.parse("context Order inv a: true"), new File("no-such.stg").toURI().toURL());
	}
}
