/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortType;

public abstract class NodeModel {
  final PortType[] inPorts;

  protected NodeModel(int nrInDataPorts, int nrOutDataPorts) {
    this(ports(nrInDataPorts), ports(nrOutDataPorts));
  }

  protected NodeModel(PortType[] inPortTypes, PortType[] outPortTypes) {
    // Output port types are dropped here; KNIME keeps them for the node's outputs.
    inPorts = inPortTypes.clone();
  }

  private static PortType[] ports(int count) {
    PortType[] ret = new PortType[count];
    Arrays.fill(ret, BufferedDataTable.TYPE);
    return ret;
  }

  protected abstract DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException;

  protected abstract BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception;

  protected abstract void reset();

  protected abstract void saveSettingsTo(NodeSettingsWO settings);

  protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

  protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

  protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException;

  protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException;

  /**
   * Only prints; KNIME shows the warning on the node.
   */
  protected void setWarningMessage(String warningMessage) {
    System.err.println("WARNING: " + warningMessage);
  }
}
