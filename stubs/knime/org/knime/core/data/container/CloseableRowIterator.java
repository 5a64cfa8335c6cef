/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.data.container;

import java.util.Iterator;

import org.knime.core.data.DataRow;

public interface CloseableRowIterator extends Iterator<DataRow>, AutoCloseable {
  @Override
  void close();
}
