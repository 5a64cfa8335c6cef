/*
 * Builds the settings pane from six settings models whose keys and defaults come from
 * EureqaApplyNodeModel, so the settings saved here are the ones the model loads. A listener on the
 * override checkbox enables the input-column, time and formula selectors only while that box is
 * checked, which matches the enabling the model's configure applies.
 */
package com.eu.ivi.eureqa.apply;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.data.DoubleValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnFilter;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "Eureqa Apply" Node.
 * KNIME Node that can apply formula(s) to a dataset, and add the
 * predicted values as a new column in the input.
 *
 */
public class EureqaApplyNodeDialog extends DefaultNodeSettingsPane {
    /**
     * New dialog pane for configuring Eureqa Apply node.
     */
    protected EureqaApplyNodeDialog() {
        super();
        // Kept in a local variable so the listener below can read its value; the other three
        // models are reached through getModel.
        final SettingsModelBoolean overridePropertiesModel = new SettingsModelBoolean(EureqaApplyNodeModel.CFGKEY_OVERRIDE_PROPERTIES, EureqaApplyNodeModel.DEFAULT_OVERRIDE_PROPERTIES);
        addDialogComponent(new DialogComponentBoolean(overridePropertiesModel, "Override column properties"));
        final DialogComponentColumnFilter columnsComponent = new DialogComponentColumnFilter(new SettingsModelFilterString(EureqaApplyNodeModel.CFGKEY_COLUMNS), EureqaApplyNodeModel.INPUT, false, DoubleValue.class);
        addDialogComponent(columnsComponent);
        // A required pick among the string-valued columns of the formula port.
        final DialogComponentColumnNameSelection formulaComponent = new DialogComponentColumnNameSelection(new SettingsModelColumnName(EureqaApplyNodeModel.CFGKEY_FORMULA, EureqaApplyNodeModel.DEFAULT_FORMULA), "Formula column", EureqaApplyNodeModel.FORMULA, true, StringValue.class);
        addDialogComponent(formulaComponent);
        // Not required, and a none entry is offered, so the node can run without a time column;
        // only double-valued input columns are listed.
        final DialogComponentColumnNameSelection timeComponent = new DialogComponentColumnNameSelection(new SettingsModelColumnName(EureqaApplyNodeModel.CFGKEY_TIME, EureqaApplyNodeModel.DEFAULT_TIME), "Time column", EureqaApplyNodeModel.INPUT, false, true, DoubleValue.class);
        addDialogComponent(timeComponent);
        addDialogComponent(new DialogComponentString(new SettingsModelString(EureqaApplyNodeModel.CFGKEY_RESULT_COLUMN, EureqaApplyNodeModel.DEFAULT_RESULT_COLUMN), "Result column: "));
        addDialogComponent(new DialogComponentBoolean(new SettingsModelBoolean(EureqaApplyNodeModel.CFGKEY_COPY_FORMULA, EureqaApplyNodeModel.DEFAULT_COPY_FORMULA), "Copy formula column"));
        // Runs on each change of the checkbox: checking it enables the column, time and formula
        // selectors, and unchecking disables them, so values taken from the formula table's
        // properties are shown but not edited.
        overridePropertiesModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                for (SettingsModel model : new SettingsModel[] {columnsComponent.getModel(), timeComponent.getModel(), formulaComponent.getModel()}) {
                    model.setEnabled(overridePropertiesModel.getBooleanValue());
                }
            }
        });
    }
}
