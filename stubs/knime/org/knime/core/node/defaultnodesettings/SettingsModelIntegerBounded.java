/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

/** Refuses values outside [min, max]. */
public class SettingsModelIntegerBounded extends SettingsModelInteger {
  private final int min;
  private final int max;

  public SettingsModelIntegerBounded(String key, int defaultValue, int min, int max) {
    super(key, defaultValue);
    this.min = min;
    this.max = max;
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    Integer value = (Integer) super.read(settings);
    if (value < min || value > max) {
      throw new InvalidSettingsException("The value " + value + " of \"" + getKey() + "\" is outside [" + min + ", " + max + "]");
    }
    return value;
  }
}
