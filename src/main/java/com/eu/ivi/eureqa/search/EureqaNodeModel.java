/*
 * Runs a symbolic-regression search on a remote Eureqa server as a KNIME node with one input table
 * and one output table of found formulas. configure checks the options by filling a throwaway
 * SearchOptions, then compiles the user's stop expression against specForStopExpressions. execute
 * copies the selected columns into a native DataSet, connects, and sends the data, the options and
 * any previous solutions. It then starts the search and polls progress about once a second,
 * feeding each report into a SearchState that accumulates totals and the solution frontier. Each
 * round, SearchState yields a map of StopConditionVariables that the stop expression evaluates;
 * once it is true, a set number of extra rounds run before the search is ended. Every native
 * eureqa object is released with delete() in a finally block, and the solutions on the frontier
 * become the output rows.
 */
package com.eu.ivi.eureqa.search;

import eureqa.Connection;
import eureqa.DataSet;
import eureqa.MatrixFloat;
import eureqa.SearchOptions;
import eureqa.SearchProgress;
import eureqa.ServerInfo;
import eureqa.SolutionFrontier;
import eureqa.SolutionInfo;
import eureqa.VectorFloat;
import eureqa.VectorInt;
import eureqa.VectorString;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.Displayable;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
import org.knime.core.node.defaultnodesettings.SettingsModelDouble;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelEnum;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;
import org.knime.ext.sun.nodes.script.compile.CompilationFailedException;
import org.knime.ext.sun.nodes.script.expression.Expression;
import org.knime.ext.sun.nodes.script.expression.ExpressionInstance;
import org.knime.ext.sun.nodes.script.expression.IllegalPropertyException;
import org.knime.ext.sun.nodes.script.settings.JavaScriptingCustomizer;
import org.knime.ext.sun.nodes.script.settings.JavaScriptingSettings;

/**
 * This is the model implementation of Eureqa.
 * 
 */
public class EureqaNodeModel extends NodeModel {

  /**
   * Variables a stop expression can reference. Each constant becomes a column of
   * specForStopExpressions named after the constant, plus one column per synonym, all with the
   * given cell type. No constant here declares a synonym, so each adds exactly one column.
   * SearchState.variables must supply, for every constant, a value whose Java type fits the
   * declared cell type, e.g. Integer for IntCell and Long for LongCell.
   */
  enum StopConditionVariables implements Displayable {
    timeInSec("The time in seconds from execution (wall clock).", IntCell.TYPE),
    computingTimeInSec("The computiong time in seconds from execution (summing the computer cores used in that second).", LongCell.TYPE),
    generations("Total generations completed.", LongCell.TYPE), 
    generationPerSec("Generations speed."),
    evaluations("Total times any equation was evaluated.", LongCell.TYPE),  
    evaluationsPerSec("Evaluation speed."),
    totalPopulationSize("Total number of individuals in the current population.",IntCell.TYPE),
    fitness("The actual/last solution's fitness value."),
    score("The actual solution's score value."),
    complexity("The actual solution's complexity.",IntCell.TYPE),
    age("The actual solution's genotypic age.",LongCell.TYPE),
    deltaFitness("The delta of the fitness to the previous smallest fitness."),
    deltaScore("The delta of the score to the previous highest score."),
    deltaComplexity("The delta of the complexity to the highest complexity solution.",IntCell.TYPE),
    deltaAge("The delta of the age to the previous solution found.",LongCell.TYPE),
    solutionCount("The number of solutions on the frontier.",IntCell.TYPE),
    solutions("The text of the solutions concatenated.", StringCell.TYPE),
    timeSinceLastSolutionFoundInSec("Time since last solution is found (in seconds)",IntCell.TYPE),
    dominatedSolutionCount("Number of solutions found from the start of the search.",IntCell.TYPE);
    private final String displayText;
    private final String[] synonyms;
    private final DataType type;
    /**
     * Constants built without an explicit type default to DoubleCell.TYPE, so SearchState must
     * hand them Double values.
     */
    StopConditionVariables(String displayText, String... synonyms) {this(displayText, DoubleCell.TYPE, synonyms);} 
    /**
     * The varargs array is cloned here, but getSynonyms returns that internal clone itself, so
     * callers must not modify it.
     */
    StopConditionVariables(String displayText, DataType type, String... synonyms) {this.displayText=displayText; this.synonyms = synonyms.clone(); this.type=type;}
    @Override
    public String getDisplayText() {return displayText;}
    public String[] getSynonyms() {return synonyms;}
    public DataType getType() {return type;}
  }
  
  /**
   * Shared by all instances and by SearchState, which logs machines that stop reporting.
   */
  private static final NodeLogger logger = NodeLogger.getLogger(EureqaNodeModel.class);
    
  /** the settings key which is used to retrieve and 
      store the settings (from the dialog or from a settings file)    
     (package visibility to be usable from the dialog). */  
  static final String CFGKEY_SERVER_NAME = "server.name";

  /** Initial default value. */
  static final String DEFAULT_SERVER_NAME = "127.0.0.1";

  /**
   * Read back as an int bounded to 0..65535 by createServerPort.
   */
  static final String CFGKEY_SERVER_PORT = "server.port";

  /** Initial default value. */
  static final int DEFAULT_SERVER_PORT = 22112;
  

  /**
   * The chosen relationship text is passed straight to the SearchOptions constructor in execute;
   * configure uses a single space instead.
   */
  static final String CFGKEY_SEARCH_RELATIONSHIP = "search.relationship";

  /** Initial default value. */
  static final String DEFAULT_SEARCH_RELATIONSHIP = "y = f(x)";
  
  
  /** the settings key which is used to retrieve and 
      store the settings (from the dialog or from a settings file)    
     (package visibility to be usable from the dialog). */  
  static final String CFGKEY_BUILDING_BLOCKS = "building.blocks";
  
  /** Initial default value. */  
  static final String[] DEFAULT_BUILDING_BLOCKS = new String[]{
    "1.23","a","a+b","a-b","a*b","a/b","sin(a)","cos(a)"
  };

  /**
   * Possible building blocks from Eureqa
   */
  public static final String[] POSSIBLE_BUILDING_BLOCKS = new String[] {
    "1.23",
    "a",
    "a+b",
    "a-b",
    "a*b",
    "a/b",
    "sqrt(a)",
    "exp(a)",
    "log(a)",
    "sin(a)",
    "cos(a)",
    "tan(a)",
    "abs(a)",
    "a^b",
    "a^1.23",
    "delay_var(a, 1.23)",
    "delay(a*b, 1.23)",
    "sma(a*b, 123)",
    "integral(1/a*a)",
    "step(a)",
    "sign(a)",
    "logistic(a)",
    "hill2(a)",
    "gamma(a)",
    "gauss(a)",
    "min(a, b)",
    "max(a, b)",
    "mod(a, b)",
    "floor(a)",
    "ceil(a)",
    "less(a, b)",
    "equal(a, b)",
    "and(a, b)",
    "or(a, b)",
    "xor(a, b)",
    "not(a)",
    "asin(a)",
    "acos(a)",
    "atan(a)",
    "atan2(a, b)",
    "sinh(a)",
    "cosh(a)",
    "tanh(a)",
    "asinh(a)",
    "acosh(a)",
    "atanh(a)"
  };

  
  /**
   * Keys for three optional columns; a null column name (DEFAULT_NO_COLUMN) means no column, and
   * loadAdditinalInformation then skips that vector.
   */
  static final String CFGKEY_SERIES_ID_COLUMN = "series.id.column";
  static final String CFGKEY_TIME_COLUMN = "time.column";
  static final String CFGKEY_WEIGHT_COLUMN = "weight.column";
    

  /** the settings key which is used to retrieve and 
      store the settings (from the dialog or from a settings file)    
     (package visibility to be usable from the dialog). */
  static final String CFGKEY_SELECTED_DATA_COLUMNS = "selected.data.columns";
  
  static final String CFGKEY_SELECTED_SPECIAL_COLUMNS = "selected.special.columns";
  
  /**
   * The defaults of this key and of the advanced keys below are left blank here and filled in the
   * static initializer from a freshly built SearchOptions, so they follow the library's own
   * defaults.
   */
  static final String CFGKEY_IMPLICIT_DERIVATIVE_DEPENDENCIES
      = "implicit.derivative.dependencies";

  /** Initial default value. */
  static final String DEFAULT_IMPLICIT_DERIVATIVE_DEPENDENCIES;
  
  static final String CFGKEY_MAX_DELAYS_PER_VARIABLE = "max.delays.per.variable";

  /** Initial default value. */
  static final int DEFAULT_MAX_DELAYS_PER_VARIABLE;
  
  /**
   * Bounded to [0, 1] by createMaxHistoryFraction and narrowed to float when sent.
   */
  static final String CFGKEY_MAX_HISTORY_FRACTION = "max.history.fraction";

  /** Initial default value. */
  static final double DEFAULT_MAX_HISTORY_FRACTION;
  
  
  /**
   * The stored key text differs from the constant's name; saved settings are looked up by this
   * text, so changing it would stop older settings from loading.
   */
  static final String CFGKEY_MIN_IMPLICIT_VARIABLES_USED = "implicit.variables.used";

  /** Initial default value. */
  static final int DEFAULT_MIN_IMPLICIT_VARIABLES_USED;
  
  
  static final String CFGKEY_NORMALISE_FITNESS_BY = "normalise.fitness.by";

  /** Initial default value. */
  static final double DEFAULT_NORMALISE_FITNESS_BY;
  
  
  static final String CFGKEY_PREDICTOR_CROSSOVER_PROBABILITY = "predictor.crossover.probability";

  /** Initial default value. */
  static final double DEFAULT_PREDICTOR_CROSSOVER_PROBABILITY;
  
  
  static final String CFGKEY_PREDICTOR_MUTATION_PROBABILITY = "predictor.mutation.probability";

  /** Initial default value. */
  static final double DEFAULT_PREDICTOR_MUTATION_PROBABILITY;
  
  
  /**
   * The predictor and solution population sizes are bounded below by 5 in their factories, the
   * trainer size below by 1.
   */
  static final String CFGKEY_PREDICTOR_POPULATION_SIZE = "predictor.population.size";

  /** Initial default value. */
  static final int DEFAULT_PREDICTOR_POPULATION_SIZE;
    
  
  static final String CFGKEY_SOLUTION_CROSSOVER_PROBABILITY = "solution.crossover.probability";

  /** Initial default value. */
  static final double DEFAULT_SOLUTION_CROSSOVER_PROBABILITY;
  
  
  static final String CFGKEY_SOLUTION_MUTATION_PROBABILITY = "solution.mutation.probability";

  /** Initial default value. */
  static final double DEFAULT_SOLUTION_MUTATION_PROBABILITY;
    
  
  static final String CFGKEY_SOLUTION_POPULATION_SIZE = "solution.population.size";

  /** Initial default value. */
  static final int DEFAULT_SOLUTION_POPULATION_SIZE;
  
  
  static final String CFGKEY_TRAINER_POPULATION_SIZE = "trainer.population.size";

  /** Initial default value. */
  static int DEFAULT_TRAINER_POPULATION_SIZE;
  
  
  static final String CFGKEY_STOP_CONDITION_TIME_IN_SEC = "stop.condition.time.in.sec";

  /** Initial default value. */
  static final int DEFAULT_CONDITION_TIME_IN_SEC = 20;
  
  
  static final String CFGKEY_STOP_CONDITION_FITNESS = "stop.condition.fitness";

  /** Initial default value. */
  static final double DEFAULT_STOP_CONDITION_FITNESS = 0.1;
  
  
  /**
   * Sent verbatim with sendPreviousSolutions after the options; the empty default is sent as well.
   */
  static final String CFGKEY_PREVIOUS_SOLUTIONS = "previous.solutions";
  static final String DEFAULT_PREVIOUS_SOLUTIONS = "";
  
  
  /**
   * The metric is sent as its enum ordinal in setOptions, so reordering the FitnessMetrics
   * constants changes which metric the server is asked for.
   */
  static final String CFGKEY_FITNESS_METRIC = "fitness.metric";
  static final FitnessMetrics DEFAULT_FITNESS_METRIC = FitnessMetrics.AbsoluteError;
  
  /**
   * createStopExpression rewrites this default into " return $timeInSec$ >= 60;" before compiling
   * it.
   */
  static final String CFGKEY_STOP_CONDITION_EXPRESSION = "stop.condition.expression";
  static final String DEFAULT_STOP_CONDITION_EXPRESSION = "$timeInSec$ >= 60";
  /**
   * Extra polling rounds after the stop expression first becomes true. With 3, the following
   * rounds decrement the count 3→2, 2→1 and 1→0 while still processing progress, and the next
   * round breaks, so three more reports are collected. With 0, the loop breaks on the very next
   * round.
   */
  static final String CFGKEY_STOP_CONDITION_OVERTIME = "stop.condition.overtime";
  static final int DEFAULT_STOP_CONDITION_OVERTIME = 3;
  

  /**
   * Defaults to the loopback address, so a server on the same machine is used unless configured
   * otherwise.
   */
  private final SettingsModelString serverName = new SettingsModelString(CFGKEY_SERVER_NAME, DEFAULT_SERVER_NAME);

  private final SettingsModelInteger serverPort = createServerPort();

  /**
   * Static and package visible, so the same key, default and 0..65535 range can be rebuilt
   * elsewhere in the package; every copy must agree on key and bounds.
   */
  static SettingsModelIntegerBounded createServerPort() {
    return new SettingsModelIntegerBounded(CFGKEY_SERVER_PORT, DEFAULT_SERVER_PORT, 0, 65535);
  }
  
  private final SettingsModelString searchRelationship = new SettingsModelString(CFGKEY_SEARCH_RELATIONSHIP, DEFAULT_SEARCH_RELATIONSHIP);

  /** Use the no column in the selector of the series id. */
  static final String DEFAULT_NO_COLUMN = null;
  /**
   * When set, this column is read as integers into the DataSet's R vector.
   */
  private final SettingsModelColumnName seriesId = new SettingsModelColumnName(CFGKEY_SERIES_ID_COLUMN, DEFAULT_NO_COLUMN);
  
  /** Use the no column in the selector of the time axis. */
  private final SettingsModelColumnName time = new SettingsModelColumnName(CFGKEY_TIME_COLUMN, DEFAULT_NO_COLUMN);
  
  /** Use the no column in the selector of the weight column. */
  private final SettingsModelColumnName weight = new SettingsModelColumnName(CFGKEY_WEIGHT_COLUMN, DEFAULT_NO_COLUMN);
  
  /**
   * The include list fixes both which columns form the data matrix and their order; the same list
   * names the matrix columns and is passed to FormulaConverter for every output row.
   */
  private final SettingsModelFilterString selectedDataColums = new SettingsModelFilterString(CFGKEY_SELECTED_DATA_COLUMNS);
  
  /**
   * The default is a subset of POSSIBLE_BUILDING_BLOCKS; the chosen strings are pushed into the
   * options in array order and also feed the JavaHeader column and the Formula column properties.
   */
  private final SettingsModelStringArray buildingBlocks = new SettingsModelStringArray(CFGKEY_BUILDING_BLOCKS, DEFAULT_BUILDING_BLOCKS);

  private final SettingsModelString previousSolutions = new SettingsModelString(CFGKEY_PREVIOUS_SOLUTIONS, DEFAULT_PREVIOUS_SOLUTIONS);
  
  /**
   * Restricted to the values of FitnessMetrics.
   */
  private final SettingsModelEnum<FitnessMetrics> fitnessMetric = new SettingsModelEnum<FitnessMetrics>(CFGKEY_FITNESS_METRIC, DEFAULT_FITNESS_METRIC, FitnessMetrics.values());
  
  //Advanced settings

  private final SettingsModelString implicitDerivativeDependencies
      = new SettingsModelString(
          CFGKEY_IMPLICIT_DERIVATIVE_DEPENDENCIES,
          DEFAULT_IMPLICIT_DERIVATIVE_DEPENDENCIES);

  /**
   * The advanced models below are built from the static defaults. Instance fields are initialised
   * only after class initialisation has finished, so those defaults are already set here.
   */
  private final SettingsModelIntegerBounded maxDelaysPerVariable
      = createMaxDelaysPerVariable();

  static SettingsModelIntegerBounded createMaxDelaysPerVariable() {
    return new SettingsModelIntegerBounded(
        CFGKEY_MAX_DELAYS_PER_VARIABLE, 
        DEFAULT_MAX_DELAYS_PER_VARIABLE,
        0, Integer.MAX_VALUE);
  }
  
  private final SettingsModelDoubleBounded maxHistoryFraction
      = createMaxHistoryFraction();

  static SettingsModelDoubleBounded createMaxHistoryFraction() {
    return new SettingsModelDoubleBounded(
        CFGKEY_MAX_HISTORY_FRACTION,
        DEFAULT_MAX_HISTORY_FRACTION, 0, 1);
  }
  
  private final SettingsModelIntegerBounded minImplicitVariablesUsed
      = createMinImplicitVariablesUsed();

  static SettingsModelIntegerBounded createMinImplicitVariablesUsed() {
    return new SettingsModelIntegerBounded(
        CFGKEY_MIN_IMPLICIT_VARIABLES_USED,
        DEFAULT_MIN_IMPLICIT_VARIABLES_USED, 0, 
        Integer.MAX_VALUE);
  }
  
  /**
   * Unlike the neighbouring models this one has no bounds, so any double is accepted and then
   * narrowed to float.
   */
  private final SettingsModelDouble normaliseFitnessBy = new SettingsModelDouble(
      CFGKEY_NORMALISE_FITNESS_BY,
      DEFAULT_NORMALISE_FITNESS_BY);
  
  private final SettingsModelDoubleBounded predictorCrossoverProbability
      = createPredictorCrossover();

  static SettingsModelDoubleBounded createPredictorCrossover() {
    return new SettingsModelDoubleBounded(
        CFGKEY_PREDICTOR_CROSSOVER_PROBABILITY,
        DEFAULT_PREDICTOR_CROSSOVER_PROBABILITY, 
        0, 1);
  }
  
  private final SettingsModelDoubleBounded predictorMutationProbability
      = createPredictorMutation();

  static SettingsModelDoubleBounded createPredictorMutation() {
    return new SettingsModelDoubleBounded(
        CFGKEY_PREDICTOR_MUTATION_PROBABILITY,
        DEFAULT_PREDICTOR_MUTATION_PROBABILITY, 
        0, 1);
  }
  
  private final SettingsModelIntegerBounded predictorPopulationSize
      = createPredictorPopulation();

  static SettingsModelIntegerBounded createPredictorPopulation() {
    return new SettingsModelIntegerBounded(
        CFGKEY_PREDICTOR_POPULATION_SIZE,
        DEFAULT_PREDICTOR_POPULATION_SIZE,
        5, Integer.MAX_VALUE);
  }
  
  private final SettingsModelDoubleBounded solutionCrossoverProbability
      = createSolutionCrossover();

  static SettingsModelDoubleBounded createSolutionCrossover() {
    return new SettingsModelDoubleBounded(
        CFGKEY_SOLUTION_CROSSOVER_PROBABILITY,
        DEFAULT_SOLUTION_CROSSOVER_PROBABILITY, 
        0, 1);
  }
  
  private final SettingsModelDoubleBounded solutionMutationProbability
      = createSolutionMutation();

  static SettingsModelDoubleBounded createSolutionMutation() {
    return new SettingsModelDoubleBounded(
        CFGKEY_SOLUTION_MUTATION_PROBABILITY,
        DEFAULT_SOLUTION_MUTATION_PROBABILITY, 0, 1);
  }
  
  private final SettingsModelIntegerBounded solutionPopulationSize
      = createSolutionPopulation();

  static SettingsModelIntegerBounded createSolutionPopulation() {
    return new SettingsModelIntegerBounded(
        CFGKEY_SOLUTION_POPULATION_SIZE,
        DEFAULT_SOLUTION_POPULATION_SIZE,
        5, Integer.MAX_VALUE);
  }
  
  private final SettingsModelIntegerBounded trainerPopulationSize
      = createTrainerPopulation();

  static SettingsModelIntegerBounded createTrainerPopulation() {
    return new SettingsModelIntegerBounded(
        CFGKEY_TRAINER_POPULATION_SIZE,
        DEFAULT_TRAINER_POPULATION_SIZE,
        1, Integer.MAX_VALUE);
  }
  
  /**
   * Holds the Java snippet that createStopExpression completes and compiles; it may refer to the
   * StopConditionVariables as $name$ fields.
   */
  private final SettingsModelString stopCondition = 
      new SettingsModelString(CFGKEY_STOP_CONDITION_EXPRESSION, DEFAULT_STOP_CONDITION_EXPRESSION);
  
  /**
   * Bounded to at least 0, so the countdown in execute never starts negative.
   */
  private final SettingsModelInteger stopConditionOvertime = createStopOvertime();
  
  /**
   * Built once in the static block and used only as the table spec the stop expression is compiled
   * against, so each $name$ reference resolves to one of these columns.
   */
  static final DataTableSpec specForStopExpressions;
  
  static {
    // A static final field can only be assigned in a static initializer, so the library defaults
    // are read here. The native options object is deleted in the finally block even if one of the
    // getters throws.
    SearchOptions o = new SearchOptions();
    try {
      DEFAULT_IMPLICIT_DERIVATIVE_DEPENDENCIES =
          o.getImplicit_derivative_dependencies_();
  
      DEFAULT_MAX_DELAYS_PER_VARIABLE = o.getMax_delays_per_variable_();
  
      DEFAULT_MAX_HISTORY_FRACTION = o.getMax_history_fraction_();
  
      DEFAULT_MIN_IMPLICIT_VARIABLES_USED =
          o.getMin_implicit_variables_used_();
  
      DEFAULT_NORMALISE_FITNESS_BY = o.getNormalize_fitness_by_();
  
      DEFAULT_PREDICTOR_CROSSOVER_PROBABILITY =
          o.getPredictor_crossover_probability_();
  
      DEFAULT_PREDICTOR_MUTATION_PROBABILITY =
          o.getPredictor_mutation_probability_();
  
      DEFAULT_PREDICTOR_POPULATION_SIZE = o.getPredictor_population_size_();
  
      DEFAULT_SOLUTION_CROSSOVER_PROBABILITY =
          o.getSolution_crossover_probability_();
  
      DEFAULT_SOLUTION_MUTATION_PROBABILITY =
          o.getSolution_mutation_probability_();
  
      DEFAULT_SOLUTION_POPULATION_SIZE = o.getSolution_population_size_();
  
      DEFAULT_TRAINER_POPULATION_SIZE = o.getTrainer_population_size_();
    } finally {
      o.delete();
    }
    // Each variable contributes its own column, then one column per synonym, in enum order.
    List<DataColumnSpec> colSpecs = new ArrayList<DataColumnSpec>();
    for(StopConditionVariables v: StopConditionVariables.values()) {
      colSpecs.add(new DataColumnSpecCreator(v.name(), v.getType()).createSpec());
      for(String synonym: v.getSynonyms()) {
        colSpecs.add(new DataColumnSpecCreator(synonym, v.getType()).createSpec());
      }
    }
    specForStopExpressions = new DataTableSpec(colSpecs.toArray(new DataColumnSpec[colSpecs.size()]));
  }

  /**
   * Constructor for the node model.
   */
  protected EureqaNodeModel() {
    // One input port for the data table and one output port for the found formulas.
    super(1, 1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
      final ExecutionContext exec) throws Exception {
    logger.debug("Starting search for solutions!");
    final BufferedDataTable dataTable = inData[0];
    
    // collectData allocates a native DataSet; every path below ends in ds.delete(), either in the
    // catch or in the finally after sending.
    final DataSet ds = collectData(dataTable);
    // Attaches the optional series, time and weight vectors before validity is checked, so isValid
    // sees the complete data set.
    loadAdditinalInformation(dataTable, ds);
    final ExpressionInstance stopExpression;
    try {
      if(!ds.isValid()) {
        // The data set's own summary is put into the message so that the user can see what was
        // rejected.
        throw new IllegalArgumentException("Wrong data:\n"+ds.summary());
      }
      // The stop expression is compiled before any connection is made, so a bad expression fails
      // without touching the server; either failure releases the data set.
      stopExpression = createStopExpression();
    } catch (Exception e) {
      // The data set is released before rethrowing. Plain "throw e" compiles because execute
      // declares Exception.
      ds.delete();
      throw e;
    }
    
    // Released in the outermost finally with disconnect and then delete, whatever happens after
    // this point.
    Connection conn = new Connection();
    try {
      final Machine machine;
      try { //This is for deleting the data
        // connect and the send calls report failure by returning false; the text of the server's
        // last result becomes the exception message.
        if(!conn.connect(serverName.getStringValue(), serverPort.getIntValue())) {
          throw new IllegalStateException(conn.lastResult().message());
        }
        // The core count multiplies elapsed wall time into computingTimeInSec in
        // SearchState.newProgress.
        int cpuCores = reportServerInfo(exec, conn);
        // A Machine is identified by host and port only; cpuCount is carried along but takes no
        // part in equality.
        machine = new Machine(serverName.getStringValue(), 
                              serverPort.getIntValue(), 
                              cpuCores);
        if(!conn.sendDataSet(ds)) {
          throw new IllegalStateException(conn.lastResult().message());
        }
      } finally {
        // The local DataSet is deleted right after the send attempt, whether or not it succeeded.
        ds.delete();
      }
      
      
      SearchOptions options = new SearchOptions(searchRelationship.getStringValue());
      try { //Again for deleting
        // setOptions copies every advanced setting into the native options before they are sent;
        // the options object is deleted in the finally block right after.
        setOptions(options);
        if(!conn.sendOptions(options)) {
          throw new IllegalStateException(conn.lastResult().message());
        }
        if(!conn.sendPreviousSolutions(previousSolutions.getStringValue())) {
          throw new IllegalStateException(conn.lastResult().message());
        }
      } finally {
        options.delete();
      }
      
      // The search start time is taken here, before the search starts, so timeInSec also counts
      // connection setup and the head-start sleep.
      SearchState state =  new SearchState();
      
     // Created before the polling loop and closed in the finally block below, so the output
     // container is closed on cancellation or error too.
     BufferedDataContainer container = exec.createDataContainer(createResultSpec(), false);
     try { //In order to be safe
      // Registered before the first report so that SearchState.clean(now) has a machine to track
      // from the start.
      state.registerMachine(machine);
      boolean shouldStop = false;
      int countDown = stopConditionOvertime.getIntValue();
      conn.startSearch();
      Thread.sleep(1000);//Just give eureqa some head start
      // The head start is no delay in processing, so the first round is measured from its end.
      state.lastReport = new Date().getTime();
      try {//to stop search in all cases
        final SearchProgress progress = new SearchProgress();
        try {//Avoid memory leaks
          // The loop runs while the server keeps answering progress queries; it also ends through
          // the overtime break or a cancellation exception.
          while(conn.queryProgress(progress)) {
            // Once shouldStop is set it is never cleared, so the remaining overtime rounds always
            // run even if the expression turns false again.
            if(shouldStop) {
              if(countDown<=0) {
                break;
              } else {
                countDown--;
              }
            }
            // Must come before variables() so the round's totals, rates and any new solution are
            // part of the values the stop expression sees.
            state.newProgress(progress,machine);
            // Throws CanceledExecutionException when the user cancels; the finally blocks then end
            // the search, release the progress object and close the container.
            exec.checkCanceled();
            exec.setMessage(progress.summary());
            Thread.sleep(1000);
            
            // variables() returns a snapshot and then resets the per-round sums and moves the
            // current values into the last* fields, so each call yields deltas relative to the
            // previous call.
            Map<StopConditionVariables, Object> variables = state.variables();
            stopExpression.set(createValueMap(variables));
            // The expression was compiled with a Boolean return type, so the result can be cast
            // directly.
            if((Boolean) stopExpression.evaluate()) {
              shouldStop = true;
            }
          }
        } finally {
          progress.delete();
        }
      } finally {
        // Runs even after an exception; failing to end the search only sets a warning, so results
        // already collected are still returned.
        if(!conn.endSearch()) {
          setWarningMessage(
              "Cannot stop search on Eureqa server: "+
              conn.remoteAddress()+":"+
              conn.remotePort()+"\n"+
              conn.lastResult().getMessage_()
          );
        }
      }
  
      // Row keys are the frontier indices "0", "1", …, in the frontier's own order.
      for(int i = 0;i<state.bestSolutions.size();i++) {
        final SolutionInfo solutionInfo = state.bestSolutions.get(i);
        // The header depends only on the building blocks, so every row receives the same text.
        String headerText = com.eu.ivi.eureqa.apply.FormulaConverter.createJavaHeaderText(buildingBlocks.getStringArrayValue());
        // The cell order and types here must match createResultSpec: Formula, Score, Complexity,
        // Fitness, Age, JavaFormula and JavaHeader.
        container.addRowToTable(
            new DefaultRow(
                ""+i,
                new DataCell[] {
                  new StringCell(solutionInfo.getText_()),
                  new DoubleCell(solutionInfo.getScore_()),
                  new DoubleCell(solutionInfo.getComplexity_()),
                  new DoubleCell(solutionInfo.getFitness_()),
                  new LongCell(solutionInfo.getAge_()),
                  new StringCell(
                    FormulaConverter.toJavaFormula(
                      solutionInfo.getText_(), 
                      selectedDataColums.getIncludeList())),
                  new StringCell(headerText)
                }));
      }
      } finally {
        // The container must be closed before getTable is called below. The native frontier is
        // released here because its rows have already been copied into cells.
        container.close();
        state.bestSolutions.delete();
      }
      return new BufferedDataTable[] { container.getTable() };
    } finally {
      conn.disconnect();
      conn.delete();
    }
  }

  /**
   * Maps each variable name (as a column) and its synonyms (as variables) to the current value.
   */
  private Map<Expression.InputField, Object> createValueMap(Map<StopConditionVariables, Object> variables) {
    // Capacity is twice the entry count because each variable may add one column entry plus
    // synonym entries.
    Map<Expression.InputField, Object> ret = new HashMap<Expression.InputField, Object>(variables.size()*2);
    for(Map.Entry<StopConditionVariables, Object> entry: variables.entrySet()) {
      ret.put(new Expression.InputField(entry.getKey().name(), Expression.FieldType.Column), entry.getValue());
      for(String s: entry.getKey().getSynonyms()) {
        ret.put(new Expression.InputField(s, Expression.FieldType.Variable), entry.getValue());
      }
    }
    return ret;
  }



  /**
   * Completes the user's snippet into a method body that returns a Boolean, compiles it against
   * specForStopExpressions and returns a runnable instance. Both configure and execute call it, so
   * a snippet that fails here fails at configure time as well.
   */
  private ExpressionInstance createStopExpression()
      throws CompilationFailedException, InvalidSettingsException,
      InstantiationException {
    JavaScriptingCustomizer customizer = new JavaScriptingCustomizer();
    JavaScriptingSettings settings = new JavaScriptingSettings(customizer);
    // A single Boolean is produced; the column name only labels the compiled expression.
    settings.setArrayReturn(false);
    settings.setColName("stop condition");
    String expr = stopCondition.getStringValue();
    // A trailing semicolon is ensured so that the search for the last statement below always finds
    // at least one ';'.
    if(!expr.trim().endsWith(";")) {
      expr += ";";
    }
    // Any occurrence of the text "return", even inside another word, skips this step, so such
    // snippets must return the result themselves.
    if(!expr.contains("return")) {
      //Find before last semicolon
      int prevSemicolon = expr.substring(0, expr.lastIndexOf(';')).lastIndexOf(';')+1;
      expr = expr.substring(0, prevSemicolon)+" return "+expr.substring(prevSemicolon);
    }
    settings.setExpression(expr);
    // Matches the (Boolean) cast applied to evaluate() in execute.
    settings.setReturnType(Boolean.class.getName());
    // References to names that are not columns of specForStopExpressions fail here with
    // CompilationFailedException, which configure turns into an InvalidSettingsException.
    Expression expression = Expression.compile(settings, specForStopExpressions);
    return expression.getInstance();
  }



  /**
   * Copies every advanced setting from the settings models into the given options. Shared by
   * configure, which only validates the result, and by execute, which sends it. Double settings
   * are narrowed to float for the native setters.
   */
  private void setOptions(SearchOptions options) {
    options.setFitness_metric_(fitnessMetric.getEnumValue().ordinal());
    options.setImplicit_derivative_dependencies_(implicitDerivativeDependencies.getStringValue());
    options.setMax_delays_per_variable_(maxDelaysPerVariable.getIntValue());
    options.setMax_history_fraction_((float)maxHistoryFraction.getDoubleValue());
    options.setMin_implicit_variables_used_(minImplicitVariablesUsed.getIntValue());
    options.setNormalize_fitness_by_((float)normaliseFitnessBy.getDoubleValue());
    options.setPredictor_crossover_probability_((float)predictorCrossoverProbability.getDoubleValue());
    options.setPredictor_mutation_probability_((float)predictorMutationProbability.getDoubleValue());
    options.setPredictor_population_size_(predictorPopulationSize.getIntValue());
    options.setSolution_crossover_probability_((float)solutionCrossoverProbability.getDoubleValue());
    options.setSolution_mutation_probability_((float)solutionMutationProbability.getDoubleValue());
    options.setSolution_population_size_(solutionPopulationSize.getIntValue());
    options.setTrainer_population_size_(trainerPopulationSize.getIntValue());
    
    // A native temporary holding the building blocks in array order, released in the finally block
    // even if pushBack or the setter throws.
    VectorString blocks = new VectorString();
    try {
      for(String block: buildingBlocks.getStringArrayValue()) {
        blocks.pushBack(block);
      }
      options.setBuilding_blocks_(blocks);
    } finally {
      blocks.delete();
    }
  }



  /**
   * Each optional column is loaded only when a column name is set; a null name means "no column".
   * Each native vector is deleted right after it is handed to the data set.
   */
  private void loadAdditinalInformation(final BufferedDataTable dataTable,
      final DataSet ds) {
    if(seriesId.getColumnName()!=null) {
      VectorInt r = loadIntVector(dataTable, seriesId.getColumnName());
      try {
        ds.setR_(r);
      } finally {
        r.delete();
      }
    }
    if(time.getColumnName()!=null) {
      VectorFloat t = loadFloatVector(dataTable, time.getColumnName());
      try {
        ds.setT_(t);
      } finally {
        t.delete();
      }
    }
    if(weight.getColumnName()!=null) {
      VectorFloat w = loadFloatVector(dataTable, weight.getColumnName());
      try {
        ds.setW_(w);
      } finally {
        w.delete();
      }
    }
  }



  /**
   * Reads one int per row, in table iteration order, so the vector lines up with the matrix rows
   * from loadMatrix. The column must exist and every cell must implement IntValue, or the lookup
   * or the cast throws.
   */
  private VectorInt loadIntVector(DataTable dataTable,
      String columnName) {
    VectorInt ret = new VectorInt();
    int colIndex = dataTable.getDataTableSpec().findColumnIndex(columnName);
    for(DataRow row: dataTable) {
      ret.pushBack(((IntValue) row.getCell(colIndex)).getIntValue());
    }
    return ret;
  }

  /**
   * Same row order as loadIntVector; each double is narrowed to float, so precision beyond float
   * is lost.
   */
  private VectorFloat loadFloatVector(DataTable dataTable, String columnName) {
    VectorFloat ret = new VectorFloat();
    int colIndex = dataTable.getDataTableSpec().findColumnIndex(columnName);
    for(DataRow row: dataTable) {
      ret.pushBack((float)((DoubleValue) row.getCell(colIndex)).getDoubleValue());
    }
    return ret;
  }

  /**
   * Builds the data set from the selected columns: the matrix X holds the values and X symbols
   * holds the column names in the same include-list order, so matrix column i is named by symbol
   * i.
   */
  private DataSet collectData(BufferedDataTable dataTable) {
    DataSet ds = new DataSet();
    List<String> dataColumns = selectedDataColums.getIncludeList();
    MatrixFloat m = loadMatrix(dataTable, dataColumns);
    try {
      ds.setX_(m);
    } finally {
      m.delete();
    }
    
    VectorString dataColumnNames = new VectorString();
    try {
      for(String colName: dataColumns) {
        dataColumnNames.pushBack(colName);
      }
      ds.setX_symbols_(dataColumnNames);
    }
    finally {
      dataColumnNames.delete();
    }
    
    return ds;
  }

  /**
   * Allocates a rows × selected-columns matrix and fills it cell by cell. Column positions are
   * looked up once. For example, with an include list [a, c] and table columns [a, b, c], the
   * indices become {0, 2}, so each row's cell 2 goes to matrix column 1. Both loops run backwards;
   * since each cell gets an explicit index, the order does not matter. Every selected cell must
   * implement DoubleValue.
   */
  private MatrixFloat loadMatrix(BufferedDataTable dataTable,
      List<String> dataColumns) {
    MatrixFloat data = new MatrixFloat(dataTable.getRowCount(), dataColumns.size());
    int[] dataColIndices = new int[dataColumns.size()];
    DataTableSpec dataTableSpec = dataTable.getDataTableSpec();
    for(int i = dataColumns.size();i-->0;) {
      dataColIndices[i]=dataTableSpec.findColumnIndex(dataColumns.get(i));
    }
    int rowIndex = 0;
    for(DataRow row: dataTable) {
      for(int colIndex=dataColIndices.length; colIndex-->0;) {
        data.insertElement(rowIndex, colIndex, (float)((DoubleValue)row.getCell(dataColIndices[colIndex])).getDoubleValue());
      }
      rowIndex++;
    }
    
    return data;
  }

  /**
   * Shows the server information and returns its number of CPU cores (1 if unknown).
   */
  private int reportServerInfo(final ExecutionContext exec, Connection conn) {
    ServerInfo info = new ServerInfo();
    try {
      if(!conn.queryServerInfo(info)) {
       return 1;
      }
      exec.setMessage(info.summary());
      return info.getCpu_cores_();
    } finally {
      info.delete();
    }
  }

  /**
   * Aggregates progress across registered servers into the values the stop expression sees.
   * Cumulative counters are kept per machine so that only the increase since that machine's
   * previous report is added to the totals. The last* fields hold the values as of the previous
   * variables() call and the new* fields the current ones; their difference yields the delta
   * variables.
   */
  private static final class SearchState {
    long searchStartTime = new Date().getTime();
    long computingTimeInSec = 0;
    long generations = 0;
    double generationsPerSec = Double.NaN;
    long evaluations = 0;
    double evaluationsPerSec = Double.NaN;
    int totalPopulationSize = 0;
    double lastFitness = Double.NaN;
    double lastScore = Double.NaN;
    int lastComplexity = 0;
    long lastAge = 0;
    /**
     * Updated only when the frontier accepts a new solution; it starts at the search start, so
     * timeSinceLastSolutionFoundInSec counts from then until the first solution.
     */
    private long solutionLastFound = searchStartTime;
    int totalSolutionCount = 0;

    /**
     * Field initialisers run in declaration order, so these copies start out equal to the last*
     * values above: NaN for fitness and score, 0 for complexity and age.
     */
    double newFitness = lastFitness;
    double newScore = lastScore;
    int newComplexity = lastComplexity;
    long newAge = lastAge;
    
    /**
     * Overwritten by clean() on every variables() call and once by execute after the head start;
     * variables() asserts that less than two seconds have passed since then.
     */
    long lastReport = searchStartTime;

    /**
     * A native frontier that lives as long as this state object; execute deletes it after writing
     * the rows.
     */
    final SolutionFrontier bestSolutions;

    
    {
      bestSolutions = new SolutionFrontier();
    }

    /**
     * Remembers, for one server, the cumulative counters it reported last and the time of that
     * report; the counters are subtracted from the next report, and the time both drives
     * computingTimeInSec and marks the server as stale after three seconds of silence.
     */
    private static final class MachineState {
      long generations = 0;
      long evaluations = 0;
      double lastFitness = Double.NaN;
      double lastScore = Double.NaN;
      int lastComplexity = 0;
      int totalSolutionCount = 0;
      long lastReport = new Date().getTime();
    }
    
    /**
     * Keyed by host and port through Machine.equals, so reports from the same server always reach
     * the same MachineState.
     */
    private Map<Machine, MachineState> machines = new HashMap<Machine, MachineState>();

    void registerMachine(Machine machine) {
      this.machines.put(machine, new MachineState());
    }
    
    /**
     * Merges one progress report from a server. Cumulative counts are turned into increments: if
     * the machine last reported 1000 evaluations and now reports 1500, 500 are added. Computing
     * time is cores × elapsed milliseconds / 1000 with integer division, so 4 cores over 1500 ms
     * add 6 seconds.
     */
    synchronized void newProgress(final SearchProgress progress, Machine machine) {
      final long now = new Date().getTime();
      // A machine removed by clean(now) for being silent is registered again here with fresh
      // counters.
      if(!machines.containsKey(machine)) {
        registerMachine(machine);
      }
      MachineState machineState = machines.get(machine);
      evaluations += progress.getEvaluations_()-machineState.evaluations;
      machineState.evaluations = (long) progress.getEvaluations_();
      generations += progress.getGenerations_()-machineState.generations;
      machineState.generations = (long) progress.getGenerations_();
      computingTimeInSec += machine.cpuCount*(now-machineState.lastReport)/1000;
      // Rates and population size are summed over all reports within one round and reset to zero
      // by clean().
      evaluationsPerSec += progress.getEvaluations_per_sec_();
      generationsPerSec += progress.getGenerations_per_sec_();
      totalPopulationSize += progress.getTotal_population_size_();
      machineState.lastReport = now;
      SolutionInfo solution = progress.getSolution_();
      try {
      // Only a solution the frontier accepts counts as new; it triggers a beep and updates the
      // found time, the count and the best values (lowest fitness, highest score and highest
      // complexity). NaN marks "no solution yet", so the first accepted solution's values are
      // taken as they are.
      if(bestSolutions.add(solution)) {
        Toolkit.getDefaultToolkit().beep();
        solutionLastFound = now;
        totalSolutionCount ++;
        newAge = solution.getAge_();
        machineState.lastComplexity = Math.max(machineState.lastComplexity, (int) solution.getComplexity_());
        newComplexity = Math.max(lastComplexity, (int) solution.getComplexity_());
        machineState.lastFitness = Double.isNaN(machineState.lastFitness)?solution.getFitness_():Math.min(machineState.lastFitness, solution.getFitness_());
        newFitness = Double.isNaN(newFitness)?solution.getFitness_():Math.min(newFitness,solution.getFitness_());
        machineState.lastScore = Double.isNaN(machineState.lastScore)?solution.getScore_():Math.max(machineState.lastScore, solution.getScore_());
        newScore = Double.isNaN(newScore)?solution.getScore_():Math.max(newScore,solution.getScore_());
        machineState.totalSolutionCount++;
      }
      } finally {
        // The solution object returned by getSolution_ is released whether or not the frontier
        // accepted it.
        solution.delete();
      }
    }

    /**
     * Snapshots every StopConditionVariables constant, first dropping servers silent for over
     * three seconds and afterwards rolling the current values into the last* fields with clean().
     * Deltas therefore cover one round: if the last call saw fitness 0.5 and a new solution brings
     * it to 0.3, deltaFitness is -0.2. With no new solution the deltas are 0, or NaN while no
     * solution has been found.
     */
    synchronized Map<StopConditionVariables, Object> variables() {
      final long now = new Date().getTime();
      // Checked only when assertions are enabled; otherwise a slow round goes unnoticed here.
      assert now- lastReport < 2000: "Too much delay processing the input from servers.";
      clean(now);
      Map<StopConditionVariables, Object> ret = new EnumMap<StopConditionVariables, Object>(StopConditionVariables.class);
      ret.put(StopConditionVariables.age, newAge);
      ret.put(StopConditionVariables.complexity, newComplexity);
      ret.put(StopConditionVariables.computingTimeInSec, computingTimeInSec);
      ret.put(StopConditionVariables.deltaAge, newAge-lastAge);
      ret.put(StopConditionVariables.deltaComplexity, newComplexity-lastComplexity);
      ret.put(StopConditionVariables.deltaFitness, newFitness-lastFitness);
      ret.put(StopConditionVariables.deltaScore, newScore-lastScore);
      ret.put(StopConditionVariables.dominatedSolutionCount, totalSolutionCount);
      ret.put(StopConditionVariables.evaluations, evaluations);
      ret.put(StopConditionVariables.evaluationsPerSec, evaluationsPerSec);
      ret.put(StopConditionVariables.fitness, newFitness);
      ret.put(StopConditionVariables.generationPerSec, generationsPerSec);
      ret.put(StopConditionVariables.generations, generations);
      ret.put(StopConditionVariables.score, newScore);
      ret.put(StopConditionVariables.solutionCount, bestSolutions.size());
      ret.put(StopConditionVariables.solutions, text(bestSolutions));
      // Whole seconds since this state was created, truncated by the int division.
      ret.put(StopConditionVariables.timeInSec, (int)((now-searchStartTime)/1000));
      ret.put(StopConditionVariables.timeSinceLastSolutionFoundInSec, (int)((now-solutionLastFound)/1000));
      ret.put(StopConditionVariables.totalPopulationSize, totalPopulationSize);
      clean();
      return ret;
    }
    
    /**
     * Joins the texts of all frontier solutions with '|', e.g. "a|b".
     */
    private static String text(SolutionFrontier solutions) {
      StringBuilder sb = new StringBuilder();
      for(int i = 0;i<solutions.size();i++) {
        sb.append(solutions.get(i).getText_()).append('|');
      }
      // Drops the trailing separator; an empty frontier gives an empty string.
      if(sb.length()>0) {
        sb.setLength(sb.length()-1);
      }
      return sb.toString();
    }

    /**
     * Starts a new round: resets the per-round sums and makes the current values the baseline for
     * the next call's deltas.
     */
    private void clean() {
      lastReport = new Date().getTime();
      generationsPerSec = 0;
      evaluationsPerSec = 0;
      totalPopulationSize = 0;

      lastAge = newAge;
      lastComplexity = newComplexity;
      lastFitness = newFitness;
      lastScore = newScore;
    }

    /**
     * Removes machines whose last report is more than 3000 ms old. They are collected first and
     * removed afterwards, since removing while iterating the entry set would throw
     * ConcurrentModificationException.
     */
    private void clean(final long now) {
      List<Machine> toRemove = new LinkedList<Machine>();
      for(Map.Entry<Machine, MachineState> entry: machines.entrySet()) {
        if(now-entry.getValue().lastReport>3000) {
          toRemove.add(entry.getKey());
          logger.debug(entry.getKey()+" has not responded since 3 seconds.");
        }
      }
      for(Machine m: toRemove) {
        machines.remove(m);
      }
      if(machines.size()==0) {
        logger.warn("No more machines are tracked. Inconsistent state!");
      }
    }
  }
  
  /**
   * Identifies one server. Equality and hash use host and port only, so instances differing only
   * in cpuCount count as the same machine.
   */
  private static final class Machine {
    private Machine(String host, int port, int cpuCount) {
      this.host = host;
      this.port = port;
      this.cpuCount = cpuCount;
    }
    @Override
    public int hashCode() {
      // Built from the same two fields that equals compares, as HashMap keys require.
      final int prime = 31;
      int result = 1;
      result = prime * result + (host == null ? 0 : host.hashCode());
      result = prime * result + port;
      return result;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      Machine other = (Machine) obj;
      if (host == null) {
        if (other.host != null) {
          return false;
        }
      } else if (!host.equals(other.host)) {
        return false;
      }
      if (port != other.port) {
        return false;
      }
      return true;
    }
    private String host;
    private int port;
    /**
     * The initialiser runs before the constructor body, so the constructor's argument always
     * replaces this 1.
     */
    int cpuCount=1;
    @Override
    public String toString() {
      return new StringBuilder("Machine [host=").append(host)
          .append(", port=").append(port).append(", cpuCount=")
          .append(cpuCount).append("]").toString();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void reset() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
      throws InvalidSettingsException {
    
    // Fills a throwaway options object with a single-space relationship, so the settings are
    // checked without a server or data.
    SearchOptions options = new SearchOptions(" ");
    try {
      setOptions(options);
      if(!options.isValid()) {
        throw new InvalidSettingsException("Wrong options!");
      }
    } finally {
      options.delete();
    }
    
    try {
      // Compiling rejects snippets that do not compile. Binding the values of a fresh SearchState
      // then raises IllegalPropertyException when the snippet uses a field that is not supported.
      ExpressionInstance expression = createStopExpression();
      // test with empty values
      
      SearchState dummyState = new SearchState();
      // The state is brand new, so the two-second assertion in variables() holds here.
      expression.set(createValueMap(dummyState.variables()));
      
    } catch(CompilationFailedException e) {
      throw new InvalidSettingsException("Problem with stop expression: "+e.getMessage(), e);
    } catch(InstantiationException e) {
      throw new InvalidSettingsException("Problem with stop expression: "+e.getMessage(), e);
    } catch(IllegalPropertyException e) {
      throw new InvalidSettingsException("You are using a not supported measure: "+e.getMessage(),e);
    }
    return new DataTableSpec[] { createResultSpec() };  
  }



  /**
   * Seven output columns whose order and types must match the cells built in execute. The Formula
   * column also carries the search relationship, building blocks, data columns and time column as
   * properties under the public keys below.
   */
  private DataTableSpec createResultSpec() {
    DataColumnSpec[] columnSpecs = DataTableSpec.createColumnSpecs(
        new String[]{"Formula", "Score", "Complexity", "Fitness", "Age", "JavaFormula", "JavaHeader"}, 
          new DataType[] {StringCell.TYPE, DoubleCell.TYPE, DoubleCell.TYPE, DoubleCell.TYPE, LongCell.TYPE, StringCell.TYPE, StringCell.TYPE});
    DataColumnSpecCreator formulaSpecCreator = new DataColumnSpecCreator(columnSpecs[0]);
    Map<String, String> props = new HashMap<String, String>();
    
    props.put(SEARCH_RELATIONSHIP, searchRelationship.getStringValue());

    props.put(SEARCH_BUILDING_BLOCKS, arrayToString(buildingBlocks.getStringArrayValue()));
    props.put(COLUMNS_USED, listToString(selectedDataColums.getIncludeList()));
    props.put(TIME_COLUMN, time.getColumnName()==null?"<none>":time.getColumnName());
    formulaSpecCreator.setProperties(new DataColumnProperties(props));
    columnSpecs[0] = formulaSpecCreator.createSpec();
    return new DataTableSpec("EstimatedModels", columnSpecs);
  }

  /**
   * Public property keys under which createResultSpec stores search details on the Formula column.
   */
  public static final String SEARCH_RELATIONSHIP = "search relationship";
  public static final String SEARCH_BUILDING_BLOCKS = "search building blocks";
  public static final String TIME_COLUMN = "time column";
  public static final String COLUMNS_USED = "columns";

  public static String arrayToString(Object[] array) {
    return listToString(Arrays.asList(array));
  }

  /**
   * Strips the brackets from List.toString: [a, b] becomes "a, b", and an empty list gives an
   * empty string.
   */
  public static String listToString(List<?> l) {
    String ret = l.toString();
    return ret.substring(1, ret.length()-1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    // Every settings model appears once here, in loadValidatedSettingsFrom and in
    // validateSettings; a model missing from one of the three is not persisted, not restored or
    // not checked.
    serverName.saveSettingsTo(settings);
    serverPort.saveSettingsTo(settings);
    selectedDataColums.saveSettingsTo(settings);
    searchRelationship.saveSettingsTo(settings);
    buildingBlocks.saveSettingsTo(settings);
    previousSolutions.saveSettingsTo(settings);
    fitnessMetric.saveSettingsTo(settings);
    seriesId.saveSettingsTo(settings);
    time.saveSettingsTo(settings);
    weight.saveSettingsTo(settings);
    implicitDerivativeDependencies.saveSettingsTo(settings);
    maxDelaysPerVariable.saveSettingsTo(settings);
    maxHistoryFraction.saveSettingsTo(settings);
    minImplicitVariablesUsed.saveSettingsTo(settings);
    normaliseFitnessBy.saveSettingsTo(settings);
    predictorCrossoverProbability.saveSettingsTo(settings);
    predictorMutationProbability.saveSettingsTo(settings);
    predictorPopulationSize.saveSettingsTo(settings);
    solutionCrossoverProbability.saveSettingsTo(settings);
    solutionMutationProbability.saveSettingsTo(settings);
    solutionPopulationSize.saveSettingsTo(settings);
    trainerPopulationSize.saveSettingsTo(settings);
    stopCondition.saveSettingsTo(settings);
    stopConditionOvertime.saveSettingsTo(settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
      throws InvalidSettingsException {
    // Called only after validateSettings has accepted the same settings, so each model loads a
    // value it has already checked.
    serverName.loadSettingsFrom(settings);
    serverPort.loadSettingsFrom(settings);
    selectedDataColums.loadSettingsFrom(settings);
    searchRelationship.loadSettingsFrom(settings);
    buildingBlocks.loadSettingsFrom(settings);
    previousSolutions.loadSettingsFrom(settings);
    fitnessMetric.loadSettingsFrom(settings);
    seriesId.loadSettingsFrom(settings);
    time.loadSettingsFrom(settings);
    weight.loadSettingsFrom(settings);
    implicitDerivativeDependencies.loadSettingsFrom(settings);
    maxDelaysPerVariable.loadSettingsFrom(settings);
    maxHistoryFraction.loadSettingsFrom(settings);
    minImplicitVariablesUsed.loadSettingsFrom(settings);
    normaliseFitnessBy.loadSettingsFrom(settings);
    predictorCrossoverProbability.loadSettingsFrom(settings);
    predictorMutationProbability.loadSettingsFrom(settings);
    predictorPopulationSize.loadSettingsFrom(settings);
    solutionCrossoverProbability.loadSettingsFrom(settings);
    solutionMutationProbability.loadSettingsFrom(settings);
    solutionPopulationSize.loadSettingsFrom(settings);
    trainerPopulationSize.loadSettingsFrom(settings);
    stopCondition.loadSettingsFrom(settings);
    stopConditionOvertime.loadSettingsFrom(settings);
  }

  /**
   * Checks each stored value against its model, including the numeric bounds, without changing the
   * current settings.
   */
  @Override
  protected void validateSettings(final NodeSettingsRO settings)
      throws InvalidSettingsException {
    serverName.validateSettings(settings);
    serverPort.validateSettings(settings);
    selectedDataColums.validateSettings(settings);
    searchRelationship.validateSettings(settings);
    buildingBlocks.validateSettings(settings);
    previousSolutions.validateSettings(settings);
    fitnessMetric.validateSettings(settings);
    seriesId.validateSettings(settings);
    time.validateSettings(settings);
    weight.validateSettings(settings);
    implicitDerivativeDependencies.validateSettings(settings);
    maxDelaysPerVariable.validateSettings(settings);
    maxHistoryFraction.validateSettings(settings);
    minImplicitVariablesUsed.validateSettings(settings);
    normaliseFitnessBy.validateSettings(settings);
    predictorCrossoverProbability.validateSettings(settings);
    predictorMutationProbability.validateSettings(settings);
    predictorPopulationSize.validateSettings(settings);
    solutionCrossoverProbability.validateSettings(settings);
    solutionMutationProbability.validateSettings(settings);
    solutionPopulationSize.validateSettings(settings);
    trainerPopulationSize.validateSettings(settings);
    stopCondition.validateSettings(settings);
    stopConditionOvertime.validateSettings(settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadInternals(final File internDir,
      final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveInternals(final File internDir,
      final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
  }

  /**
   * Static, like the other factories, so the same key, default and lower bound of 0 can be rebuilt
   * elsewhere; the field initializer above can call it even though it is declared at the end of
   * the class.
   */
  static SettingsModelIntegerBounded createStopOvertime() {
    return new SettingsModelIntegerBounded(CFGKEY_STOP_CONDITION_OVERTIME, DEFAULT_STOP_CONDITION_OVERTIME, 0, Integer.MAX_VALUE);
  }
}
