/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings as a plain text file a user can edit: one "key=value" a line, "\n" and "\\" escaped in
 * values, a key alone for no value (null); an array is "key=count" and then "key.0=", "key.1=", ...
 */
public final class NodeSettings implements NodeSettingsRO, NodeSettingsWO {
  /**
   * Unlike KNIME's typed XML settings, every value is kept as a string that the NodeSettingsRO
   * getters parse.
   */
  private final Map<String, String> entries = new LinkedHashMap<String, String>();

  @Override
  public void addString(String key, String value) {
    entries.put(key, value);
  }

  @Override
  public void addStringArray(String key, String... values) {
    entries.put(key, Integer.toString(values.length));
    for (int i = 0; i < values.length; i++) {
      entries.put(key + "." + i, values[i]);
    }
  }

  @Override
  public String getString(String key) throws InvalidSettingsException {
    if (!entries.containsKey(key)) {
      throw new InvalidSettingsException("No setting \"" + key + "\"");
    }
    return entries.get(key);
  }

  @Override
  public String[] getStringArray(String key) throws InvalidSettingsException {
    String[] ret = new String[getInt(key)];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = getString(key + "." + i);
    }
    return ret;
  }

  /**
   * Writes plain key=value lines, not the XML file KNIME writes.
   */
  public void save(File file) throws IOException {
    List<String> lines = new ArrayList<String>();
    for (Map.Entry<String, String> e : entries.entrySet()) {
      String value = e.getValue();
      lines.add(value == null ? e.getKey() : e.getKey() + "=" + value.replace("\\", "\\\\").replace("\n", "\\n"));
    }
    Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
  }

  public static NodeSettings load(File file) throws IOException {
    NodeSettings ret = new NodeSettings();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (line.isBlank()) {
        continue;
      }
      int eq = line.indexOf('=');
      ret.entries.put(eq < 0 ? line.trim() : line.substring(0, eq).trim(), eq < 0 ? null : unescape(line.substring(eq + 1)));
    }
    return ret;
  }

  private static String unescape(String value) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        c = value.charAt(++i) == 'n' ? '\n' : value.charAt(i);
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
