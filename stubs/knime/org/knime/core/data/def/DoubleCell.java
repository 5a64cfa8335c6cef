/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;

public final class DoubleCell extends DataCell implements DoubleValue {
  public static final DataType TYPE = DataType.getType(DoubleCell.class);
  private final double value;

  public DoubleCell(double value) {
    this.value = value;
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
