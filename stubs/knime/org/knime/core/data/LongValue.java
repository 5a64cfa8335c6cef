/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

public interface LongValue extends DataValue {
  long getLongValue();
}
