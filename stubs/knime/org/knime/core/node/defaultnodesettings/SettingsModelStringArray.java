/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelStringArray extends SettingsModel {
  private String[] value;

  public SettingsModelStringArray(String key, String[] defaultValue) {
    super(key);
    value = defaultValue.clone();
  }

  public String[] getStringArrayValue() {
    return value.clone();
  }

  public void setStringArrayValue(String[] newValue) {
    if (!Arrays.equals(value, newValue)) {
      value = newValue.clone();
      notifyChangeListeners();
    }
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    return settings.getStringArray(getKey());
  }

  @Override
  protected void set(Object value) {
    setStringArrayValue((String[]) value);
  }

  @Override
  public void saveSettingsTo(NodeSettingsWO settings) {
    settings.addStringArray(getKey(), value);
  }
}
