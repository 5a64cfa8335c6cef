/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

public class SettingsModelDouble extends SettingsModelNumber {
  private double value;

  public SettingsModelDouble(String key, double defaultValue) {
    super(key);
    value = defaultValue;
  }

  public double getDoubleValue() {
    return value;
  }

  /**
   * Checks no bounds, even in the bounded subclass; KNIME's bounded model throws
   * IllegalArgumentException when out of range.
   */
  public void setDoubleValue(double newValue) {
    if (value != newValue) {
      value = newValue;
      notifyChangeListeners();
    }
  }

  @Override
  public String getNumberValueStr() {
    return String.valueOf(value);
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    return settings.getDouble(getKey());
  }

  @Override
  protected void set(Object value) {
    setDoubleValue((Double) value);
  }
}
