/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;

/** Keeps every column of a table and appends the cells of its factories, in the order added. */
public final class ColumnRearranger {
  private final DataTableSpec spec;
  private final List<SingleCellFactory> factories = new ArrayList<SingleCellFactory>();

  public ColumnRearranger(DataTableSpec spec) {
    this.spec = spec;
  }

  public void append(SingleCellFactory factory) {
    factories.add(factory);
  }

  public DataTableSpec createSpec() {
    List<DataColumnSpec> columns = new ArrayList<DataColumnSpec>();
    spec.forEach(columns::add);
    factories.forEach(f -> columns.add(f.getColumnSpec()));
    return new DataTableSpec(spec.getName(), columns.toArray(new DataColumnSpec[0]));
  }

  public DataRow rearrange(DataRow row) {
    DataCell[] cells = new DataCell[row.getNumCells() + factories.size()];
    for (int i = 0; i < row.getNumCells(); i++) {
      cells[i] = row.getCell(i);
    }
    for (int i = 0; i < factories.size(); i++) {
      cells[row.getNumCells() + i] = factories.get(i).getCell(row);
    }
    return new DefaultRow(null, cells);
  }
}
