/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

public class CanceledExecutionException extends Exception {
  private static final long serialVersionUID = 1L;

  public CanceledExecutionException(String message) {
    super(message);
  }

  public CanceledExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
