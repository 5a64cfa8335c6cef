/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;

public class DefaultRow implements DataRow {
  private final DataCell[] cells;

  /** The row key is not kept: nothing here reads it. */
  public DefaultRow(String key, DataCell[] cells) {
    this.cells = cells.clone();
  }

  @Override
  public int getNumCells() {
    return cells.length;
  }

  @Override
  public DataCell getCell(int index) {
    return cells[index];
  }
}
