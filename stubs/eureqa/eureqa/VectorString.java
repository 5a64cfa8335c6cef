/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.util.ArrayList;
import java.util.List;

public class VectorString {
  final List<String> values = new ArrayList<String>();

  public void pushBack(String value) {
    values.add(value);
  }

  /** Nothing to release. */
  public void delete() {
  }
}
