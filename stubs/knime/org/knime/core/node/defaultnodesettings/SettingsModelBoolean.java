/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelBoolean extends SettingsModel {
  private boolean value;

  public SettingsModelBoolean(String key, boolean defaultValue) {
    super(key);
    value = defaultValue;
  }

  public boolean getBooleanValue() {
    return value;
  }

  public void setBooleanValue(boolean newValue) {
    if (value != newValue) {
      value = newValue;
      notifyChangeListeners();
    }
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    return settings.getBoolean(getKey());
  }

  @Override
  protected void set(Object value) {
    setBooleanValue((Boolean) value);
  }

  @Override
  public void saveSettingsTo(NodeSettingsWO settings) {
    // This stub stores the value as a string, whereas KNIME adds it as a boolean under the key.
    settings.addString(getKey(), Boolean.toString(value));
  }
}
