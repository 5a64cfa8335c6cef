/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.port.PortType;

/** A table held in memory. */
public final class BufferedDataTable implements DataTable {
  public static final PortType TYPE = new PortType(BufferedDataTable.class, false);
  private final DataTableSpec spec;
  private final List<DataRow> rows;

  BufferedDataTable(DataTableSpec spec, List<DataRow> rows) {
    this.spec = spec;
    this.rows = rows;
  }

  @Override
  public DataTableSpec getDataTableSpec() {
    return spec;
  }

  public DataTableSpec getSpec() {
    return spec;
  }

  public int getRowCount() {
    return rows.size();
  }

  @Override
  public CloseableRowIterator iterator() {
    Iterator<DataRow> it = rows.iterator();
    return new CloseableRowIterator() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public DataRow next() {
        return it.next();
      }

      // Empty because the rows sit in a list; KNIME's iterator frees the storage it reads from.
      @Override
      public void close() {
      }
    };
  }
}
