/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

/** Computes one new cell for each row of the table it is applied to. */
public abstract class SingleCellFactory {
  private final DataColumnSpec spec;

  public SingleCellFactory(DataColumnSpec spec) {
    this.spec = spec;
  }

  public abstract DataCell getCell(DataRow row);

  public DataColumnSpec getColumnSpec() {
    return spec;
  }
}
