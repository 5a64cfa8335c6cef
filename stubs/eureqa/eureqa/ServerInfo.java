/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.io.Serializable;

public class ServerInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  String hostname = "";
  int cpuCores = 1;

  public int getCpu_cores_() {
    return cpuCores;
  }

  public String summary() {
    return "Eureqa server " + hostname + " with " + cpuCores + " CPU core(s)";
  }

  /** Nothing to release. */
  public void delete() {
  }
}
