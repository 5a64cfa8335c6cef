/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

public final class DataColumnSpec {
  private final String name;
  private final DataType type;
  private final DataColumnProperties properties;

  DataColumnSpec(String name, DataType type, DataColumnProperties properties) {
    this.name = name;
    this.type = type;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public DataType getType() {
    return type;
  }

  public DataColumnProperties getProperties() {
    return properties;
  }
}
