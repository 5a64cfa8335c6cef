/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/** Collects rows; once closed, they become a table. */
public final class BufferedDataContainer {
  private final DataTableSpec spec;
  private final List<DataRow> rows = new ArrayList<DataRow>();
  private BufferedDataTable table;

  BufferedDataContainer(DataTableSpec spec) {
    this.spec = spec;
  }

  public void addRowToTable(DataRow row) {
    if (table != null) {
      throw new IllegalStateException("Container is closed");
    }
    // Checks only the cell count; KNIME also refuses duplicate row keys and cells of the wrong
    // column type.
    if (row.getNumCells() != spec.getNumColumns()) {
      throw new IllegalArgumentException("Row has " + row.getNumCells() + " cells, the table " + spec.getNumColumns() + " columns");
    }
    rows.add(row);
  }

  public void close() {
    if (table == null) {
      table = new BufferedDataTable(spec, Collections.unmodifiableList(rows));
    }
  }

  public BufferedDataTable getTable() {
    if (table == null) {
      throw new IllegalStateException("Container is not closed");
    }
    return table;
  }
}
