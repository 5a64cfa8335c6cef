/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.InvalidSettingsException;

/** A choice among the columns of an input port whose type fits one of the value classes. */
public class DialogComponentColumnNameSelection extends DialogComponent {
  /** The entry that stands for no column (null). */
  static final String NONE = "<none>";
  private final JComboBox<String> box = new JComboBox<String>();
  private final String label;
  private final int port;
  private final boolean required;
  private final boolean addNone;
  private final Class<? extends DataValue>[] filter;

  @SafeVarargs
  public DialogComponentColumnNameSelection(SettingsModelString model, String label, int port, boolean isRequired, Class<? extends DataValue>... classFilter) {
    this(model, label, port, isRequired, false, classFilter);
  }

  @SafeVarargs
  public DialogComponentColumnNameSelection(SettingsModelString model, String label, int port, boolean isRequired, boolean addNoneCol, Class<? extends DataValue>... classFilter) {
    super(model);
    this.label = label;
    this.port = port;
    required = isRequired;
    addNone = addNoneCol;
    filter = classFilter;
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(box);
  }

  static boolean fits(DataColumnSpec column, Class<? extends DataValue>[] filter) {
    return Arrays.stream(filter).anyMatch(column.getType()::isCompatible);
  }

  /**
   * When the selection is required but no column fits, KNIME refuses to open the dialog with a
   * NotConfigurableException; this stub instead leaves the box empty, or holding only the none
   * entry.
   */
  @Override
  void loadSpecs(DataTableSpec[] specs) {
    box.removeAllItems();
    if (addNone) {
      box.addItem(NONE);
    }
    if (port < specs.length && specs[port] != null) {
      for (DataColumnSpec column : specs[port]) {
        if (fits(column, filter)) {
          box.addItem(column.getName());
        }
      }
    }
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    String value = ((SettingsModelString) getModel()).getStringValue();
    box.setSelectedItem(value == null ? NONE : value);
  }

  @Override
  void updateModel() throws InvalidSettingsException {
    String selected = (String) box.getSelectedItem();
    if (required && (selected == null || selected.equals(NONE))) {
      throw new InvalidSettingsException("Please select a column for \"" + label + "\".");
    }
    ((SettingsModelString) getModel()).setStringValue(NONE.equals(selected) ? null : selected);
  }
}
