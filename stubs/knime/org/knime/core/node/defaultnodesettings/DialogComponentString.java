/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class DialogComponentString extends DialogComponent {
  private final JTextField field = new JTextField(15);

  public DialogComponentString(SettingsModelString model, String label) {
    super(model);
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(field);
    updateComponent();
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    field.setText(((SettingsModelString) getModel()).getStringValue());
  }

  @Override
  void updateModel() {
    ((SettingsModelString) getModel()).setStringValue(field.getText());
  }
}
