/*
 * Rewrites the right-hand side of a Eureqa formula into a Java return statement, and writes the
 * helper methods and header functions that statement calls. toJavaFormula runs fixed passes over
 * one working string: it adds Math prefixes, turns a^b into Math.pow, and replaces plain variables
 * with calls at the time variable. Only when a time variable is given does it also rewrite
 * delay_var, delay, sma and integral. The splicing passes take their matches from
 * reverseMatchResults last to first, so each splice only shifts text after the matches still
 * waiting. expression and expressionTillComma find where an operand or argument ends.
 */
package com.eu.ivi.eureqa.apply;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a Eureqa formula into a Java formula. Furthermore, inserts Java functions for
 * commonly used Eureqa expressions.
 */
public class FormulaConverter {

	/**
	 * Because of Pattern.LITERAL, this matches the character ^ itself and not the start of input.
	 */
	private static Pattern power = Pattern.compile("^", Pattern.LITERAL);

	/**
	 * The captured delimiter sits at matcher.start(), which is why the splices keep text up to
	 * start()+1.
	 */
	private static Pattern delay = Pattern.compile("( |\\*|/|\\()delay\\(");

	private static Pattern integral = Pattern.compile("( |\\*|/|\\()integral\\(");

	/**
	 * Converts the provided Eureqa formula into a Java formula.
	 */
	public static String toJavaFormula(final String origFormula, final Iterable<String> variables, final String timeVariable, final Collection<String> functions) {
		// Only the text after the first '=' is kept; without '=', indexOf gives -1 and the whole
		// formula is kept. The appended space gives forward scans in expression a delimiter before
		// the end of the string.
		String transformed = origFormula.substring(origFormula.indexOf('=') +1) + " ";

		for (String mathFunc : new String[]{"sqrt", "exp", "log", "sin", "cos", "tan", "abs", "pow", "min", "max", "floor", "ceil", "asin", "acos", "atan", "atan2", "sinh", "cosh", "tanh"}) {
			// Matched by look-behind, which takes no character, so nested calls such as "cos(cos(x))" are all prefixed.
			transformed = transformed.replaceAll("(?<=[ (*/^])" + mathFunc + "\\(", "Math." + mathFunc + "(");
		}
		// This runs after the Math pass, so the pow produced here gets no Math prefix.
		transformed = transformed.replace(" powc(", " pow(").replace("*powc(", "*pow(").replace("/powc(", "/pow(").replace("(powc(", "(pow(");
		// Example: in " x^2 " the ^ is at index 2. Scanning left stops at the space at 0 and
		// scanning right stops at the space at 4, which gives " Math.pow(x, 2) ".
		for (MatchResult matcher : reverseMatchResults(power, transformed)) {
			int prevExprStart = expression(transformed, matcher.start(), -1);
			int nextExprEnd = expression(transformed, matcher.start(), +1);

			transformed = transformed.substring(0, prevExprStart +1) + "Math.pow("
					+ transformed.substring(prevExprStart +1, matcher.start()) + ", "
					+ transformed.substring(matcher.start() +1, nextExprEnd)
					+ ")" + transformed.substring(nextExprEnd);
		}

		for (String variable : variables) {
			// The time variable stays as it is: replacing it would rewrite the x(time) made before.
			if (variable.equals(timeVariable)) {
				continue;
			}
			// With no time variable a name is replaced by itself; with time variable t, x becomes
			// x(t).
			String toVar = timeVariable == null ? variable : variable + "(" + timeVariable + ")";
			// Only the whole name is replaced, so x is not found inside x1.
			transformed = transformed.replaceAll("(?<=[ (\\-+*/^])" + Pattern.quote(variable) + "(?!\\w)", Matcher.quoteReplacement(toVar));
		}

		if (timeVariable != null) {
			// Example with time variable t: " delay_var(x(t), 2.5)" becomes " value(__x, t -
			// 2.5)". Only a numeric literal delay is matched.
			transformed = transformed.replaceAll("( |\\*|/|\\()delay_var\\((\\w+)\\(\\w+\\),\\s*(\\d*(?:\\.\\d+)?)\\)", "$1value(" + fieldName("") + "$2, " + timeVariable + " - $3)");
			for (MatchResult matcher : reverseMatchResults(delay, transformed)) {
				// exprEnd is the index of the depth-zero comma that ends the delayed expression.
				int exprEnd = expressionTillComma(transformed, matcher.end());
				// functions.size() gives each helper a distinct number because every helper is
				// added right after it is named.
				String funcName = "function_" + functions.size();
				// The helper's variables read their value at its parameter t, not at the current time.
				String newFunction = "private double "  + funcName + "(double t) { return " + transformed.substring(matcher.end(), exprEnd).replace("(" + timeVariable + ")", "(t)") + ";}";
				// Example with time variable time: " delay(x(time)*2, 3)" adds function_0
				// returning x(t)*2 and leaves " function_0(time -  3)". The text after the comma
				// supplies the delay and the closing parenthesis.
				transformed = transformed.substring(0, matcher.start() +1) + funcName + "(" + timeVariable + " - " + transformed.substring(exprEnd +1);
				functions.add(newFunction);
			}
			
			// sma(x(t), n) becomes sma(__x, t, n), which passes the field holding x's series in
			// place of its current value.
			transformed = transformed.replaceAll("( |\\*|/|\\()sma\\((\\w+)\\(\\w+\\),\\s*(\\d*(?:\\.\\d+)?)\\)", "$1sma(" + fieldName("") + "$2, " + timeVariable + ", $3)");
			
			// Each integral(expr) becomes a call to a helper at the time variable. That helper
			// integrates a second helper that evaluates expr.
			for (MatchResult matcher : reverseMatchResults(integral, transformed)) {
				// End of the integral's argument
				int exprEnd = expression(transformed, matcher.end() -2, +1);
				String argumentFuncName = "function_" + functions.size();
				String integralArgumentFunction = "private double " + argumentFuncName + "(double t) { return " + transformed.substring(matcher.end(), exprEnd -1).replace("(" + timeVariable + ")", "(t)") + ";}";
				functions.add(integralArgumentFunction);

				// This number is one above the argument helper's, since that helper was just
				// added.
				String funcName = "function_" + functions.size();
				// The helper sums trapezoids of the argument function from min(0,t) to max(0,t).
				// Its inner nodes are the keys of the map field fieldName(timeVariable), for
				// example __time, that lie strictly between the bounds. It returns the sum divided
				// by t, and t == 0 returns 0 before any division.
				String integralFunction = "private double "  + funcName + "(double t) {"
						+ " if (t == 0.0) return 0.0;"
						+ " double ret = 0.0, lower = Math.min(0.0, t), higher = Math.max(0.0, t), lowerValue = " + argumentFuncName + "(lower), higherValue=" + argumentFuncName + "(higher);"
						+ " Map<Double, Double> subMap = " + fieldName(timeVariable) + ".subMap(lower, false, higher, false);"
						+ " Map.Entry<Double, Double> prevEntry = new AbstractMap.SimpleEntry(lower, lowerValue);"
						+ " for (Map.Entry<Double, Double> entry : subMap.entrySet()) {"
						+ " double v = " + argumentFuncName + "(entry.getKey()); ret += (prevEntry.getValue() + v) / 2.0 * (entry.getKey() - prevEntry.getKey()); prevEntry = new AbstractMap.SimpleEntry(entry.getKey(), Double.valueOf(v));"
						+ " } ret += (prevEntry.getValue() + " + argumentFuncName + "(higher)) / 2.0 * (higher - prevEntry.getKey());"
						+ " return ret / t;}";
				transformed = transformed.substring(0, matcher.start() +1) + funcName + "(" + timeVariable + ")" + transformed.substring(exprEnd);
				functions.add(integralFunction);
			}
			
		}

		// The result is one statement, for example "return  Math.sqrt(x(t)) ;". The helper methods
		// are left in functions for the caller.
		return "return " + transformed + ";";
	}

	/**
	 * toMatchResult keeps a snapshot of each match, because the matcher's own state changes on the
	 * next find.
	 */
	private static Iterable<MatchResult> reverseMatchResults(Pattern pattern, String string) {
		List<MatchResult> ret = new LinkedList<MatchResult>();
		final Matcher matcher = pattern.matcher(string);
		while (matcher.find()) {
			ret.add(matcher.toMatchResult());
		}
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Finds the subexpression that starts at start until the next , at the same parens level.
	 */
	public static int expressionTillComma(final String formula, final int start) {
		// The scan begins one character after start and skips one space. If no depth-zero comma
		// follows, charAt runs past the end and throws StringIndexOutOfBoundsException.
		int i = start + 1;
		if (formula.charAt(i) == ' ') {
			i++;
		}
		int parens = 0;
		char c;
		while (((c = formula.charAt(i)) != ',') || (parens != 0)) {
			switch (c) {
				case '(': parens++; break;
				case ')': parens--; break;
			}
			assert parens >= 0;
			i++;
		}
		return i;
	}

	/**
	 * Finds the subexpression that starts/ends at start and goes into the direction of step: the
	 * position of the space, '*', '/' or ',' that ends it, or of the parenthesis that encloses it.
	 */
	public static int expression(final String formula, final int start, final int step) {
		// Parentheses are counted with the sign of step, so when scanning left a ')' opens a
		// level. Example: in " (a+b)^2 ", scanning left from index 6 counts the ')' at 5, passes
		// the '(' at 1 and stops at the space at 0.
		int i = start + step;
		if (formula.charAt(i) == ' ') {
			i += step;
		}
		int parens = 0;
		char c;
		final char enclosing = step > 0 ? ')' : '(';
		while (((c = formula.charAt(i)) != ' ' && c != '*' && c != '/' && c != ',' && c != enclosing) || (parens != 0)) {
			switch (c) {
				case '(': parens += step; break;
				case ')': parens -= step; break;
			}
			assert parens >= 0;
			i += step;
		}
		return i;
	}

	/**
	 * Creates an implementation code to support a given list of available Eureqa building blocks.
	 */
	public static String createJavaHeaderText(final String[] buildingBlocks) {
		// Each block adds at most one branch: the first, in the order written, whose substring it
		// contains. A block naming both less and equal therefore yields only less.
		StringBuilder sb = new StringBuilder();
		for (String block : buildingBlocks) {
			if (block.contains("step")) {
				sb.append("public static double step(final double x) { return x > 0 ? 1 : 0; }\n");
				continue;
			}
			if (block.contains("sign")) {
				sb.append("public static double sign(final double x) { return Math.signum(x); }\n");
				continue;
			}
			if (block.contains("logistic")) {
				sb.append("public static double logistic(final double x) {"
						+ "\treturn 1 / (1 + Math.exp(-x)); }");
				continue;
			}
			if (block.contains("hill")) {
				sb.append("public static double hill2(final double x) {"
						+ " final double sqr = x * x;"
						+ " return sqr / (1 + sqr); }\n");
				continue;
			}
			if (block.contains("gamma")) {
				sb.append("public static double gamma(final double x) {"
						+ " return Math.pow(x / Math.E * Math.sqrt(x * Math.sinh(1 / x)), x)"
						+ " * Math.sqrt(2 * Math.PI / x); }\n");
				continue;
			}
			if (block.contains("gauss")) {
				sb.append("public static double gauss(final double x) { return Math.exp(-x * x); }\n");
				continue;
			}
			if (block.contains("mod")) {
				sb.append("public static double mod(final double x, final double y) { return x % y; }\n");
				continue;
			}
			if (block.contains("less")) {
				sb.append("public static double less(final double x, final double y) { return x < y ? 1.0 : 0.0; }\n");
				continue;
			}
			if (block.contains("equal")) {
				sb.append("public static double equal(final double x, final double y) { return x == y ? 1.0 : 0.0; }\n");
				continue;
			}
			if (block.contains("and")) {
				sb.append("public static double and(final double x, final double y) { return x > 0 && y > 0 ? 1.0 : 0.0; }\n");
				continue;
			}
			// This branch also writes xor. Checking the text already built stops or from being
			// defined twice, for example for the blocks or and xor.
			if (block.contains("or") && !sb.toString().contains("or(final")) {
				sb.append("public static double or(final double x, final double y) { return x > 0 || y > 0 ? 1.0 : 0.0; }\n");
				sb.append("public static double xor(final double x, final double y) { return x > 0 ^ y > 0 ? 1.0 : 0.0; }\n");
				continue;
			}
			if (block.contains("not")) {
				sb.append("public static double not(final double x) { return x > 0 ? 0 : 1; }\n");
				continue;
			}
			if (block.contains("asinh")) {
				sb.append("public static double asinh(final double x) { return Math.log(x + Math.sqrt(1 + x * x)); }\n");
				continue;
			}
			if (block.contains("acosh")) {
				sb.append("public static double acosh(final double x) { return Math.log(x + Math.sqrt(x * x - 1)); }\n");
				continue;
			}
			if (block.contains("atanh")) {
				sb.append("public static double atanh(final double x) { return 0.5 * Math.log((1 + x) / (1 - x)); }\n");
				continue;
			}
		}
		return sb.toString();
	}

	/**
	 * fieldName("time") is __time. fieldName("") gives the bare prefix, which the regex
	 * replacements join to a captured variable name.
	 */
	static String fieldName(final String variable) {
		return "__" + variable;
	}
}
