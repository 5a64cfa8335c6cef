/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.util.ArrayList;
import java.util.List;

public class VectorInt {
  final List<Integer> values = new ArrayList<Integer>();

  public void pushBack(int value) {
    values.add(value);
  }

  /** Nothing to release. */
  public void delete() {
  }
}
