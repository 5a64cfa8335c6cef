/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.port;

public final class PortType {
  private final boolean optional;

  public PortType(Class<?> objectClass, boolean optional) {
    this.optional = optional;
  }

  public boolean isOptional() {
    return optional;
  }
}
