/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;
import java.util.List;

/** The columns included by a column filter, saved as a string array under its key. */
public class SettingsModelFilterString extends SettingsModelStringArray {
  public SettingsModelFilterString(String key) {
    super(key, new String[0]);
  }

  public List<String> getIncludeList() {
    return Arrays.asList(getStringArrayValue());
  }

  public void setIncludeList(String[] include) {
    setStringArrayValue(include);
  }
}
