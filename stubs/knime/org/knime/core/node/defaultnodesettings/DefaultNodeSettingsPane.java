/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Lays out dialog components in tabs, top to bottom, or side by side in a row while horizontal
 * placement is on; a group frames what is added until it is closed.
 */
public class DefaultNodeSettingsPane extends NodeDialogPane {
  private final List<DialogComponent> components = new ArrayList<DialogComponent>();
  private String defaultTab = "Options";
  private JPanel tab;
  private JPanel container;
  private Box row;
  private boolean horizontal;

  public DefaultNodeSettingsPane() {
    createNewTab(defaultTab);
  }

  public void setDefaultTabTitle(String title) {
    renameTab(defaultTab, title);
    defaultTab = title;
  }

  public void createNewTab(String title) {
    tab = vertical();
    addTab(title, tab);
    container = tab;
    row = null;
  }

  public void createNewGroup(String title) {
    container = vertical();
    container.setBorder(BorderFactory.createTitledBorder(title));
    tab.add(container);
    row = null;
  }

  public void closeCurrentGroup() {
    container = tab;
    row = null;
  }

  /** Each call starts a new row or column. */
  public void setHorizontalPlacement(boolean horizontal) {
    this.horizontal = horizontal;
    row = null;
  }

  private static JPanel vertical() {
    JPanel ret = new JPanel();
    ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));
    return ret;
  }

  public void addDialogComponent(DialogComponent component) {
    components.add(component);
    if (!horizontal) {
      container.add(component.getComponentPanel());
      return;
    }
    if (row == null) {
      row = Box.createHorizontalBox();
      container.add(row);
    }
    row.add(component.getComponentPanel());
  }

  /** A setting that is missing or that its model refuses keeps the model's current value. */
  @Override
  public void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) {
    for (DialogComponent component : components) {
      component.loadSpecs(specs);
      SettingsModel model = component.getModel();
      if (model != null) {
        try {
          model.loadSettingsFrom(settings);
        } catch (InvalidSettingsException e) {
          // keeps the default
        }
        model.notifyChangeListeners();
      }
    }
  }

  @Override
  public void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    for (DialogComponent component : components) {
      if (component.getModel() != null) {
        component.updateModel();
        component.getModel().saveSettingsTo(settings);
      }
    }
  }
}
