/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;

/** A spinner whose arrows move the value by the step. */
public class DialogComponentNumber extends DialogComponent {
  private final JSpinner spinner;

  public DialogComponentNumber(SettingsModelNumber model, String label, Number step) {
    super(model);
    // This spinner gets no minimum or maximum, whereas KNIME takes them from a bounded model; an
    // out-of-range value fails only in updateModel.
    spinner = new JSpinner(model instanceof SettingsModelInteger
        ? new SpinnerNumberModel(((SettingsModelInteger) model).getIntValue(), null, null, step.intValue())
        : new SpinnerNumberModel(((SettingsModelDouble) model).getDoubleValue(), null, null, step.doubleValue()));
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(spinner);
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    SettingsModel model = getModel();
    spinner.setValue(model instanceof SettingsModelInteger ? (Number) ((SettingsModelInteger) model).getIntValue() : ((SettingsModelDouble) model).getDoubleValue());
  }

  @Override
  void updateModel() throws InvalidSettingsException {
    try {
      spinner.commitEdit();
    } catch (ParseException e) {
      throw new InvalidSettingsException("Not a number: " + ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getText(), e);
    }
    ((SettingsModelNumber) getModel()).setNumberValueStr(spinner.getValue().toString());
  }
}
