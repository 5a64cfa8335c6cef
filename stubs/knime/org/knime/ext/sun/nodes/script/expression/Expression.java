/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.expression;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaFileObject;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.LongValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.ext.sun.nodes.script.compile.CompilationFailedException;
import org.knime.ext.sun.nodes.script.compile.InMemorySourceJavaFileObject;
import org.knime.ext.sun.nodes.script.compile.JavaCodeCompiler;
import org.knime.ext.sun.nodes.script.settings.JavaScriptingSettings;

/**
 * A Java snippet compiled in memory: each $column$ it names becomes a field typed by the column
 * (int Integer, long Long, double Double, otherwise String).
 */
public final class Expression {
  /**
   * Only $column$ references are recognised here. KNIME's expressions also take flow variables
   * written as $${...}$$ and row fields such as $$ROWINDEX$$, and this pattern reads those as
   * column names.
   */
  private static final Pattern COLUMN = Pattern.compile("\\$([^$]+)\\$");
  private static final AtomicInteger NUMBER = new AtomicInteger();

  public enum FieldType {
    Column, Variable
  }

  /** A column or a variable that an expression may read. */
  public record InputField(String name, FieldType type) {
  }

  private final Class<?> compiled;
  private final Map<InputField, String> fields;
  private final Map<String, Class<?>> fieldTypes;

  private Expression(Class<?> compiled, Map<InputField, String> fields, Map<String, Class<?>> fieldTypes) {
    this.compiled = compiled;
    this.fields = fields;
    this.fieldTypes = fieldTypes;
  }

  public static Expression compile(JavaScriptingSettings settings, DataTableSpec spec) throws CompilationFailedException, InvalidSettingsException {
    Map<InputField, String> fields = new LinkedHashMap<InputField, String>();
    Map<String, Class<?>> fieldTypes = new LinkedHashMap<String, Class<?>>();
    StringBuffer body = new StringBuffer();
    Matcher m = COLUMN.matcher(settings.getExpression());
    while (m.find()) {
      DataColumnSpec column = spec.getColumnSpec(m.group(1));
      if (column == null) {
        throw new InvalidSettingsException("No such column: " + m.group(1));
      }
      String field = fields.computeIfAbsent(new InputField(column.getName(), FieldType.Column), f -> "field" + fields.size());
      fieldTypes.put(field, column.getType().isCompatible(IntValue.class) ? Integer.class
          : column.getType().isCompatible(LongValue.class) ? Long.class
          : column.getType().isCompatible(DoubleValue.class) ? Double.class : String.class);
      m.appendReplacement(body, field);
    }
    m.appendTail(body);
    String name = "Expression" + NUMBER.getAndIncrement();
    StringBuilder source = new StringBuilder("public class " + name + " implements java.util.concurrent.Callable<Object> {\n");
    fieldTypes.forEach((field, type) -> source.append("  public " + type.getName() + " " + field + ";\n"));
    source.append("  public " + settings.getReturnType() + " evaluate() throws Exception {\n" + body + "\n  }\n");
    source.append("  public Object call() throws Exception {\n    return evaluate();\n  }\n}\n");
    JavaCodeCompiler compiler = new JavaCodeCompiler();
    compiler.setSources(new JavaFileObject[] {new InMemorySourceJavaFileObject(name, source.toString())});
    compiler.compile();
    try {
      return new Expression(compiler.createClassLoader(Expression.class.getClassLoader()).loadClass(name), fields, fieldTypes);
    } catch (ClassNotFoundException e) {
      throw new CompilationFailedException("Could not load generated class", e);
    }
  }

  public ExpressionInstance getInstance() throws InstantiationException {
    try {
      return new ExpressionInstance((Callable<?>) compiled.getConstructor().newInstance(), fields, fieldTypes);
    } catch (ReflectiveOperationException e) {
      throw (InstantiationException) new InstantiationException(e.getMessage()).initCause(e);
    }
  }
}
