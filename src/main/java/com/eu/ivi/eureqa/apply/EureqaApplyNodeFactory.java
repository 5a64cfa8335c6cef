package com.eu.ivi.eureqa.apply;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Eureqa Apply" Node.
 * KNIME Node that can apply formula(s) to a dataset, and add the
 * predicted values as a new column in the input.
 *
 */
public class EureqaApplyNodeFactory extends NodeFactory<EureqaApplyNodeModel> {
    /**
     * Creates the node model.
     * @see NodeFactory#createNodeModel()
     * @return New model.
     */
    @Override
    public EureqaApplyNodeModel createNodeModel() {
        return new EureqaApplyNodeModel();
    }
    
    /**
     * @return Number of views (0).
     * @see NodeFactory#getNrNodeViews()
     */
    @Override
    public int getNrNodeViews() {
        // With zero views, createNodeView below is never legitimately called, so it just throws.
        return 0;
    }
    
    /**
     * Creates view. 
     * @see NodeFactory#createNodeView(int, NodeModel)
     * @param viewIndex Index of the view.
     * @param nodeModel Node model.
     * @throws ArrayIndexOutOfBoundsException If there is no such view.
     * @return View for node.
     */
    @Override
    public NodeView<EureqaApplyNodeModel> createNodeView(final int viewIndex, final EureqaApplyNodeModel nodeModel) {
        throw new ArrayIndexOutOfBoundsException("No views");
    }
    
    /**
     * @return <code>true</code> since <code>createNodeDialogPane()</code> is implemented.
     * @see NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog() {
        // Must stay true while createNodeDialogPane returns a dialog.
        return true;
    }
    
    /**
     * Dialog to configure Eureqa Apply node.
     * @see NodeFactory#createNodeDialogPane()
     * @see EureqaApplyNodeDialog#EureqaApplyNodeDialog()
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new EureqaApplyNodeDialog();
    }
}
