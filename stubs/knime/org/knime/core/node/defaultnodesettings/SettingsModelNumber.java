/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsWO;

/** A number that a dialog edits as text. */
public abstract class SettingsModelNumber extends SettingsModel {
  protected SettingsModelNumber(String key) {
    super(key);
  }

  public abstract String getNumberValueStr();

  @Override
  public void saveSettingsTo(NodeSettingsWO settings) {
    settings.addString(getKey(), getNumberValueStr());
  }

  /** Parses and checks the text as the settings would be, then takes it. */
  public void setNumberValueStr(String text) throws InvalidSettingsException {
    NodeSettings settings = new NodeSettings();
    settings.addString(getKey(), text);
    loadSettingsFrom(settings);
  }
}
