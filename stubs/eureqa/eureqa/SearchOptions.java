/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The options of a search; a new one holds the server's defaults. */
public class SearchOptions implements Serializable {
  private static final long serialVersionUID = 1L;
  /** The building blocks that the server knows, whether or not it can compute them. */
  static final List<String> KNOWN_BLOCKS = Arrays.asList("1.23", "a", "a+b", "a-b", "a*b", "a/b", "sqrt(a)", "exp(a)",
      "log(a)", "sin(a)", "cos(a)", "tan(a)", "abs(a)", "a^b", "a^1.23", "delay_var(a, 1.23)", "delay(a*b, 1.23)",
      "sma(a*b, 123)", "integral(1/a*a)", "step(a)", "sign(a)", "logistic(a)", "hill2(a)", "gamma(a)", "gauss(a)",
      "min(a, b)", "max(a, b)", "mod(a, b)", "floor(a)", "ceil(a)", "less(a, b)", "equal(a, b)", "and(a, b)",
      "or(a, b)", "xor(a, b)", "not(a)", "asin(a)", "acos(a)", "atan(a)", "atan2(a, b)", "sinh(a)", "cosh(a)",
      "tanh(a)", "asinh(a)", "acosh(a)", "atanh(a)");
  final String relationship;
  int fitnessMetric;
  String implicitDerivativeDependencies = "";
  int maxDelaysPerVariable = 0;
  float maxHistoryFraction = 0.5f;
  int minImplicitVariablesUsed = 1;
  float normalizeFitnessBy = 1;
  float predictorCrossoverProbability = 0.5f;
  float predictorMutationProbability = 0.125f;
  int predictorPopulationSize = 8;
  float solutionCrossoverProbability = 0.5f;
  float solutionMutationProbability = 0.125f;
  int solutionPopulationSize = 64;
  int trainerPopulationSize = 16;
  List<String> buildingBlocks = new ArrayList<String>(Arrays.asList("1.23", "a", "a+b", "a-b", "a*b", "a/b", "sin(a)", "cos(a)"));

  public SearchOptions() {
    this("y = f(x)");
  }

  public SearchOptions(String relationship) {
    this.relationship = relationship;
  }

  /** The ranges of the numbers and the building blocks; the relationship is checked by the server. */
  public boolean isValid() {
    float[] probabilities = {maxHistoryFraction, predictorCrossoverProbability, predictorMutationProbability,
        solutionCrossoverProbability, solutionMutationProbability};
    for (float p : probabilities) {
      if (!(p >= 0 && p <= 1)) {
        return false;
      }
    }
    return predictorPopulationSize >= 5 && solutionPopulationSize >= 5 && trainerPopulationSize >= 1
        && maxDelaysPerVariable >= 0 && minImplicitVariablesUsed >= 0 && normalizeFitnessBy != 0
        && fitnessMetric >= 0 && KNOWN_BLOCKS.containsAll(buildingBlocks);
  }

  public void setFitness_metric_(int value) {
    fitnessMetric = value;
  }

  public String getImplicit_derivative_dependencies_() {
    return implicitDerivativeDependencies;
  }

  public void setImplicit_derivative_dependencies_(String value) {
    implicitDerivativeDependencies = value;
  }

  public int getMax_delays_per_variable_() {
    return maxDelaysPerVariable;
  }

  public void setMax_delays_per_variable_(int value) {
    maxDelaysPerVariable = value;
  }

  public float getMax_history_fraction_() {
    return maxHistoryFraction;
  }

  public void setMax_history_fraction_(float value) {
    maxHistoryFraction = value;
  }

  public int getMin_implicit_variables_used_() {
    return minImplicitVariablesUsed;
  }

  public void setMin_implicit_variables_used_(int value) {
    minImplicitVariablesUsed = value;
  }

  public float getNormalize_fitness_by_() {
    return normalizeFitnessBy;
  }

  public void setNormalize_fitness_by_(float value) {
    normalizeFitnessBy = value;
  }

  public float getPredictor_crossover_probability_() {
    return predictorCrossoverProbability;
  }

  public void setPredictor_crossover_probability_(float value) {
    predictorCrossoverProbability = value;
  }

  public float getPredictor_mutation_probability_() {
    return predictorMutationProbability;
  }

  public void setPredictor_mutation_probability_(float value) {
    predictorMutationProbability = value;
  }

  public int getPredictor_population_size_() {
    return predictorPopulationSize;
  }

  public void setPredictor_population_size_(int value) {
    predictorPopulationSize = value;
  }

  public float getSolution_crossover_probability_() {
    return solutionCrossoverProbability;
  }

  public void setSolution_crossover_probability_(float value) {
    solutionCrossoverProbability = value;
  }

  public float getSolution_mutation_probability_() {
    return solutionMutationProbability;
  }

  public void setSolution_mutation_probability_(float value) {
    solutionMutationProbability = value;
  }

  public int getSolution_population_size_() {
    return solutionPopulationSize;
  }

  public void setSolution_population_size_(int value) {
    solutionPopulationSize = value;
  }

  public int getTrainer_population_size_() {
    return trainerPopulationSize;
  }

  public void setTrainer_population_size_(int value) {
    trainerPopulationSize = value;
  }

  public void setBuilding_blocks_(VectorString blocks) {
    buildingBlocks = new ArrayList<String>(blocks.values);
  }

  /** Nothing to release. */
  public void delete() {
  }
}
