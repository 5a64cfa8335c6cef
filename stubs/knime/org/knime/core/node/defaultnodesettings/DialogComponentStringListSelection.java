/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/** A list in which any number of entries can be selected. */
public class DialogComponentStringListSelection extends DialogComponent {
  private final JList<String> list;

  public DialogComponentStringListSelection(SettingsModelStringArray model, String label, String... entries) {
    super(model);
    list = new JList<String>(entries);
    list.setVisibleRowCount(8);
    getComponentPanel().add(new JLabel(label));
    getComponentPanel().add(new JScrollPane(list));
    updateComponent();
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    List<String> selected = Arrays.asList(((SettingsModelStringArray) getModel()).getStringArrayValue());
    List<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      if (selected.contains(list.getModel().getElementAt(i))) {
        indices.add(i);
      }
    }
    list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
  }

  @Override
  void updateModel() {
    ((SettingsModelStringArray) getModel()).setStringArrayValue(list.getSelectedValuesList().toArray(new String[0]));
  }
}
