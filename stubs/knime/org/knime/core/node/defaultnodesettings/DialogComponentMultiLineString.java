/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.knime.core.node.InvalidSettingsException;

public class DialogComponentMultiLineString extends DialogComponent {
  private final JTextArea area;
  private final String label;
  private final boolean disallowEmpty;

  public DialogComponentMultiLineString(SettingsModelString model, String label, boolean disallowEmptyString, int cols, int rows) {
    super(model);
    this.label = label;
    disallowEmpty = disallowEmptyString;
    area = new JTextArea(rows, cols);
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(new JScrollPane(area));
    updateComponent();
  }

  @Override
  public void setToolTipText(String text) {
    area.setToolTipText(text);
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    area.setText(((SettingsModelString) getModel()).getStringValue());
  }

  @Override
  void updateModel() throws InvalidSettingsException {
    if (disallowEmpty && area.getText().isBlank()) {
      throw new InvalidSettingsException("Please enter a value for \"" + label.trim() + "\".");
    }
    ((SettingsModelString) getModel()).setStringValue(area.getText());
  }
}
