/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.io.Serializable;

/** A solution as Eureqa text "y = <expression>", with its fitness (lower is better), complexity, age and score. */
public class SolutionInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  final String text;
  final double fitness;
  final double complexity;
  final long age;
  final double score;

  SolutionInfo(String text, double fitness, double complexity, long age, double score) {
    this.text = text;
    this.fitness = fitness;
    this.complexity = complexity;
    this.age = age;
    this.score = score;
  }

  SolutionInfo withAge(long newAge) {
    return new SolutionInfo(text, fitness, complexity, newAge, score);
  }

  public String getText_() {
    return text;
  }

  public double getFitness_() {
    return fitness;
  }

  public double getComplexity_() {
    return complexity;
  }

  public long getAge_() {
    return age;
  }

  public double getScore_() {
    return score;
  }

  /** Nothing to release. */
  public void delete() {
  }
}
