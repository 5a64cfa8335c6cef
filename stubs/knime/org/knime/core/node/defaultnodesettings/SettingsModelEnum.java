/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

/** A string model whose choices are the display texts of the constants. */
public class SettingsModelEnum<E extends Enum<E> & Displayable> extends SettingsModelString {
  private final E[] values;

  public SettingsModelEnum(String key, E defaultValue, E[] values) {
    super(key, defaultValue.getDisplayText());
    this.values = values.clone();
  }

  public E getEnumValue() {
    for (E e : values) {
      if (e.getDisplayText().equals(getStringValue())) {
        return e;
      }
    }
    return null;
  }

  public String[] getDisplayTexts() {
    return Arrays.stream(values).map(Displayable::getDisplayText).toArray(String[]::new);
  }

  @Override
  protected Object read(NodeSettingsRO settings) throws InvalidSettingsException {
    Object value = super.read(settings);
    if (!Arrays.asList(getDisplayTexts()).contains(value)) {
      throw new InvalidSettingsException("\"" + value + "\" is none of " + Arrays.toString(getDisplayTexts()) + " for \"" + getKey() + "\"");
    }
    return value;
  }
}
