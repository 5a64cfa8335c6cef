/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

/** The name of a chosen column, null for none. */
public class SettingsModelColumnName extends SettingsModelString {
  public SettingsModelColumnName(String key, String defaultValue) {
    super(key, defaultValue);
  }

  public String getColumnName() {
    return getStringValue();
  }
}
