/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.settings;

/** The expression of a Java snippet and the type it returns. */
public class JavaScriptingSettings {
  private String expression;
  private String returnType = Object.class.getName();
  private boolean arrayReturn;
  private String colName;

  public JavaScriptingSettings(JavaScriptingCustomizer customizer) {
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public String getReturnType() {
    return returnType + (arrayReturn ? "[]" : "");
  }

  public void setReturnType(String returnType) {
    this.returnType = returnType;
  }

  public void setArrayReturn(boolean arrayReturn) {
    this.arrayReturn = arrayReturn;
  }

  public void setColName(String colName) {
    this.colName = colName;
  }
}
