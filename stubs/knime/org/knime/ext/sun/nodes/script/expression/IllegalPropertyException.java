/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.expression;

public class IllegalPropertyException extends Exception {
  private static final long serialVersionUID = 1L;

  public IllegalPropertyException(String message, Throwable cause) {
    super(message, cause);
  }
}
