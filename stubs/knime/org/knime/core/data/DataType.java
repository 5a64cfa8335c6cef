/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

public final class DataType {
  private static final DataCell MISSING = new DataCell() {
    @Override
    public boolean isMissing() {
      return true;
    }
    @Override
    public String toString() {
      return "?";
    }
  };
  private final Class<? extends DataCell> cellClass;

  private DataType(Class<? extends DataCell> cellClass) {
    this.cellClass = cellClass;
  }

  public static DataType getType(Class<? extends DataCell> cellClass) {
    return new DataType(cellClass);
  }

  /** True when the cells of this type implement the value interface. */
  public boolean isCompatible(Class<? extends DataValue> valueClass) {
    return valueClass.isAssignableFrom(cellClass);
  }

  public static DataCell getMissingCell() {
    return MISSING;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DataType && ((DataType) o).cellClass == cellClass;
  }

  @Override
  public int hashCode() {
    return cellClass.hashCode();
  }

  @Override
  public String toString() {
    return cellClass.getSimpleName();
  }
}
