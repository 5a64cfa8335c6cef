/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.compile;

public class CompilationFailedException extends Exception {
  private static final long serialVersionUID = 1L;

  public CompilationFailedException(String message) {
    super(message);
  }

  public CompilationFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
