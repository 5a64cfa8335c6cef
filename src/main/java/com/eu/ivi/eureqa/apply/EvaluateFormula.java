/*
 * Compiles a formula into a class at run time and evaluates it. The constructor has
 * GenerateJavaSource write a public class that implements Callable<Double>, createClass compile
 * and load it, and then keeps one instance of it. Callers assign variables with set, which writes
 * that instance's fields by reflection, and then run the body with call. Field values stay in the
 * shared instance between calls.
 */
package com.eu.ivi.eureqa.apply;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.JavaFileObject;

import org.knime.ext.sun.nodes.script.compile.CompilationFailedException;
import org.knime.ext.sun.nodes.script.compile.InMemorySourceJavaFileObject;
import org.knime.ext.sun.nodes.script.compile.JavaCodeCompiler;
import org.knime.ext.sun.nodes.script.expression.EvaluationFailedException;
import org.knime.ext.sun.nodes.script.expression.IllegalPropertyException;

/**
 * Evaluates a formula.
 */
public class EvaluateFormula implements Callable<Double> {

	/**
	 * Shared by all instances, getAndIncrement gives each formula a distinct class name
	 * (formula_0, formula_1 and so on), even across threads.
	 */
	private static final AtomicInteger expressionNumber = new AtomicInteger();

	/**
	 * Creates a Java source code for the given expression.
	 */
	static class GenerateJavaSource {
		private static final Iterable<String> imports = Arrays.asList("java.util.*");

		/**
		 * Each field is declared by the simple name of its class, so a Double field x becomes
		 * "public Double x;" and each type must resolve from java.lang or the java.util.* import.
		 * The header goes verbatim between the fields and call(), and body must hold the
		 * statements of call(), including its return.
		 */
		static String createSource(final String name, final String header, final String body, final Map<String, Class<?>> fields, final String returnType) {
			StringBuilder sb = new StringBuilder();
			for (String i : imports) {
				sb.append("import ").append(i).append(';').append('\n');
			}
			sb.append("public class ").append(name).append(" implements java.util.concurrent.Callable<Double> {\n");
			for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
				sb.append("  public ").append(entry.getValue().getSimpleName()).append(" ").append(entry.getKey()).append(";\n");
			}
			if (header != null) {
				sb.append(header).append('\n');
			}
			sb.append("  @Override\n");
			sb.append("  public ").append(returnType).append(" call() throws Exception {\n");
			sb.append(body).append("\n");
			sb.append("  }\n");
			sb.append('}');
			return sb.toString();
		}
	}
	public static <RetType> Class<? extends Callable<RetType>> createClass(final String name, final String source) throws CompilationFailedException {
		JavaCodeCompiler compiler = new JavaCodeCompiler();
		compiler.setSources(new JavaFileObject[]{new InMemorySourceJavaFileObject(name, source)});
		compiler.setClasspaths(new File[0]);
		compiler.compile();
		// The loader's parent is the loader of the compiler class, so the generated class sees the
		// types that loader sees.
		final ClassLoader loader = compiler.createClassLoader(compiler.getClass().getClassLoader());
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Callable<RetType>> ret = (Class<? extends Callable<RetType>>) loader.loadClass(name);
			return ret;
		} catch (ClassNotFoundException e) {
			throw new CompilationFailedException("Could not load generated class", e);
		}
	}

	private final Callable<Double> object;

	/**
	 * Creates a new evaluation of a given formula.
	 */
	public EvaluateFormula(final String header, final String body, final Map<String, Class<?>> fields) {
		String name = "formula_" + expressionNumber.getAndIncrement();
		String source = GenerateJavaSource.createSource(name, header, body, fields, Double.class.getName());
		try {
			Class<? extends Callable<Double>> formulaClass = EvaluateFormula.createClass(name, source);

			object = formulaClass.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (CompilationFailedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Updates the variable values for the evaluation.
	 */
	public final void set(final Map<String, ? extends Object> values) throws IllegalPropertyException {
		for (Map.Entry<String, ? extends Object> entry : values.entrySet()) {
			setField(entry.getKey(), entry.getValue());
		}
	}

	private void setField(final String property, final Object value) throws IllegalPropertyException {
		// This is declared outside the try so the type-mismatch message can name the field type.
		// It stays <UNKNOWN> only when the lookup fails.
		String fieldType = "<UNKNOWN>";
		try {
			// getDeclaredField sees only fields the generated class declares itself, meaning the
			// field map entries and any fields in the header. Any other key raises
			// IllegalPropertyException.
			Field f = object.getClass().getDeclaredField(property);
			fieldType = f.getType().getName();
			f.set(object, value);
		} catch (NoSuchFieldException e) {
			throw new IllegalPropertyException("Unknown Field: " + property, e);
		} catch (IllegalAccessException e) {
			throw new IllegalPropertyException("Field couldn't be accessed: " + property, e);
		} catch (IllegalArgumentException e) {
			throw new IllegalPropertyException("Field type " + fieldType + " doesn't match value type "
				+ (value != null ? value.getClass().getName() : "<null>."), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Double call() throws EvaluationFailedException {
		try {
			// Any exception from the generated body, checked or not, is wrapped in
			// EvaluationFailedException.
			return object.call();
		} catch (Exception e) {
			throw new EvaluationFailedException(e);
		}
	}

}
