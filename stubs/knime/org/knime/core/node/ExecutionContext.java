/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;

public class ExecutionContext extends ExecutionMonitor {
  /**
   * KNIME uses initDomain for the new table's column domains; this stub ignores it.
   */
  public BufferedDataContainer createDataContainer(DataTableSpec spec, boolean initDomain) {
    return new BufferedDataContainer(spec);
  }

  public BufferedDataTable createColumnRearrangeTable(BufferedDataTable in, ColumnRearranger rearranger,
      ExecutionMonitor exec) throws CanceledExecutionException {
    BufferedDataContainer container = createDataContainer(rearranger.createSpec(), false);
    for (DataRow row : in) {
      exec.checkCanceled();
      container.addRowToTable(rearranger.rearrange(row));
    }
    container.close();
    return container.getTable();
  }
}
