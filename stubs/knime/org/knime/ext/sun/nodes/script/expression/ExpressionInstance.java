/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.expression;

import java.util.Map;
import java.util.concurrent.Callable;

import org.knime.ext.sun.nodes.script.expression.Expression.InputField;

/** One instance of a compiled expression: set the fields it uses, then evaluate it. */
public final class ExpressionInstance {
  private final Callable<?> instance;
  private final Map<InputField, String> fields;
  private final Map<String, Class<?>> fieldTypes;

  ExpressionInstance(Callable<?> instance, Map<InputField, String> fields, Map<String, Class<?>> fieldTypes) {
    this.instance = instance;
    this.fields = fields;
    this.fieldTypes = fieldTypes;
  }

  /** Fills the fields that the expression uses; values it does not use are passed over. */
  public void set(Map<InputField, Object> values) throws IllegalPropertyException {
    for (Map.Entry<InputField, String> e : fields.entrySet()) {
      if (!values.containsKey(e.getKey())) {
        continue;
      }
      Object value = values.get(e.getKey());
      Class<?> type = fieldTypes.get(e.getValue());
      if (value != null && !type.isInstance(value)) {
        throw new IllegalPropertyException("Type " + value.getClass().getName() + " of \"" + e.getKey().name() + "\" does not fit the field type " + type.getName(), null);
      }
      try {
        instance.getClass().getField(e.getValue()).set(instance, value);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalPropertyException("Cannot set \"" + e.getKey().name() + "\"", ex);
      }
    }
  }

  public Object evaluate() throws EvaluationFailedException {
    try {
      return instance.call();
    } catch (Exception e) {
      throw new EvaluationFailedException(e);
    }
  }
}
