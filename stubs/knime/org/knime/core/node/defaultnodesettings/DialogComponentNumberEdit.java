/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.knime.core.node.InvalidSettingsException;

/** A number typed into a text field; the model refuses text that it cannot hold. */
public class DialogComponentNumberEdit extends DialogComponent {
  private final JTextField field = new JTextField(8);

  public DialogComponentNumberEdit(SettingsModelNumber model, String label) {
    super(model);
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(field);
    updateComponent();
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    field.setText(((SettingsModelNumber) getModel()).getNumberValueStr());
  }

  @Override
  void updateModel() throws InvalidSettingsException {
    ((SettingsModelNumber) getModel()).setNumberValueStr(field.getText());
  }
}
