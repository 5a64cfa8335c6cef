/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

/** A cell of a table; its type is the set of value interfaces its class implements. */
public abstract class DataCell {
  public boolean isMissing() {
    return false;
  }
}
