/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

/** Writes warnings to standard error; debug messages are dropped. */
public final class NodeLogger {
  private final String name;

  private NodeLogger(String name) {
    this.name = name;
  }

  public static NodeLogger getLogger(Class<?> c) {
    return new NodeLogger(c.getSimpleName());
  }

  public void debug(Object message) {
  }

  public void warn(Object message) {
    System.err.println("WARN " + name + ": " + message);
  }

  public void warn(Object message, Throwable t) {
    warn(message + " (" + t + ")");
  }
}
