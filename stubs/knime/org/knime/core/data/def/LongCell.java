/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.LongValue;

public final class LongCell extends DataCell implements LongValue, DoubleValue {
  public static final DataType TYPE = DataType.getType(LongCell.class);
  private final long value;

  public LongCell(long value) {
    this.value = value;
  }

  @Override
  public long getLongValue() {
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
