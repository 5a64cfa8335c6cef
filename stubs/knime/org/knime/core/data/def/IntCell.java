/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;

public final class IntCell extends DataCell implements IntValue, DoubleValue {
  public static final DataType TYPE = DataType.getType(IntCell.class);
  private final int value;

  public IntCell(int value) {
    this.value = value;
  }

  @Override
  public int getIntValue() {
    return value;
  }

  @Override
  public double getDoubleValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
