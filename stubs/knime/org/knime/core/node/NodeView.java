/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

/** A node's view; the nodes here have none. */
public abstract class NodeView<T extends NodeModel> {
}
