/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

/** Refuses values outside [min, max]. */
public class SettingsModelDoubleBounded extends SettingsModelDouble {
  private final double min;
  private final double max;

  public SettingsModelDoubleBounded(String key, double defaultValue, double min, double max) {
    super(key, defaultValue);
    this.min = min;
    this.max = max;
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    Double value = (Double) super.read(settings);
    if (value < min || value > max) {
      throw new InvalidSettingsException("The value " + value + " of \"" + getKey() + "\" is outside [" + min + ", " + max + "]");
    }
    return value;
  }
}
