/*
 * Tests the node that applies a found formula to a table. Each test builds the node through
 * Nodes.create from key=value settings and passes it CSV tables in three ports: the rows to
 * compute, a table whose Formula column holds the formula under test above a second row y = 0, and
 * an optional history table, null when absent. Calling NodeRunner.execute is expected to fail on
 * the licence, so the other tests call the model's execute directly and read its first output as
 * text through Nodes.rows. All files go to the per-test temporary directory, and a reused file
 * name overwrites the earlier file.
 */
package com.eu.ivi.eureqa.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eu.ivi.eureqa.Nodes;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeRunner;
import org.knime.core.node.NodeSettings;

/** The apply node's licence expired; past configure, its execute is called with the settings set. */
class EureqaApplyNodeModelTest {
  @TempDir
  Path dir;

  /**
   * The node as the runner builds it, with the given key=value lines written after the defaults in
   * its settings file; the cast holds because this factory's model is the apply node's.
   */
  private EureqaApplyNodeModel node(String... settings) throws Exception {
    return (EureqaApplyNodeModel) Nodes.create(EureqaApplyNodeFactory.class, dir, settings);
  }

  /**
   * Quoting the formula keeps a comma in it, as in delay(x, 2), inside one cell; the trailing y =
   * 0 row lets the tests show that only the first formula is applied.
   */
  private BufferedDataTable formulas(String formula) throws Exception {
    return Nodes.csv(dir, "formulas.csv", "Formula", "\"" + formula + "\"", "y = 0");
  }

  /** The cells of the last column. */
  private static List<String> last(BufferedDataTable table) {
    // The result column comes last in each output row, so r.get(r.size() - 1) is its cell; rows
    // keep their input order.
    return Nodes.rows(table).stream().map(r -> r.get(r.size() - 1)).collect(Collectors.toList());
  }

  @Test
  void configureFailsOnTheExpiredLicence() throws Exception {
    BufferedDataTable input = Nodes.csv(dir, "in.csv", "x", "1");
    // Going through the runner, with no history table in the third port, must end in
    // InvalidSettingsException carrying exactly this message.
    InvalidSettingsException e = assertThrows(InvalidSettingsException.class,
        () -> NodeRunner.execute(node(), new BufferedDataTable[] {input, formulas("y = x"), null}, new ExecutionContext()));
    assertEquals("Licence expired.", e.getMessage());
  }

  @Test
  void appliesTheFirstFormulaToEveryRow() throws Exception {
    BufferedDataTable input = Nodes.csv(dir, "in.csv", "x,z", "1,2.0", "-3,0.5");
    String formula = "y = x*x^2/z + abs(z) - 3*(x + 1)^2 + abs(sqrt(sqrt(x^4)))";
    // The settings name the input columns x and z and the Formula column, and copy formula=true
    // puts the formula text in each output row ahead of the result.
    BufferedDataTable out = node("override properties=true", "columns=2", "columns.0=x", "columns.1=z", "formula=Formula",
        "copy formula=true").execute(new BufferedDataTable[] {input, formulas(formula), null}, new ExecutionContext())[0];
    // For x = 1, z = 2: 1*1/2 + 2 - 3*4 + sqrt(sqrt(1)) = 0.5 + 2 - 12 + 1 = -8.5; for x = -3, z =
    // 0.5: -27/0.5 + 0.5 - 3*4 + sqrt(sqrt(81)) = -54 + 0.5 - 12 + 3 = -62.5.
    assertEquals(List.of(List.of("1", "2.0", formula, "-8.5"), List.of("-3", "0.5", formula, "-62.5")), Nodes.rows(out));
  }

  @Test
  void timeSeriesTakeTheirHistoryFromTheThirdPort() throws Exception {
    BufferedDataTable input = Nodes.csv(dir, "in.csv", "x,time", "100,10", "110,11");
    BufferedDataTable history = Nodes.csv(dir, "history.csv", "time,x", "6,60", "7,70", "8,80", "9,90");
    // One node, reading x and the time column time, is reused for both formulas below.
    EureqaApplyNodeModel node = node("override properties=true", "columns=1", "columns.0=x", "formula=Formula", "time=time");
    // The history table holds times 6 to 9; delay_var(x, 2) at time 10 reads x at time 8, which is
    // 80, and at time 11 reads x at time 9, which is 90, so these values come from the third port
    // and not from the input rows.
    assertEquals(List.of("80.0", "90.0"), last(node.execute(new BufferedDataTable[] {input, formulas("y = delay_var(x, 2)"), history}, new ExecutionContext())[0]));
    assertEquals(List.of("85.0", "90.0"), last(node.execute(new BufferedDataTable[] {input, formulas("y = sma(x, 3)"), history}, new ExecutionContext())[0]));
    // Without a history table the input is the history; delay and integral read x at their own time.
    BufferedDataTable series = Nodes.csv(dir, "series.csv", "time,x", "5,50", "6,64", "7,70");
    // delay(x, 1) at time 6 reads x at time 5, 50, and at time 7 reads 64; at time 5 there is no
    // earlier x and the result is still the first value, 50.
    assertEquals(List.of("50.0", "50.0", "64.0"), last(node.execute(new BufferedDataTable[] {series, formulas("y = delay(x, 1)"), null}, new ExecutionContext())[0]));
    assertEquals(List.of("50.0", "51.166666666666664", "53.42857142857143"), last(node.execute(new BufferedDataTable[] {series, formulas("y = integral(x)"), null}, new ExecutionContext())[0]));
    // x is not taken for the start of x1; a missing x gives a missing result, and its history is interpolated.
    BufferedDataTable gap = Nodes.csv(dir, "gap.csv", "time,x,x1", "5,50,1", "6,,2", "7,70,3");
    EureqaApplyNodeModel two = node("override properties=true", "columns=2", "columns.0=x", "columns.1=x1", "formula=Formula", "time=time");
    // At time 5, 50 + 1 = 51; at time 6 x is empty and the result is missing, shown as ?; at time
    // 7 the delayed x at time 6 is interpolated between 50 and 70 to 60, and 60 + 3 = 63.
    assertEquals(List.of("51.0", "?", "63.0"), last(two.execute(new BufferedDataTable[] {gap, formulas("y = delay(x, 1) + x1"), null}, new ExecutionContext())[0]));
  }

  @Test
  void theDialogSavesWhatTheModelLoads() throws Exception {
    // The model's settings make a round trip through the dialog: it loads them with the specs of
    // the data and formula tables and no history spec, saves them, and the model must validate and
    // load what was saved.
    EureqaApplyNodeModel model = node("override properties=true", "columns=1", "columns.0=x", "formula=Formula", "result column=fit");
    NodeSettings settings = new NodeSettings();
    model.saveSettingsTo(settings);
    EureqaApplyNodeDialog dialog = new EureqaApplyNodeDialog();
    dialog.loadSettingsFrom(settings, new DataTableSpec[] {Nodes.csv(dir, "in.csv", "x,time", "1,2").getDataTableSpec(),
        formulas("y = x").getDataTableSpec(), null});
    NodeSettings saved = new NodeSettings();
    dialog.saveSettingsTo(saved);
    model.validateSettings(saved);
    model.loadValidatedSettingsFrom(saved);
    // time and copy formula are not set above, so their defaults must also come through the round
    // trip unchanged.
    for (String key : new String[] {"override properties", "columns.0", "formula", "time", "result column", "copy formula"}) {
      assertEquals(settings.getString(key), saved.getString(key), key);
    }
  }
}
