/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.port;

public final class PortType {
  private final Class<?> objectClass;
  private final boolean optional;

  public PortType(Class<?> objectClass, boolean optional) {
    this.objectClass = objectClass;
    this.optional = optional;
  }

  public Class<?> getPortObjectClass() {
    return objectClass;
  }

  public boolean isOptional() {
    return optional;
  }
}
