/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data;

/** Marker of the value interfaces that a cell implements. */
public interface DataValue {
}
