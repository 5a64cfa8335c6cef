/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.io.Serializable;

/** How a search stands: its counts, their rates, and a solution of its current frontier. */
public class SearchProgress implements Serializable {
  private static final long serialVersionUID = 1L;
  double generations;
  double evaluations;
  double generationsPerSec;
  double evaluationsPerSec;
  int totalPopulationSize;
  SolutionInfo solution = new SolutionInfo("", Double.NaN, 0, 0, 0);

  void copy(SearchProgress other) {
    generations = other.generations;
    evaluations = other.evaluations;
    generationsPerSec = other.generationsPerSec;
    evaluationsPerSec = other.evaluationsPerSec;
    totalPopulationSize = other.totalPopulationSize;
    solution = other.solution;
  }

  public double getGenerations_() {
    return generations;
  }

  public double getEvaluations_() {
    return evaluations;
  }

  public double getGenerations_per_sec_() {
    return generationsPerSec;
  }

  public double getEvaluations_per_sec_() {
    return evaluationsPerSec;
  }

  public int getTotal_population_size_() {
    return totalPopulationSize;
  }

  public SolutionInfo getSolution_() {
    return solution;
  }

  public String summary() {
    return String.format("%.0f generations (%.1f/s), %.0f evaluations (%.0f/s), population %d; %s (fitness %g)",
        generations, generationsPerSec, evaluations, evaluationsPerSec, totalPopulationSize, solution.text, solution.fitness);
  }

  /** Nothing to release. */
  public void delete() {
  }
}
