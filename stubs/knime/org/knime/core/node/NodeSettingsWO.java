/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

public interface NodeSettingsWO {
  void addString(String key, String value);

  void addStringArray(String key, String... values);
}
