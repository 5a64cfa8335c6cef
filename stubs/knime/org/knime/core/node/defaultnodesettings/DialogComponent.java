/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;

/**
 * A plain Swing control bound to its settings model: it shows the model's value and enabled state,
 * and puts its own value into the model when the dialog is saved.
 */
public abstract class DialogComponent {
  private final SettingsModel model;
  private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

  protected DialogComponent(SettingsModel model) {
    this.model = model;
    if (model != null) {
      model.addChangeListener(e -> updateComponent());
    }
  }

  public SettingsModel getModel() {
    return model;
  }

  public JPanel getComponentPanel() {
    return panel;
  }

  public void setToolTipText(String text) {
    for (Component c : panel.getComponents()) {
      ((JComponent) c).setToolTipText(text);
    }
  }

  /** Refills what depends on the input specs; most controls have nothing to refill. */
  void loadSpecs(DataTableSpec[] specs) {
  }

  /** Shows the model's value; the controls follow its enabled state. */
  protected void updateComponent() {
    setEnabled(panel, model.isEnabled());
  }

  private static void setEnabled(Component component, boolean enabled) {
    component.setEnabled(enabled);
    for (Component child : ((Container) component).getComponents()) {
      setEnabled(child, enabled);
    }
  }

  /** Puts the control's value into the model, refusing one that the model cannot take. */
  abstract void updateModel() throws InvalidSettingsException;
}
