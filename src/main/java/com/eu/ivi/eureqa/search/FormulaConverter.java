package com.eu.ivi.eureqa.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class doing the conversion between the Eureqa formulation and the functional interpretation.
 * The eureqa string formula is converted to code that can be interpreted as a function body in java.
 *
 */
public class FormulaConverter {
	
	/**
	 * LITERAL makes '^' match the caret character instead of acting as a start-of-input anchor.
	 */
	private static Pattern power = Pattern.compile("^", Pattern.LITERAL);
	/**
	 * Converts a Eureqa formulation to a java function body. 
	 * @param expression Eureqa formulation
	 * @param variables Variables used by the expression
	 * @return Functional interpretation
	 */
	public static String toJavaFormula(String expression, Iterable<String> variables) {
		// Everything up to the first '=' is dropped. Without an '=', indexOf returns -1 and the
		// whole expression is kept. The trailing space gives the scans in expression() a
		// terminator.
		String string = expression.substring(expression.indexOf('=')+1) + " ";
		// A function name is prefixed with "Math." only when it follows a space, '(', '*', '/' or '^';
		// the look-behind takes no character, so in "cos(cos(x))" both calls are prefixed.
		for(String func : new String[]{"sqrt", "exp", "log", "sin", "cos", "tan", "abs", "pow", "min", "max", "floor", "ceil", "asin", "acos", "atan", "atan2", "sinh", "cosh", "tanh"}) {
			string = string.replaceAll("(?<=[ (*/^])" + func + "\\(", "Math." + func + "(");
		}
		// This runs after the loop above, so powc becomes a bare "pow(" and not "Math.pow(".
		string = string.replace(" powc(", " pow(")
					   .replace("*powc(", "*pow(");
	
		// Variables are wrapped in $...$ only when they follow a space, '(', '-', '+', '*', '/' or
		// '^', and only as a whole name, so x is not found inside x1.
		for (String var : variables) {
			string = string.replaceAll("(?<=[ (\\-+*/^])" + Pattern.quote(var) + "(?!\\w)", Matcher.quoteReplacement("$" + var + "$"));
		}
		
		Matcher matcher = power.matcher(string);
		while (matcher.find()) {
			int leftPart = expression(string, matcher.start(), -1);
           	int rightPart = expression(string, matcher.start(), 1);
           	string = string.substring(0,leftPart+1) + "Math.pow(" + string.substring(leftPart+1, matcher.start()) + ", " + string.substring(matcher.start()+1, rightPart) + ")" + string.substring(rightPart);
           	// The string has changed, so the next '^' is searched in the new one.
           	matcher = power.matcher(string);
		}
		
		// The result is a single return statement meant to be used as a method body.
		return "return " + string + ";";
	}
	
	/**
	 * Function calculating the beginning or the end of an expression in the middle of a string.
	 * @param string the string in which the expression has to be found
	 * @param start the center of the expression (the starting index)
	 * @param diff Difference so the begin index can be as well used to calculate the end of the string from the beginning.
	 * @return The position of the begin or the end of the expression.
	 */
	public static int expression(String string, int start, int diff) {
		// The scan starts one step away from start, in either direction, and skips at most one
		// space.
		int i = start+diff;
		if (string.charAt(i) == ' ') {
			i += diff;
		}
		char c = string.charAt(i);
		int parentheses = 0;
		// The scan stops at the first space, '*', '/' or ',' found at parenthesis depth zero, or at
		// the parenthesis that encloses the expression. If none is found, charAt throws
		// StringIndexOutOfBoundsException.
		char enclosing = diff > 0 ? ')' : '(';
		while ((c != ' ' && c != '*' && c != '/' && c != ',' && c != enclosing) || parentheses != 0) { 
			switch (c) {
			case '(':
				parentheses ++;
				break;
			case ')':
				parentheses --;
				break;
			}
			i += diff;
			c = string.charAt(i);
		}
		return i;
	}
	
}
