/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * A value saved, validated and loaded under its key. Listeners hear of changes of the value and of
 * the enabled state.
 */
public abstract class SettingsModel {
  private final String key;
  private boolean enabled = true;
  private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  protected SettingsModel(String key) {
    this.key = key;
  }

  protected final String getKey() {
    return key;
  }

  /** Reads this model's value from the settings, refusing one it cannot hold. */
  protected abstract Object read(NodeSettingsRO settings) throws InvalidSettingsException;

  protected abstract void set(Object value);

  public abstract void saveSettingsTo(NodeSettingsWO settings);

  public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
    read(settings);
  }

  public void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
    set(read(settings));
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      notifyChangeListeners();
    }
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }

  protected void notifyChangeListeners() {
    for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
      l.stateChanged(new ChangeEvent(this));
    }
  }
}
