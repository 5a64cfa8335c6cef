/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.util.ArrayList;
import java.util.List;

public class VectorFloat {
  final List<Float> values = new ArrayList<Float>();

  public void pushBack(float value) {
    values.add(value);
  }

  /** Nothing to release. */
  public void delete() {
  }
}
