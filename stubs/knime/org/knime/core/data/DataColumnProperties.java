/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

import java.util.HashMap;
import java.util.Map;

public final class DataColumnProperties {
  private final Map<String, String> props;

  public DataColumnProperties() {
    this(new HashMap<String, String>());
  }

  public DataColumnProperties(Map<String, String> props) {
    this.props = new HashMap<String, String>(props);
  }

  public String getProperty(String key) {
    return props.get(key);
  }

  public String getProperty(String key, String defaultValue) {
    return props.getOrDefault(key, defaultValue);
  }

  public boolean containsProperty(String key) {
    return props.containsKey(key);
  }
}
