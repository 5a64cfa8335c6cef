/*
 * Checks how the search node's FormulaConverter turns a solution's text into Java: the part after
 * = keeps its leading space between return and ;, variables become $name$, ^ becomes Math.pow, and
 * functions become Math calls, with parentheses and nesting kept.
 */
package com.eu.ivi.eureqa.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Java form of the search node's JavaFormula column, as execute makes it from a solution. */
class FormulaConverterTest {
  private static String java(String formula) {
    return FormulaConverter.toJavaFormula(formula, List.of("x", "z"));
  }

  @Test
  void powersAbsAndNestedFunctionsBecomeMathCalls() {
    assertEquals("return  2.5*Math.pow($x$, 2) + 1 ;", java("y = 2.5*x^2 + 1"));
    assertEquals("return  Math.pow($x$, 2.5) + Math.pow($z$, 3) ;", java("y = x^2.5 + z^3"));
    assertEquals("return  3*Math.pow(($x$ + 1), 2) ;", java("y = 3*(x + 1)^2"));
    assertEquals("return  $x$*Math.pow($x$, 2)/$z$ ;", java("y = x*x^2/z"));
    assertEquals("return  Math.sin(Math.cos(Math.cos(Math.pow($x$, 2)))) + Math.abs($z$) ;", java("y = sin(cos(cos(x^2))) + abs(z)"));
    assertEquals("return  $x$/Math.cos(Math.exp($z$)) - Math.pow($x$, Math.sin($z$)) ;", java("y = x/cos(exp(z)) - x^sin(z)"));
    // Variables x and x1 share a prefix, yet x1 becomes $x1$ and not $x$1.
    assertEquals("return  $x1$ - $x$ ;", FormulaConverter.toJavaFormula("y = x1 - x", List.of("x", "x1")));
  }
}
