/*
 * Builds the settings dialog for the symbolic regression node from standard KNIME dialog
 * components, spread over four tabs: Data, Stop, Connection and Advanced. Each component wraps a
 * settings model keyed by a constant of EureqaNodeModel, created here with a default from that
 * class or obtained from one of its create methods, so keys and defaults live in the model class.
 * The pane adds each component to the current tab, group and placement in call order, so the
 * sequence of createNewTab, createNewGroup, setHorizontalPlacement and addDialogComponent calls is
 * the layout.
 */
package com.eu.ivi.eureqa.search;

import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnFilter;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentMultiLineString;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentNumberEdit;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringListSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
import org.knime.core.node.defaultnodesettings.SettingsModelDouble;
import org.knime.core.node.defaultnodesettings.SettingsModelEnum;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * <code>NodeDialog</code> for the "EureqaNode" Node.
 * Symbolic Regression
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class EureqaNodeDialog extends DefaultNodeSettingsPane {
    
    @SuppressWarnings("unchecked")
	protected EureqaNodeDialog() {
        // The parent constructor sets up the default tab that is renamed to Data just below.
        super();
        
        // Default Tab title.
        setDefaultTabTitle("Data");
        
        // GUI dialog components
        
        // Used data columns
        DialogComponentColumnFilter dataColumns = new DialogComponentColumnFilter(new SettingsModelFilterString(EureqaNodeModel.CFGKEY_SELECTED_DATA_COLUMNS), 0, true, DoubleValue.class);
        // Only columns of input port 0 that are compatible with DoubleValue are offered; the
        // include list holds the columns the search uses and the exclude list holds the rest.
        dataColumns.setIncludeTitle("Used columns");
        dataColumns.setExcludeTitle("Unused columns");
        addDialogComponent(dataColumns);
        
        // Search relationship
        addDialogComponent(new DialogComponentString(new SettingsModelString(EureqaNodeModel.CFGKEY_SEARCH_RELATIONSHIP, EureqaNodeModel.DEFAULT_SEARCH_RELATIONSHIP), "Search relationship"));
        
        // Building blocks
        addDialogComponent(new DialogComponentStringListSelection(new SettingsModelStringArray(EureqaNodeModel.CFGKEY_BUILDING_BLOCKS, EureqaNodeModel.DEFAULT_BUILDING_BLOCKS), "Building blocks", EureqaNodeModel.POSSIBLE_BUILDING_BLOCKS));
        
        // Error metrics
        createNewGroup("Metric");
        // The enum model holds one FitnessMetrics constant, with DEFAULT_FITNESS_METRIC as default
        // and every constant from values() as an allowed choice, in declaration order.
        SettingsModelEnum<FitnessMetrics> fitnessMetricModel = new SettingsModelEnum<FitnessMetrics>(EureqaNodeModel.CFGKEY_FITNESS_METRIC, EureqaNodeModel.DEFAULT_FITNESS_METRIC, FitnessMetrics.values());
        // The drop-down is filled with the display texts, so it shows labels such as "Squared
        // Error" rather than constant names.
        addDialogComponent(new DialogComponentStringSelection(fitnessMetricModel, "Fitness metric", fitnessMetricModel.getDisplayTexts()));
        
        // The false argument lets this text stay empty; 40 columns by 3 rows is only the visible
        // size of the area.
        DialogComponentMultiLineString implicitDerivativeDependencies = new DialogComponentMultiLineString(new SettingsModelString(EureqaNodeModel.CFGKEY_IMPLICIT_DERIVATIVE_DEPENDENCIES, EureqaNodeModel.DEFAULT_IMPLICIT_DERIVATIVE_DEPENDENCIES), "Implicit declarative dependencies", false, 40, 3);
        implicitDerivativeDependencies.setToolTipText("string representing a dependency matrix needed for the implicit derivative fitness metric");
        addDialogComponent(implicitDerivativeDependencies);
        // Closing the group keeps the components that follow outside the Metric border.
        closeCurrentGroup();
        
        // Previous solutions
        addDialogComponent(new DialogComponentMultiLineString(new SettingsModelString(EureqaNodeModel.CFGKEY_PREVIOUS_SOLUTIONS, EureqaNodeModel.DEFAULT_PREVIOUS_SOLUTIONS), "Previous solutions", false, 80, 7));
        
        // Series
        DialogComponentColumnNameSelection seriesIdentifier = new DialogComponentColumnNameSelection(new SettingsModelColumnName(EureqaNodeModel.CFGKEY_SERIES_ID_COLUMN, EureqaNodeModel.DEFAULT_NO_COLUMN), "Series identifier", 0, false, true, IntValue.class);
        // The false argument makes a selection optional and the true argument adds a "none" entry,
        // so with DEFAULT_NO_COLUMN as default no series column is set unless one is picked; only
        // IntValue-compatible columns of port 0 are listed.
        addDialogComponent(seriesIdentifier);
        
        // Time and weight
        DialogComponentColumnNameSelection time = new DialogComponentColumnNameSelection(new SettingsModelColumnName(EureqaNodeModel.CFGKEY_TIME_COLUMN, EureqaNodeModel.DEFAULT_NO_COLUMN), "Time", 0, false, true, DoubleValue.class);
        // Time and weight follow the same optional pattern but list DoubleValue-compatible
        // columns.
        addDialogComponent(time);
        DialogComponentColumnNameSelection weight = new DialogComponentColumnNameSelection(new SettingsModelColumnName(EureqaNodeModel.CFGKEY_WEIGHT_COLUMN, EureqaNodeModel.DEFAULT_NO_COLUMN), "Weight", 0, false, true, DoubleValue.class);
        addDialogComponent(weight);
 
        
        // STOP
        createNewTab("Stop");
        
        // Stop condition
        setHorizontalPlacement(true);
        // Horizontal placement puts the text area and the label after it on one row, so together
        // they read "Stop after <expression> is evaluated to true."; the true argument, unlike in
        // the Metric group, rejects an empty expression.
        DialogComponentMultiLineString stopExpression = new DialogComponentMultiLineString(new SettingsModelString(EureqaNodeModel.CFGKEY_STOP_CONDITION_EXPRESSION, EureqaNodeModel.DEFAULT_STOP_CONDITION_EXPRESSION), "Stop after ", true, 60, 6);
        stopExpression.setToolTipText("Stop after the following expression is evaluated to true and the specified number of seconds are passed.");
        addDialogComponent(stopExpression);
        addDialogComponent(new DialogComponentLabel(" is evaluated to true."));
        // Switching placement off and on again starts a new row, so the overtime controls do not
        // join the stop-expression row.
        setHorizontalPlacement(false);
        
        // Stop condition overtime
        setHorizontalPlacement(true);
        // The spinner changes the value by 10 per step; its model and default come from
        // createStopOvertime.
        addDialogComponent(new DialogComponentNumber(EureqaNodeModel.createStopOvertime(), "Stop ", 10));
        // The label completes the sentence begun by the "Stop " spinner.
        addDialogComponent(new DialogComponentLabel(" second(s) after satisfying the stop condition."));
        
        
        // Connection
        createNewTab("Connection");
        
        // Server name
        setHorizontalPlacement(true);
        // Server name and port share one row; the port is a plain number field whose model comes
        // from createServerPort.
        addDialogComponent(new DialogComponentString(new SettingsModelString(EureqaNodeModel.CFGKEY_SERVER_NAME, EureqaNodeModel.DEFAULT_SERVER_NAME), "Server name"));
        addDialogComponent(new DialogComponentNumberEdit(EureqaNodeModel.createServerPort(), "Server port"));
        
        
        // Advanced
        createNewTab("Advanced");
        
        // Solution
        createNewGroup("Solution");
        // Placement stays horizontal across the Solution, Predictor and Trainer groups until it is
        // switched off after the trainer population, so the fields of each group sit side by side.
        setHorizontalPlacement(true);
        DialogComponentNumberEdit solutionPopulation = new DialogComponentNumberEdit(EureqaNodeModel.createSolutionPopulation(), "Population");
        solutionPopulation.setToolTipText("target size of a the solution population per core");
        addDialogComponent(solutionPopulation);
        
        DialogComponentNumberEdit solutionCrossed = new DialogComponentNumberEdit(EureqaNodeModel.createSolutionCrossover(), "Crossover probability");
        solutionCrossed.setToolTipText("probability [0,1] that solutions are crossed");
        addDialogComponent(solutionCrossed);
        
        DialogComponentNumberEdit solutionMutation = new DialogComponentNumberEdit(EureqaNodeModel.createSolutionMutation(), "Mutation probability");
        solutionMutation.setToolTipText("probability [0,1] that solutions are mutated per gene");
        addDialogComponent(solutionMutation);
        
        
        // Predictor
        createNewGroup("Predictor");
        // Starting the Predictor group ends the Solution group; its three fields mirror the
        // Solution ones for the predictor population.
        DialogComponentNumberEdit predictorPopulation = new DialogComponentNumberEdit(EureqaNodeModel.createPredictorPopulation(), "Population");
        predictorPopulation.setToolTipText("target size of the predictor population per core");
        addDialogComponent(predictorPopulation);
        
        DialogComponentNumberEdit predictorCrossover = new DialogComponentNumberEdit(EureqaNodeModel.createPredictorCrossover(), "Crossover probability");
        predictorCrossover.setToolTipText("probability [0,1] that predictors are crossed");
        addDialogComponent(predictorCrossover);
        
        DialogComponentNumberEdit predictorMutation = new DialogComponentNumberEdit(EureqaNodeModel.createPredictorMutation(), "Mutation probability");
        predictorMutation.setToolTipText("probability [0,1] that predictors are mutated per gene");
        addDialogComponent(predictorMutation);
        
        
        // Trainer
        createNewGroup("Trainer");
        // The Trainer group has only a population size, with no crossover or mutation fields.
        DialogComponentNumberEdit trainerPopulation = new DialogComponentNumberEdit(EureqaNodeModel.createTrainerPopulation(), "Population");
        trainerPopulation.setToolTipText("target size of the trainer population per core");
        addDialogComponent(trainerPopulation);
        // Placement returns to vertical and the Trainer group is closed, so the remaining advanced
        // parameters are stacked one per row outside any group.
        setHorizontalPlacement(false);
        closeCurrentGroup();
        
        // Advanced parameters
        DialogComponentNumberEdit normaliseBy = new DialogComponentNumberEdit(new SettingsModelDouble(EureqaNodeModel.CFGKEY_NORMALISE_FITNESS_BY, EureqaNodeModel.DEFAULT_NORMALISE_FITNESS_BY), "Normalise fitness by");
        // Example: with a metric value of 4 and this value set to 2, the fitness is 4 / 2 = 2;
        // this model is built here with DEFAULT_NORMALISE_FITNESS_BY rather than by a create
        // method.
        normaliseBy.setToolTipText("value used to normalise fitness values, fitness = (the fitness_metric)/(this value)");
        addDialogComponent(normaliseBy);
        
        DialogComponentNumberEdit maxDelaysPerVariable = new DialogComponentNumberEdit(EureqaNodeModel.createMaxDelaysPerVariable(), "Maximal delays per variable");
        // Because the count includes the zero delay, a limit of 1 allows only ordinary, undelayed
        // use of each variable.
        maxDelaysPerVariable.setToolTipText("restricts the number of delays used per variable (including the zero delay of ordinary variable use). Set to 0 for unlimited delays.");
        addDialogComponent(maxDelaysPerVariable);
        
        DialogComponentNumberEdit maxHistoryFraction = new DialogComponentNumberEdit(EureqaNodeModel.createMaxHistoryFraction(), "Maximal history fraction");
        maxHistoryFraction.setToolTipText("restricts the maximum amount of the data set (by the time variable) that can be used for history when evaluating time-delays. This is also effectively the maximum time-delay length allowed.");
        addDialogComponent(maxHistoryFraction);

        DialogComponentNumberEdit implicitVariablesUsed = new DialogComponentNumberEdit(EureqaNodeModel.createMinImplicitVariablesUsed(), "Minimum implicit variables used");
        // This setting matters only when the implicit derivative metric is chosen in the Metric
        // group on the Data tab.
        implicitVariablesUsed.setToolTipText("forces solutions to use this many variables when using the implicit derivative error metric");
        addDialogComponent(implicitVariablesUsed);
    }
}
