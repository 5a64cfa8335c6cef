/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelString extends SettingsModel {
  private String value;

  public SettingsModelString(String key, String defaultValue) {
    super(key);
    value = defaultValue;
  }

  public String getStringValue() {
    return value;
  }

  public void setStringValue(String newValue) {
    if (!Objects.equals(value, newValue)) {
      value = newValue;
      notifyChangeListeners();
    }
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    return settings.getString(getKey());
  }

  @Override
  protected void set(Object value) {
    setStringValue((String) value);
  }

  @Override
  public void saveSettingsTo(NodeSettingsWO settings) {
    settings.addString(getKey(), value);
  }
}
