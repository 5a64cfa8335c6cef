/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.util.ArrayList;
import java.util.List;

/** The Pareto frontier of complexity and fitness: no solution on it is as simple and as fit as another. */
public class SolutionFrontier {
  private final List<SolutionInfo> solutions = new ArrayList<SolutionInfo>();

  /** True only for a solution that is new and not dominated; it drops the ones it dominates. */
  public synchronized boolean add(SolutionInfo s) {
    if (s.text.isEmpty() || Double.isNaN(s.fitness)) {
      return false;
    }
    for (SolutionInfo other : solutions) {
      if (other.text.equals(s.text) || other.complexity <= s.complexity && other.fitness <= s.fitness) {
        return false;
      }
    }
    solutions.removeIf(other -> s.complexity <= other.complexity && s.fitness <= other.fitness);
    int i = 0;
    while (i < solutions.size() && solutions.get(i).complexity < s.complexity) {
      i++;
    }
    solutions.add(i, s);
    return true;
  }

  public synchronized int size() {
    return solutions.size();
  }

  public synchronized SolutionInfo get(int index) {
    return solutions.get(index);
  }

  synchronized boolean contains(SolutionInfo s) {
    return solutions.contains(s);
  }

  /** Nothing to release. */
  public void delete() {
  }
}
