/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

/** What the host creates a node's model and dialog from; plugin.xml names the factories. */
public abstract class NodeFactory<T extends NodeModel> {
  public abstract T createNodeModel();

  public abstract int getNrNodeViews();

  public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

  public abstract boolean hasDialog();

  public abstract NodeDialogPane createNodeDialogPane();
}
