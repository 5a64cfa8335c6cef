/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.expression;

public class EvaluationFailedException extends Exception {
  private static final long serialVersionUID = 1L;

  public EvaluationFailedException(Throwable cause) {
    super(cause);
  }
}
