/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DialogComponentStringSelection extends DialogComponent {
  private final JComboBox<String> box;

  public DialogComponentStringSelection(SettingsModelString model, String label, String... list) {
    super(model);
    box = new JComboBox<String>(list);
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(box);
    updateComponent();
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    box.setSelectedItem(((SettingsModelString) getModel()).getStringValue());
  }

  @Override
  void updateModel() {
    ((SettingsModelString) getModel()).setStringValue((String) box.getSelectedItem());
  }
}
