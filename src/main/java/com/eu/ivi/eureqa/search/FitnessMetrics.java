/*
 * Lists the error metrics the search can use, each paired with the label shown in the dialog's
 * Fitness metric drop-down.
 */
package com.eu.ivi.eureqa.search;

import org.knime.core.node.defaultnodesettings.Displayable;

public enum FitnessMetrics implements Displayable 
{
	/**
	 * Declaration order is the order of values(), which the dialog passes as the allowed choices,
	 * so it is also the order of the drop-down.
	 */
	AbsoluteError("Absolute Error"),
	SquaredError("Squared Error"),
	RootSquaredError("Root Squared Error"),
	LogarithmicError("Logarithmic Error"),
	ExpLogError("Exponetial Logarithmic Error"),
	Correlation("Correlation Coefficient"),
	MinimiseDifference("Minimize the Difference"),
	AkaikeInformation("Akaike Information Criterion"),
	BayesianInformation("Bayesian Information Criterion"),
	MaxError("Maximum Error"),
	MedianError("Median Error"),
	ImplicitError("Implicit Derivative Error"),
	SlopeError("Slope Error"),
	StatsError("Error-Statistical Score");
	
	private final String displayText;
	
	private FitnessMetrics(String displayText)
	{
		this.displayText = displayText;
	}
	
	/**
	 * Both toString and getDisplayText return the label, so string conversion gives "Squared
	 * Error", not "SquaredError".
	 */
	public String toString() 
    {
        return displayText;
    }
	
	@Override
	public String getDisplayText() 
	{	
		return displayText;
	}
}
