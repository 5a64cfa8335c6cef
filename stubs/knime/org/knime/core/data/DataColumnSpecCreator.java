/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

public final class DataColumnSpecCreator {
  private final String name;
  private final DataType type;
  private DataColumnProperties properties = new DataColumnProperties();

  public DataColumnSpecCreator(String name, DataType type) {
    this.name = name;
    this.type = type;
  }

  public DataColumnSpecCreator(DataColumnSpec spec) {
    this(spec.getName(), spec.getType());
    properties = spec.getProperties();
  }

  public void setProperties(DataColumnProperties properties) {
    this.properties = properties;
  }

  public DataColumnSpec createSpec() {
    return new DataColumnSpec(name, type, properties);
  }
}
