/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

import java.util.Arrays;
import java.util.Iterator;

public final class DataTableSpec implements Iterable<DataColumnSpec> {
  private final String name;
  private final DataColumnSpec[] columns;

  public DataTableSpec(String name, DataColumnSpec[] columns) {
    this.name = name;
    this.columns = columns.clone();
  }

  public DataTableSpec(DataColumnSpec[] columns) {
    this("default", columns);
  }

  public static DataColumnSpec[] createColumnSpecs(String[] names, DataType[] types) {
    DataColumnSpec[] ret = new DataColumnSpec[names.length];
    for (int i = 0; i < names.length; i++) {
      ret[i] = new DataColumnSpecCreator(names[i], types[i]).createSpec();
    }
    return ret;
  }

  public String getName() {
    return name;
  }

  public int getNumColumns() {
    return columns.length;
  }

  public DataColumnSpec getColumnSpec(int index) {
    return columns[index];
  }

  /** The column of that name, or null. */
  public DataColumnSpec getColumnSpec(String column) {
    int index = findColumnIndex(column);
    return index < 0 ? null : columns[index];
  }

  /** The index of the column of that name, or -1. */
  public int findColumnIndex(String column) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getName().equals(column)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Iterator<DataColumnSpec> iterator() {
    return Arrays.asList(columns).iterator();
  }
}
