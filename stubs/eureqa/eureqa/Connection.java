/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection to a Eureqa server over TCP. Each call sends its name and argument and reads the
 * answer: whether it succeeded, a message, and what it asked for.
 */
public class Connection {
  private Socket socket;
  private ObjectOutputStream out;
  private ObjectInputStream in;
  private String host;
  private int port;
  private Result lastResult = new Result("");

  public boolean connect(String host, int port) {
    this.host = host;
    this.port = port;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), 5000);
      out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      in = new ObjectInputStream(socket.getInputStream());
      lastResult = new Result("Connected to " + host + ":" + port);
      return true;
    } catch (IOException e) {
      disconnect();
      lastResult = new Result("Cannot connect to the Eureqa server at " + host + ":" + port + ": " + e.getMessage());
      return false;
    }
  }

  /** Sends one call; the answer's payload, or null when the server refused or the connection failed. */
  private Object call(String command, Serializable argument) {
    if (socket == null) {
      lastResult = new Result("Not connected");
      return null;
    }
    try {
      out.writeObject(new Object[] {command, argument});
      out.flush();
      out.reset();
      Object[] answer = (Object[]) in.readObject();
      lastResult = new Result((String) answer[1]);
      return (Boolean) answer[0] ? answer[2] : null;
    } catch (IOException | ClassNotFoundException e) {
      disconnect();
      lastResult = new Result("Connection to " + host + ":" + port + " lost: " + e.getMessage());
      return null;
    }
  }

  public Result lastResult() {
    return lastResult;
  }

  public boolean queryServerInfo(ServerInfo info) {
    ServerInfo answer = (ServerInfo) call("queryServerInfo", null);
    if (answer != null) {
      info.hostname = answer.hostname;
      info.cpuCores = answer.cpuCores;
    }
    return answer != null;
  }

  public boolean sendDataSet(DataSet data) {
    return call("sendDataSet", data) != null;
  }

  public boolean sendOptions(SearchOptions options) {
    return call("sendOptions", options) != null;
  }

  /** Previous solutions, one a line as Eureqa text, that seed the search; empty lines are passed over. */
  public boolean sendPreviousSolutions(String solutions) {
    return call("sendPreviousSolutions", solutions) != null;
  }

  public boolean startSearch() {
    return call("startSearch", null) != null;
  }

  /** False once the connection is gone. */
  public boolean queryProgress(SearchProgress progress) {
    SearchProgress answer = (SearchProgress) call("queryProgress", null);
    if (answer != null) {
      progress.copy(answer);
    }
    return answer != null;
  }

  public boolean endSearch() {
    return call("endSearch", null) != null;
  }

  public String remoteAddress() {
    return host;
  }

  public int remotePort() {
    return port;
  }

  public void disconnect() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      // closed anyway
    }
    socket = null;
  }

  /** Nothing to release. */
  public void delete() {
  }
}
