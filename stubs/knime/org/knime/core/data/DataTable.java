/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

public interface DataTable extends Iterable<DataRow> {
  DataTableSpec getDataTableSpec();
}
