/*
 * Loads Ecore models and builds an OCL instance whose package registry holds them, then parses OCL
 * constraint files against it. For each model, the packages of its classes and of all their
 * supertypes are registered by name, and the first package seen for a name wins. After the OCL
 * instance exists, every registered package is scanned for operations carrying the LTL operator
 * annotation. Those operations are recorded, tagged with a second annotation and, on classes named
 * OclAny or OclMessage, added as helper operations. The constructor must run before parse, and the
 * getters feed OCLCompiler.
 */
package org.sylenix.ocl.compiler;

import it.unitn.disi.util.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.ocl.OCLInput;
import org.eclipse.ocl.ParserException;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.EcoreEnvironment;
import org.eclipse.ocl.ecore.EcoreEnvironmentFactory;
import org.eclipse.ocl.ecore.OCL;
import org.eclipse.ocl.types.OCLStandardLibrary;
import org.sylenix.ocl.internal.ltl.LTLConstant;

public class OCLParser {

	private OCL ocl;

	private List<Constraint> constraints;

	private List<EOperation> ltlOperators = new ArrayList<EOperation>();

	/**
	 * Each URL is loaded and registered in list order, and an IOException from any model aborts
	 * construction wrapped in OCLParserException.
	 */
	public OCLParser(List<URL> models) throws OCLParserException {
		EPackageRegistryImpl impl = new EPackageRegistryImpl();
		try {
			for (URL url : models) {
				EPackage modelPackage = retrievePackage(url);
				scanPackage(impl, modelPackage);
			}
		} catch (IOException e) {
			throw new OCLParserException(e);
		}

		EcoreEnvironmentFactory envFactory = new EcoreEnvironmentFactory(impl);
		ocl = OCL.newInstance(envFactory);
		// The LTL scan runs only now because it needs the environment of the OCL instance created
		// above.
		for (Object obj : impl.values()) {
			EPackage pkg = (EPackage) obj;
			scanPackageForLTLOperators(pkg);
		}
	}

	public void parse(URL constraintsFile) throws OCLParserException {
		try (InputStream inputStream = constraintsFile.openConnection().getInputStream();) {
			OCLInput input = new OCLInput(inputStream);
			// Each call replaces the previously parsed constraints.
			constraints = ocl.parse(input);
		} catch (IOException | ParserException e) {
			throw new OCLParserException(e);
		}
	}

	private EPackage retrievePackage(URL modelURL) throws IOException {
		// This puts the Ecore resource factory under the wildcard extension in the global
		// registry, so any model URL loads as Ecore.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new EcoreResourceFactoryImpl());

		ResourceSet resourceSet = new ResourceSetImpl();

		URI modelURI = URI.createURI(modelURL.toString());
		Resource ecoreResource = resourceSet.createResource(modelURI);
		ecoreResource.load(Collections.EMPTY_MAP);

		// Only the first root object of the resource is used, and it is cast to EPackage.
		return (EPackage) ecoreResource.getContents().get(0);
	}

	/**
	 * Collecting supertype packages lets expressions refer to inherited types defined in other
	 * packages.
	 */
	private void scanPackage(EPackage.Registry registry, EPackage modelPackage) {
		Set<EPackage> allPackages = new HashSet<EPackage>();
		for (EClassifier classifier : modelPackage.getEClassifiers()) {
			if (classifier instanceof EClass) {
				findAllPackages(allPackages, (EClass) classifier);
			}
		}

		for (EPackage pkg : allPackages) {
			String pkgName = pkg.getName();
			// Names are the key, so with two models each defining package "core", only the first
			// one registered is kept.
			if (!registry.containsKey(pkgName)) {
				LogUtil.log.info("Adding package to the OCL Parser''s environment: {0}", new Object[] { pkgName });
				registry.put(pkgName, pkg);
			} else {
				LogUtil.log.info("The OCL Parser''s environment already contains a package with this name: {0}. Skipping...", new Object[] { pkgName });
			}
		}
	}

	/**
	 * The Set drops repeated packages, but a class reached through several inheritance paths is
	 * still visited each time.
	 */
	private void findAllPackages(Set<EPackage> packages, EClass clazz) {
		packages.add(clazz.getEPackage());
		for (EClass superclass : clazz.getESuperTypes()) {
			findAllPackages(packages, superclass);
		}
	}

	private void scanPackageForLTLOperators(EPackage pkg) {
		for (EClassifier classifier : pkg.getEClassifiers()) {
			// This matches every classifier whose runtime class implements EClass, which is the
			// same test as instanceof EClass.
			if (EClass.class.isAssignableFrom(classifier.getClass())) {
				LogUtil.log.info("In package {0}, adding class {1}", new Object[] { pkg.getName(), classifier.getName() });
				EClass clazz = (EClass) classifier;
				EList<EOperation> operations = clazz.getEOperations();
				// The loop walks an array copy of the operations rather than the live EList.
				for (EOperation op : operations.toArray(new EOperation[0])) {
					if (op.getEAnnotation(LTLConstant.OP_ANNOTATION.getName()) != null) {
						this.ltlOperators.add(op);
						// Each matching operation gains an extra annotation whose source is
						// OP_ANNOTATION_SOURCE.
						EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
						annotation.setSource(LTLConstant.OP_ANNOTATION_SOURCE.getName());
						op.getEAnnotations().add(annotation);

						EcoreEnvironment environment = (EcoreEnvironment) ocl.getEnvironment();
						OCLStandardLibrary<EClassifier> standardLibrary = environment.getOCLStandardLibrary();
						// Operations on classes with any other name are still recorded in
						// ltlOperators but get no helper operation.
						if (classifier.getName().equals("OclAny")) {
							environment.addHelperOperation(standardLibrary.getOclAny(), op);
						} else if (classifier.getName().equals("OclMessage")) {
							environment.addHelperOperation(standardLibrary.getOclMessage(), op);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null until parse has completed successfully.
	 */
	protected List<Constraint> getConstraints() {
		return this.constraints;
	}

	protected OCL getOcl() {
		return ocl;
	}

	protected List<EOperation> getLtlOperators() {
		return ltlOperators;
	}

}
