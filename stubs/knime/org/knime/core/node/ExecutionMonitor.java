/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

/** Shows a node's progress messages on standard error and carries the cancel request. */
public class ExecutionMonitor {
  private volatile boolean canceled;

  public void setMessage(String message) {
    System.err.println(message);
  }

  public void checkCanceled() throws CanceledExecutionException {
    if (canceled) {
      throw new CanceledExecutionException("Execution canceled");
    }
  }

  /** What the cancel button does. */
  public void cancel() {
    canceled = true;
  }
}
