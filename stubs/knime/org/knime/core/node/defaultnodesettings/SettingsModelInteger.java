/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

public class SettingsModelInteger extends SettingsModelNumber {
  private int value;

  public SettingsModelInteger(String key, int defaultValue) {
    super(key);
    value = defaultValue;
  }

  public int getIntValue() {
    return value;
  }

  /**
   * Checks no bounds, even in the bounded subclass; KNIME's bounded model throws
   * IllegalArgumentException when out of range.
   */
  public void setIntValue(int newValue) {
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
    return settings.getInt(getKey());
  }

  @Override
  protected void set(Object value) {
    setIntValue((Integer) value);
  }
}
