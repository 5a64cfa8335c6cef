/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

import java.awt.Component;

import javax.swing.JTabbedPane;

import org.knime.core.data.DataTableSpec;

/** A node's dialog: tabs that load the node's settings with the input specs and save them. */
public abstract class NodeDialogPane {
  private final JTabbedPane tabs = new JTabbedPane();

  protected abstract void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs);

  protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

  public final Component getPanel() {
    return tabs;
  }

  protected void addTab(String title, Component component) {
    tabs.addTab(title, component);
  }

  protected void renameTab(String oldTitle, String newTitle) {
    tabs.setTitleAt(tabs.indexOfTab(oldTitle), newTitle);
  }
}
