/*
 * Tests the search node against eureqa.Server, which a static setup starts on a free loopback port
 * for all tests and closes after them. Each node is built with that port and the columns x and y
 * selected, and most tests run it through NodeRunner.execute on 30 rows of y = 2x + 1 and read its
 * first output as text rows. In those rows cell 0 is the Formula, 3 the Fitness, 5 the JavaFormula
 * and 6 the JavaHeader, as the configure test names the columns. The last test checks that
 * settings pass unchanged through the dialog.
 */
package com.eu.ivi.eureqa.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eu.ivi.eureqa.Nodes;
import com.eu.ivi.eureqa.apply.EvaluateFormula;

import eureqa.Server;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeRunner;
import org.knime.core.node.NodeSettings;

class EureqaNodeModelTest {
  private static ServerSocket server;
  @TempDir
  Path dir;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 takes a free port; node() reads it back with getLocalPort.
    server = Server.start(0);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  /** The search node on the server of this test, searching y over x, with further settings. */
  private EureqaNodeModel node(String... settings) throws Exception {
    // The fixed settings come first and the test's own after them; the refusal test's second
    // server.port line must take over from this one for its expected message to hold.
    List<String> all = new ArrayList<String>(List.of("server.port=" + server.getLocalPort(), "selected.data.columns=2",
        "selected.data.columns.0=x", "selected.data.columns.1=y"));
    Collections.addAll(all, settings);
    return (EureqaNodeModel) Nodes.create(EureqaNodeFactory.class, dir, all.toArray(new String[0]));
  }

  /** 30 rows of y = 2x + 1, and a column z. */
  private BufferedDataTable[] line() throws Exception {
    // Row i has x = i*0.5 - 5, from -5.0 to 9.5, y = 2x + 1 and z = i % 7; for i = 3 the line is
    // -3.5,-6.0,3.
    List<String> lines = new ArrayList<String>(List.of("x,y,z"));
    for (int i = 0; i < 30; i++) {
      lines.add((i * 0.5 - 5) + "," + (2 * (i * 0.5 - 5) + 1) + "," + i % 7);
    }
    return new BufferedDataTable[] {Nodes.csv(dir, "line.csv", lines.toArray(new String[0]))};
  }

  /**
   * Runs the node through the runner on a freshly written line table and returns the first
   * output's rows as text.
   */
  private List<List<String>> run(EureqaNodeModel node, ExecutionContext exec) throws Exception {
    return Nodes.rows(NodeRunner.execute(node, line(), exec)[0]);
  }

  @Test
  void configureChecksTheOptionsAndCompilesTheStopCondition() throws Exception {
    DataTableSpec[] in = {line()[0].getDataTableSpec()};
    // The expression stops after >=, so compiling it fails and configure reports the compiler's
    // detail after this prefix.
    InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> node("stop.condition.expression=$timeInSec$ >=").configure(in));
    assertTrue(e.getMessage().startsWith("Problem with stop expression: "), e.getMessage());
    // A zero for normalising the fitness is refused as wrong options.
    e = assertThrows(InvalidSettingsException.class, () -> node("normalise.fitness.by=0").configure(in));
    assertEquals("Wrong options!", e.getMessage());

    // A valid expression mixing || and && compiles, and z, though not a selected column, is
    // accepted as the time column.
    DataTableSpec spec = node("stop.condition.expression=$deltaAge$ > 10 || $deltaComplexity$ < 2 && $generations$ > 500",
        "time.column=z").configure(in)[0];
    assertEquals("EstimatedModels", spec.getName());
    assertEquals(List.of("Formula", "Score", "Complexity", "Fitness", "Age", "JavaFormula", "JavaHeader"),
        Stream.of(0, 1, 2, 3, 4, 5, 6).map(i -> spec.getColumnSpec(i).getName()).toList());
    // The Formula column's properties record the search: the relationship and building blocks left
    // at their defaults, the selected columns and the time column.
    DataColumnProperties p = spec.getColumnSpec(0).getProperties();
    assertEquals("y = f(x)", p.getProperty(EureqaNodeModel.SEARCH_RELATIONSHIP));
    assertEquals("1.23, a, a+b, a-b, a*b, a/b, sin(a), cos(a)", p.getProperty(EureqaNodeModel.SEARCH_BUILDING_BLOCKS));
    assertEquals("x, y", p.getProperty(EureqaNodeModel.COLUMNS_USED));
    assertEquals("z", p.getProperty(EureqaNodeModel.TIME_COLUMN));
  }

  @Test
  void searchFindsAFormulaThatFitsAndTheApplyNodeCompiles() throws Exception {
    // Stops once a formula's fitness falls below 0.01, or after 40 seconds if none does; overtime
    // 0 adds no rounds after the condition holds.
    List<List<String>> rows = run(node("stop.condition.expression=$fitness$ < 0.01 || $timeInSec$ >= 40", "stop.condition.overtime=0"), new ExecutionContext());
    // Picks the row with the smallest Fitness, cell 3, parsed as a number.
    List<String> best = rows.stream().min(Comparator.comparingDouble(r -> Double.parseDouble(r.get(3)))).get();
    assertTrue(Double.parseDouble(best.get(3)) < 0.01, best.toString());
    assertTrue(best.get(5).contains("$x$"), best.get(5));

    // The apply package's FormulaConverter is named in full because this package has a
    // FormulaConverter of its own; its Java text and the JavaHeader cell compile into an
    // EvaluateFormula over x as a Double.
    String java = com.eu.ivi.eureqa.apply.FormulaConverter.toJavaFormula(best.get(0), List.of("x"), null, new LinkedList<String>());
    EvaluateFormula formula = new EvaluateFormula(best.get(6), java, Map.of("x", Double.class));
    formula.set(Map.of("x", 3.0));
    // At x = 3 the line gives 2*3 + 1 = 7; the tolerance of 0.05 admits a formula that only nearly
    // fits.
    assertEquals(7, formula.call(), 0.05);
  }

  @Test
  void previousSolutionsSeedTheSearch() throws Exception {
    // Two seeds separated by an escaped blank line; y = 2*x + 1 fits the data exactly, and one
    // second plus one overtime round is enough for it to be reported.
    List<List<String>> rows = run(node("previous.solutions=y = 2*x^2 + 1\\n\\ny = 2*x + 1", "stop.condition.expression=$timeInSec$ >= 1",
        "stop.condition.overtime=1"), new ExecutionContext());
    // The exact seed must come back unchanged, with fitness 0.0 and the Java text that the
    // converter makes from it.
    assertTrue(rows.stream().anyMatch(r -> r.get(0).equals("y = 2*x + 1") && r.get(3).equals("0.0") && r.get(5).equals("return  2*$x$ + 1 ;")), rows.toString());

    // w is not a selected column, so the seed cannot be parsed, and the node fails with the
    // server's parse message unchanged.
    Exception e = assertThrows(IllegalStateException.class, () -> run(node("previous.solutions=y = 2*w"), new ExecutionContext()));
    assertEquals("Cannot parse the previous solution \"y = 2*w\": unknown variable w", e.getMessage());
  }

  @Test
  void refusalsFailTheNodeWithTheirMessage() throws Exception {
    int closedPort;
    // Opening and closing a socket on port 0 yields a port number on which nothing listens
    // afterwards.
    try (ServerSocket s = new ServerSocket(0)) {
      closedPort = s.getLocalPort();
    }
    Exception e = assertThrows(IllegalStateException.class, () -> run(node("server.port=" + closedPort), new ExecutionContext()));
    assertTrue(e.getMessage().startsWith("Cannot connect to the Eureqa server at 127.0.0.1:" + closedPort), e.getMessage());

    // The data sent holds only the selected columns x and y, so w in the relationship is refused,
    // with the data's symbols named in the message.
    e = assertThrows(IllegalStateException.class, () -> run(node("search.relationship=y = f(x, w)"), new ExecutionContext()));
    assertEquals("Relationship \"y = f(x, w)\": w is no variable of the data [x, y]", e.getMessage());
  }

  @Test
  void aStopConditionThatHoldsAtOnceEndsAfterTheOvertimeRounds() throws Exception {
    List<String> messages = new ArrayList<String>();
    // Collects every message the node sets during the run so that they can be counted.
    ExecutionContext exec = new ExecutionContext() {
      @Override
      public void setMessage(String message) {
        messages.add(message);
      }
    };
    run(node("stop.condition.expression=$timeInSec$ >= 0", "stop.condition.overtime=2"), exec);
    // the server's summary, then the round that met the condition and the two overtime rounds
    assertEquals(4, messages.size(), messages.toString());
  }

  @Test
  void theDialogSavesWhatTheModelLoads() throws Exception {
    // Relationship, fitness metric and time column are set away from their defaults, so the round
    // trip is checked on values that differ from them.
    EureqaNodeModel model = node("search.relationship=y = f(x, z)", "fitness.metric=Squared Error", "time.column=z");
    NodeSettings settings = new NodeSettings();
    model.saveSettingsTo(settings);
    EureqaNodeDialog dialog = new EureqaNodeDialog();
    dialog.loadSettingsFrom(settings, new DataTableSpec[] {line()[0].getDataTableSpec()});
    NodeSettings saved = new NodeSettings();
    dialog.saveSettingsTo(saved);
    model.validateSettings(saved);
    model.loadValidatedSettingsFrom(saved);
    // series.id.column and server.port are compared too, though the first is left at its default.
    for (String key : new String[] {"search.relationship", "fitness.metric", "time.column", "series.id.column", "server.port", "selected.data.columns.1"}) {
      assertEquals(settings.getString(key), saved.getString(key), key);
    }
  }
}
