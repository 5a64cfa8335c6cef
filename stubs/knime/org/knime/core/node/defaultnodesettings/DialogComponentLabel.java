/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

public class DialogComponentLabel extends DialogComponent {
  public DialogComponentLabel(String text) {
    super(null);
    getComponentPanel().add(new JLabel(text));
  }

  @Override
  void updateModel() {
  }
}
