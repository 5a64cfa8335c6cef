/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

public interface NodeSettingsRO {
  String getString(String key) throws InvalidSettingsException;

  String[] getStringArray(String key) throws InvalidSettingsException;

  /**
   * Parses a string entry, since this stub keeps no typed entries as KNIME's settings do.
   */
  default int getInt(String key) throws InvalidSettingsException {
    try {
      return Integer.parseInt(String.valueOf(getString(key)).trim());
    } catch (NumberFormatException e) {
      throw new InvalidSettingsException("Not an integer for \"" + key + "\": " + getString(key), e);
    }
  }

  default double getDouble(String key) throws InvalidSettingsException {
    try {
      return Double.parseDouble(String.valueOf(getString(key)).trim());
    } catch (NumberFormatException e) {
      throw new InvalidSettingsException("Not a number for \"" + key + "\": " + getString(key), e);
    }
  }

  default boolean getBoolean(String key) throws InvalidSettingsException {
    String value = String.valueOf(getString(key)).trim();
    if (!value.equals("true") && !value.equals("false")) {
      throw new InvalidSettingsException("Not true or false for \"" + key + "\": " + value);
    }
    return Boolean.parseBoolean(value);
  }
}
