import java.io.File;
import java.net.URL;
import java.util.List;

import org.sylenix.ocl.compiler.OCLCompiler;
import org.sylenix.ocl.compiler.OCLParser;

/**
 * Compiles example/shop.ocl, written against example/shop.ecore and the shipped LTL operators,
 * into Drools rules with the shipped template group, and prints them. Run from the project's root.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		URL shop = new File("example/shop.ecore").toURI().toURL();
		URL ltl = OCLParser.class.getResource("ltl.ecore");
		OCLParser parser = new OCLParser(List.of(shop, ltl));
		parser.parse(new File("example/shop.ocl").toURI().toURL());

		OCLCompiler compiler = new OCLCompiler(parser, OCLCompiler.class.getResource("drools.stg"));
		System.out.println(compiler.compile());
	}
}
