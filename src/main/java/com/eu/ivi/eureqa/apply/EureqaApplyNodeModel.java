/*
 * Applies a formula, read from the first row of the formula table, to each row of the input table
 * and appends the result as a double column, optionally after a copy of the formula. Unless
 * override is set, configure fills the formula, column and time settings from the formula column's
 * properties and declares the output layout that execute reproduces. execute converts the formula
 * to Java, prepends helpers for interpolating and averaging past values, compiles it into a weakly
 * cached EvaluateFormula and evaluates it per row through a ColumnRearranger. With a time column,
 * each used column's history becomes a time-keyed sorted map that the formula reads as a field.
 */
package com.eu.ivi.eureqa.apply;

import com.eu.ivi.eureqa.search.EureqaNodeModel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortType;
import org.knime.ext.sun.nodes.script.expression.EvaluationFailedException;
import org.knime.ext.sun.nodes.script.expression.IllegalPropertyException;

/**
 * This is the model implementation of EureqaApply.
 * This node takes a table of formula(s), and applies those formula to a dataset
 * to predict values. Those predictions are added to the input table as new column(s).
 *
 */
public class EureqaApplyNodeModel extends NodeModel {
    
    private static final NodeLogger logger = NodeLogger.getLogger(EureqaApplyNodeModel.class);
    /**
     * With this set, execute reuses a compiled formula from formulaCache whenever its reference
     * has not been cleared.
     */
    private static final boolean useCache = true;
    /**
     * Keyed by the full generated source (header plus expression); weak references let unused
     * compiled formulas be collected, after which the next execute compiles that source again.
     */
    private Map<String, WeakReference<EvaluateFormula>> formulaCache = new HashMap<String, WeakReference<EvaluateFormula>>();
    /** Should the column properties be overwritten or used? */
    static final String CFGKEY_OVERRIDE_PROPERTIES = "override properties";
    static final boolean DEFAULT_OVERRIDE_PROPERTIES = false;
    /** Which columns to use in the input table? */
    static final String CFGKEY_COLUMNS = "columns";
    /** Which column, if any, is the time stamp? */
    static final String CFGKEY_TIME = "time";
    /**
     * Null means no time column is chosen, so execute skips the history maps and the time index
     * stays -1.
     */
    static final String DEFAULT_TIME = null;
    /** Which column of the formula table holds the formula? */
    static final String CFGKEY_FORMULA = "formula";
    /**
     * Null until the user picks a column or configure takes one from the formula table's
     * properties; configure rejects a still-null value.
     */
    static final String DEFAULT_FORMULA = null;
    /** Whether to append the formula as new column. */
    static final String CFGKEY_COPY_FORMULA = "copy formula";
    static final boolean DEFAULT_COPY_FORMULA = false;
    /** The column where the predicted values are appended. */
    static final String CFGKEY_RESULT_COLUMN = "result column";
    static final String DEFAULT_RESULT_COLUMN = "predicted";
    /** Settings model for overrideProperties. */
    private final SettingsModelBoolean overrideProperties = new SettingsModelBoolean(
            CFGKEY_OVERRIDE_PROPERTIES, DEFAULT_OVERRIDE_PROPERTIES);
    /** Settings model for columns. */
    private final SettingsModelFilterString columns = new SettingsModelFilterString(
            CFGKEY_COLUMNS);
    /** Settings model for time. */
    private final SettingsModelColumnName timeColumn = new SettingsModelColumnName(
            CFGKEY_TIME, DEFAULT_TIME);
    /** Settings model for formulae. */
    private final SettingsModelColumnName formulaColumn = new SettingsModelColumnName(
            CFGKEY_FORMULA, DEFAULT_FORMULA);
    /** Settings model for columnCopy. */
    private final SettingsModelBoolean copyFormula = new SettingsModelBoolean(
            CFGKEY_COPY_FORMULA, DEFAULT_COPY_FORMULA);
    /** Settings model for resultColumn. */
    private final SettingsModelString resultColumn = new SettingsModelString(
            CFGKEY_RESULT_COLUMN, DEFAULT_RESULT_COLUMN);
    /** Inport for input tables. */
    static final int INPUT = 0;
    /** Inport for formula(s) to apply to input. */
    static final int FORMULA = 1;
    /** Inport for historical data of input. */
    private static final int HISTORICAL = 2;
    
    /**
     * Constructor for the node model.
     */
    protected EureqaApplyNodeModel() {
        // Three table inports (input, formula, and an optional historical table, the third
        // PortType being marked optional) and one table outport.
        super(new PortType[]{new PortType(BufferedDataTable.class, false), new PortType(BufferedDataTable.class, false), new PortType(BufferedDataTable.class, true)}, new PortType[]{BufferedDataTable.TYPE});
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        BufferedDataTable input = inData[INPUT];
        BufferedDataTable formulae = inData[FORMULA];
        // Falls back to the input table when the optional historical port is absent or
        // unconnected, so history is then built from the rows being predicted.
        BufferedDataTable historicalData = inData.length > HISTORICAL && inData[HISTORICAL] != null ? inData[HISTORICAL] : input;
        DataTableSpec inputSpec = input.getDataTableSpec();
        String resultColName = resultColumn.getStringValue();
        String timeColName = timeColumn.getStringValue();
        // -1 when no time column is set; findColumnIndex also gives -1 for a name missing from the
        // input.
        int tIndex = timeColName != null ? inputSpec.findColumnIndex(timeColName) : -1;
        // Holds the included columns plus the time column, each mapped to its input index.
        Map<String, Integer> variables = createVariables(inputSpec, timeColName);
        Map<String, Class<?>> variableTypes = createVariableTypeSpec(inputSpec, variables);
        Map<String, Map<Number, Number>> values = new HashMap<String, Map<Number, Number>>();
        if (timeColName != null) {
            DataTableSpec historicalSpec = historicalData.getDataTableSpec();
            Map<String, Integer> historicalVariables = createVariables(historicalSpec, timeColName);
            for (Map.Entry<String, Integer> entry : historicalVariables.entrySet()) {
                NavigableMap<Number, Number> value = new TreeMap<Number, Number>();
                values.put(entry.getKey(), value);
                // Each historical variable, the time column included, is compiled as a
                // NavigableMap field under FormulaConverter.fieldName of its name, next to its
                // plain Double field.
                variableTypes.put(FormulaConverter.fieldName(entry.getKey()), NavigableMap.class);
            }
            // The time column's field stays a Double, as createVariableTypeSpec gives it.
            variableTypes.put(timeColName, Double.class);
            // Fills the maps as time to value; rows are read in table order.
            CloseableRowIterator historicalIterator = historicalData.iterator();
            try {
                while (historicalIterator.hasNext()) {
                    DataRow row = historicalIterator.next();
                    // A row without a time is skipped, and a missing value is left out, so the
                    // values around it are interpolated.
                    if (row.getCell(historicalVariables.get(timeColName)).isMissing()) {
                        continue;
                    }
                    // A repeated time value overwrites the earlier entry, so for time 5.0
                    // appearing twice only the later row's values remain.
                    Double t = ((DoubleValue)row.getCell(historicalVariables.get(timeColName))).getDoubleValue();
                    for (Map.Entry<String, Integer> entry : historicalVariables.entrySet()) {
                        if (!row.getCell(entry.getValue()).isMissing()) {
                            values.get(entry.getKey()).put(t, ((DoubleValue)row.getCell(entry.getValue())).getDoubleValue());
                        }
                    }
                }
            }
            finally {
                // Closed in finally so the iterator is released even when a cast of a non-double
                // cell throws.
                historicalIterator.close();
            }
        }
        ColumnRearranger rearranger = new ColumnRearranger(inputSpec);
        DataTableSpec formulaSpec = formulae.getDataTableSpec();
        // Only this column and, below, only the first row of the formula table are used.
        int formulaIndex = formulaSpec.findColumnIndex(formulaColumn.getColumnName());
        CloseableRowIterator formulaeIterator = formulae.iterator();
        try {
            // An empty formula table stops execute here, before any compilation.
            if (!formulaeIterator.hasNext()) {
                throw new IllegalArgumentException("The formula table is empty.");
            }
            DataRow formulaRow = formulaeIterator.next();
            LinkedList<String> newFunctions = new LinkedList<String>();
            String expression = ((StringValue)formulaRow.getCell(formulaIndex)).getStringValue();
            // Rewrites the formula into a Java expression over the variable names and the time
            // column, adding any helper function definitions it needs to newFunctions.
            String expr = FormulaConverter.toJavaFormula(expression, variables.keySet(), timeColName, newFunctions);
            // The building blocks come from the formula column's search property, or, when that
            // property is absent, from the full list of possible blocks; the text is split on ", "
            // into the names the header is built for.
            String header = FormulaConverter.createJavaHeaderText(formulae.getSpec().getColumnSpec(formulaIndex).getProperties().getProperty(EureqaNodeModel.SEARCH_BUILDING_BLOCKS, EureqaNodeModel.arrayToString(EureqaNodeModel.POSSIBLE_BUILDING_BLOCKS)).split(", "));
            // Interpolates linearly between the nearest keys: for a map {1→10, 3→30} and t=2 it
            // gives 10+(2-1)/(3-1)*(30-10)=20. Before the first key it returns the first value,
            // after the last key the last value, NaN on an empty map, and the floor value when
            // floor and ceiling keys are within 1E-9, as on an exact hit.
            header += "private static double value(NavigableMap map, Double t) { Map.Entry<Double, Double> floorEntry = map.floorEntry(t), ceilingEntry = map.ceilingEntry(t); return floorEntry == null ? ceilingEntry == null ? Double.NaN : ceilingEntry.getValue() : ceilingEntry == null ? floorEntry.getValue() : ceilingEntry.getKey() - floorEntry.getKey() < 1E-9 ? floorEntry.getValue() : floorEntry.getValue() + (t - floorEntry.getKey()) / (ceilingEntry.getKey() - floorEntry.getKey()) * (ceilingEntry.getValue() - floorEntry.getValue());}\n";
            header += "private static double sum(Iterable<? extends Number> nums) { double ret = 0; for (Number n : nums) ret += n.doubleValue(); return ret; };\n";
            // Averages the entries strictly between t-delta and t; for {0→0,1→2,2→4,3→6}, t=3,
            // delta=2 only 2→4 lies inside, giving 4. With delta=1 nothing lies inside, so it
            // averages the interpolated ends: (6+4)/2=5.
            header += "private static double sma(NavigableMap map, Double t, double delta) { SortedMap<Double, Double> subMap = map.subMap(t - delta, false, t, false); return subMap.size() == 0 ? (value(map, t) + value(map, t - delta)) / 2.0 : sum(subMap.values()) / subMap.size();}\n";
            // A variable gets an accessor method, named after the variable, that interpolates its
            // history at any time t, but only when its map field was registered in variableTypes
            // by the time-column branch above.
            for (String variable : variables.keySet()) {
                String field = FormulaConverter.fieldName(variable);
                if (variableTypes.containsKey(field)) {
                    header += "private double "+variable+"(double t) { return value("+field+", Double.valueOf(t));}\n";
                }
            }
            for (String newFunction : newFunctions) {
                header += newFunction + "\n";
            }
            // Any difference in helpers or building blocks changes the key, so such formulas are
            // compiled and cached separately.
            String key = header + expr;
            WeakReference<EvaluateFormula> reference = formulaCache.get(key);
            EvaluateFormula f = reference != null ? reference.get() : null;
            final EvaluateFormula formula;
            // The debug line is written only when a stale reference was found cleared, not on the
            // first compilation of a source.
            if (!useCache || f == null) {
                if (reference != null) {
                    logger.debug("Cache miss");
                }
                // variableTypes declares the fields the compiled class exposes; the names set per
                // row below must match them.
                formula = new EvaluateFormula(header, expr, variableTypes);
                formulaCache.put(key, new WeakReference<EvaluateFormula>(formula));
            }
            else {
                formula = f;
            }
            DataColumnSpec predicted = new DataColumnSpecCreator(resultColName, DoubleCell.TYPE).createSpec();
            if (copyFormula.getBooleanValue()) {
                // Reuses the formula column's spec, so the copy keeps that column's name and
                // properties, matching the spec configure declares.
                rearranger.append(new SingleCellFactory(formulaSpec.getColumnSpec(formulaColumn.getColumnName())) {
                    // Built once and returned for every row, since one formula applies to all
                    // rows.
                    private final StringCell cell = new StringCell(expression);
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public DataCell getCell(final DataRow row) {
                        return cell;
                    }
                });
            }
            rearranger.append(new SingleCellFactory(predicted) {
                // Only the first evaluation failure per execute is logged; later failures give
                // missing cells silently.
                private boolean reportedError = false;
                /**
                 * {@inheritDoc}
                 */
                @Override
                public DataCell getCell(final DataRow row) {
                    try {
                        // A fresh map per row; the history maps added below are the same objects
                        // for every row.
                        Map<String, Object> fieldValues = new HashMap<String, Object>();
                        for (Map.Entry<String, Integer> entry : variables.entrySet()) {
                            // A missing value in a used column gives a missing result.
                            if (row.getCell(entry.getValue()).isMissing()) {
                                return DataType.getMissingCell();
                            }
                            fieldValues.put(entry.getKey(), ((DoubleValue)row.getCell(entry.getValue())).getDoubleValue());
                        }
                        if (timeColName != null) {
                            fieldValues.put(timeColName, ((DoubleValue)row.getCell(tIndex)).getDoubleValue());
                        }
                        for (Map.Entry<String, Map<Number, Number>> valueEntries : values.entrySet()) {
                            fieldValues.put(FormulaConverter.fieldName(valueEntries.getKey()), valueEntries.getValue());
                        }
                        // set must come before call, since the one compiled formula is shared by
                        // all rows and holds the values of the last row set.
                        formula.set(fieldValues);
                        return new DoubleCell(formula.call());
                    }
                    catch (IllegalPropertyException e) {
                        if (!reportedError) {
                            logger.warn(e.getMessage(), e);
                            reportedError = true;
                        }
                        return DataType.getMissingCell();
                    }
                    catch (EvaluationFailedException e) {
                        if (!reportedError) {
                            logger.warn(e.getMessage(), e);
                            reportedError = true;
                        }
                        return DataType.getMissingCell();
                    }
                }
            });
        }
        finally {
            formulaeIterator.close();
        }
        // The rearranger keeps all input columns and runs the appended factories over each input
        // row, giving the layout configure declared.
        return new BufferedDataTable[]{exec.createColumnRearrangeTable(input, rearranger, exec)};
    }
    
    /**
     * Create variable names and map them to the correct columns.
     * @param inputSpec Input table spec.
     * @param timeColName Time column.
     * @return Map of variables (and time column) and their respective columns.
     */
    private Map<String, Integer> createVariables(DataTableSpec inputSpec, String timeColName) {
        // Names in the include list that are absent from this spec are dropped, but the time
        // column is added unchecked, so a time name missing from the spec maps to -1.
        Map<String, Integer> variables = new HashMap<String, Integer>();
        for (String column : columns.getIncludeList()) {
            int colIndex = inputSpec.findColumnIndex(column);
            if (colIndex >= 0) {
                variables.put(column, colIndex);
            }
        }
        if (timeColName != null) {
            variables.put(timeColName, inputSpec.findColumnIndex(timeColName));
        }
        return variables;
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Once the clock passes a fixed instant, configure fails, which blocks configuring and
        // running the node.
        if (new Date().after(new Date(1309442231000l))) {
            throw new InvalidSettingsException("Licence expired.");
        }
        DataTableSpec inputSpec = inSpecs[INPUT];
        // Room for the input columns plus the optional formula copy and the result column.
        ArrayList<DataColumnSpec> colSpecs = new ArrayList<DataColumnSpec>(inputSpec.getNumColumns() + 2);
        for (int i = 0; i < inputSpec.getNumColumns(); ++i) {
            colSpecs.add(inputSpec.getColumnSpec(i));
        }
        if (!overrideProperties.getBooleanValue()) {
            boolean foundProperties = false;
            // Scans the formula table's columns from last to first; since each setting is filled
            // only while still empty or null, the last column carrying the property decides it.
            for (int i = inSpecs[FORMULA].getNumColumns(); i-- > 0;) {
                DataColumnSpec columnSpec = inSpecs[FORMULA].getColumnSpec(i);
                if (columnSpec.getProperties().containsProperty(EureqaNodeModel.COLUMNS_USED)) {
                    if (formulaColumn.getStringValue() == null) {
                        formulaColumn.setStringValue(columnSpec.getName());
                    }
                    if (columns.getIncludeList().size() == 0) {
                        columns.setIncludeList(columnSpec.getProperties().getProperty(EureqaNodeModel.COLUMNS_USED).split(", "));
                    }
                    foundProperties = true;
                    if (timeColumn.getStringValue() == null && !columnSpec.getProperties().getProperty(EureqaNodeModel.TIME_COLUMN).equals("<none>")) {
                        timeColumn.setStringValue(columnSpec.getProperties().getProperty(EureqaNodeModel.TIME_COLUMN));
                    }
                }
            }
            // Without properties there is nothing to take settings from, so override is forced on
            // and its checkbox disabled, leaving the user to choose columns by hand.
            if (!foundProperties) {
                overrideProperties.setBooleanValue(true);
            }
            overrideProperties.setEnabled(foundProperties);
        }
        // Same enabling the dialog's listener applies: these three settings are editable only
        // under override.
        for (SettingsModel model : new SettingsModel[] {columns, timeColumn, formulaColumn}) {
            model.setEnabled(overrideProperties.getBooleanValue());
        }
        if (formulaColumn.getStringValue() == null) {
            throw new InvalidSettingsException("Please select a column for the formula");
        }
        if (columns.getIncludeList().size() == 0) {
            throw new InvalidSettingsException("No columns selected.");
        }
        if (copyFormula.getBooleanValue()) {
            colSpecs.add(inSpecs[FORMULA].getColumnSpec(formulaColumn.getColumnName()));
        }
        // The spec must match the order execute appends: input columns, then the optional formula
        // copy, then this double column.
        colSpecs.add(new DataColumnSpecCreator(resultColumn.getStringValue(), DoubleCell.TYPE).createSpec());
        return new DataTableSpec[]{new DataTableSpec("Predicted values", colSpecs.toArray(new DataColumnSpec[colSpecs.size()]))};
    }
    
    /**
     * Map the variables to their value types.
     * @param inputSpec Input table spec.
     * @param variables Map of variables to their columns.
     * @return Map of variables to their types.
     */
    private Map<String, Class<?>> createVariableTypeSpec(DataTableSpec inputSpec, Map<String, Integer> variables) {
        // The time column is included too, since createVariables adds it to the map.
        Map<String, Class<?>> variableTypes = new HashMap<String, Class<?>>();
        for (Map.Entry<String, Integer> entry : variables.entrySet()) {
            // Every column becomes a Double variable, int columns too, as execute sets their values
            // as doubles.
            variableTypes.put(entry.getKey(), Double.class);
        }
        return variableTypes;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Saves the six models whose keys the dialog builds its components with; load and validate
        // below handle the same set.
        overrideProperties.saveSettingsTo(settings);
        columns.saveSettingsTo(settings);
        timeColumn.saveSettingsTo(settings);
        formulaColumn.saveSettingsTo(settings);
        copyFormula.saveSettingsTo(settings);
        resultColumn.saveSettingsTo(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // The framework calls validateSettings before this method, so each model's settings are
        // already checked when they are loaded.
        overrideProperties.loadSettingsFrom(settings);
        columns.loadSettingsFrom(settings);
        timeColumn.loadSettingsFrom(settings);
        formulaColumn.loadSettingsFrom(settings);
        copyFormula.loadSettingsFrom(settings);
        resultColumn.loadSettingsFrom(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        overrideProperties.validateSettings(settings);
        columns.validateSettings(settings);
        timeColumn.validateSettings(settings);
        formulaColumn.validateSettings(settings);
        copyFormula.validateSettings(settings);
        resultColumn.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
    }
    
}
