/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;

/** Two lists, the excluded and the included columns of an input port, with buttons between. */
public class DialogComponentColumnFilter extends DialogComponent {
  private final DefaultListModel<String> excluded = new DefaultListModel<String>();
  private final DefaultListModel<String> included = new DefaultListModel<String>();
  private final JScrollPane excludePane;
  private final JScrollPane includePane;
  private final int port;
  private final Class<? extends DataValue>[] filter;

  /**
   * The showKeepAllBox argument is ignored here, whereas KNIME then shows a box for always
   * including all columns.
   */
  @SafeVarargs
  public DialogComponentColumnFilter(SettingsModelFilterString model, int inPortIndex, boolean showKeepAllBox, Class<? extends DataValue>... allowedTypes) {
    super(model);
    port = inPortIndex;
    filter = allowedTypes;
    JList<String> excludeList = new JList<String>(excluded);
    JList<String> includeList = new JList<String>(included);
    excludeList.setFixedCellWidth(150);
    includeList.setFixedCellWidth(150);
    excludePane = new JScrollPane(excludeList);
    includePane = new JScrollPane(includeList);
    setExcludeTitle("Exclude");
    setIncludeTitle("Include");
    Box buttons = Box.createVerticalBox();
    // Only these two buttons exist here, and each moves just the selected columns; KNIME's column
    // filter also has buttons that move all columns at once.
    buttons.add(button(">>", excludeList, excluded, included));
    buttons.add(button("<<", includeList, included, excluded));
    getComponentPanel().add(excludePane);
    getComponentPanel().add(buttons);
    getComponentPanel().add(includePane);
  }

  private static JButton button(String text, JList<String> from, DefaultListModel<String> source, DefaultListModel<String> target) {
    JButton ret = new JButton(text);
    ret.addActionListener(e -> {
      for (String column : from.getSelectedValuesList()) {
        source.removeElement(column);
        target.addElement(column);
      }
    });
    return ret;
  }

  public void setIncludeTitle(String title) {
    includePane.setBorder(BorderFactory.createTitledBorder(title));
  }

  public void setExcludeTitle(String title) {
    excludePane.setBorder(BorderFactory.createTitledBorder(title));
  }

  @Override
  void loadSpecs(DataTableSpec[] specs) {
    excluded.clear();
    if (port < specs.length && specs[port] != null) {
      for (DataColumnSpec column : specs[port]) {
        if (DialogComponentColumnNameSelection.fits(column, filter)) {
          excluded.addElement(column.getName());
        }
      }
    }
  }

  @Override
  protected void updateComponent() {
    super.updateComponent();
    List<String> include = ((SettingsModelFilterString) getModel()).getIncludeList();
    for (int i = included.size(); i-- > 0;) {
      excluded.addElement(included.remove(i));
    }
    for (String column : include) {
      if (excluded.removeElement(column)) {
        included.addElement(column);
      }
    }
  }

  @Override
  void updateModel() {
    String[] include = new String[included.size()];
    included.copyInto(include);
    ((SettingsModelFilterString) getModel()).setIncludeList(include);
  }
}
