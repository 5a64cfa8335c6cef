/*
 * Builds the symbolic regression node for KNIME: a new EureqaNodeModel and EureqaNodeDialog on
 * each request, and no views.
 */
package com.eu.ivi.eureqa.search;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "EureqaNode" Node.
 * Symbolic Regression
 *
 */
public class EureqaNodeFactory 
        extends NodeFactory<EureqaNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public EureqaNodeModel createNodeModel() {
        return new EureqaNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Reporting zero views leaves createNodeView with no valid index.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<EureqaNodeModel> createNodeView(final int viewIndex,
            final EureqaNodeModel nodeModel) {
        // Every index is out of range, because getNrNodeViews reports none.
        throw new ArrayIndexOutOfBoundsException("No views");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // A new dialog is built on each call, and its constructor lays out all tabs.
        return new EureqaNodeDialog();
    }

}
