/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

/** A check box that sets its model at once, so that listeners of the model follow it. */
public class DialogComponentBoolean extends DialogComponent {
  private final JCheckBox box;

  public DialogComponentBoolean(SettingsModelBoolean model, String label) {
    super(model);
    box = new JCheckBox(label, model.getBooleanValue());
    box.addActionListener(e -> updateModel());
    getComponentPanel().add(box);
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    box.setSelected(((SettingsModelBoolean) getModel()).getBooleanValue());
  }

  @Override
  void updateModel() {
    ((SettingsModelBoolean) getModel()).setBooleanValue(box.isSelected());
  }
}
