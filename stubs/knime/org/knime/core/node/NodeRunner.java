/*
 * Stand-in for KNIME, the host program (not available here): the host's part, and no more. It
 * creates a node registered in plugin.xml from its factory, loads its settings file, reads one CSV
 * file per input port, then configures and executes the node and prints the output table as CSV;
 * or, with --dialog, shows the node's dialog and saves what it holds into the settings file.
 */
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;

public final class NodeRunner {
  private static final String USAGE = "usage: NodeRunner [--dialog] <node factory class> <settings file> [<input CSV file> ...]";

  private NodeRunner() {
  }

  public static void main(String[] args) {
    boolean dialog = args.length > 0 && args[0].equals("--dialog");
    int first = dialog ? 1 : 0;
    if (args.length < first + 2) {
      System.err.println(USAGE);
      System.exit(2);
    }
    try {
      NodeFactory<?> factory = createFactory(args[first]);
      NodeModel model = factory.createNodeModel();
      File settingsFile = new File(args[first + 1]);
      loadSettings(model, settingsFile);
      BufferedDataTable[] inputs = new BufferedDataTable[model.inPorts.length];
      for (int i = 0; i < inputs.length; i++) {
        if (first + 2 + i < args.length) {
          inputs[i] = readCsv(new File(args[first + 2 + i]));
        } else if (!model.inPorts[i].isOptional()) {
          throw new InvalidSettingsException("Input port " + i + " needs a CSV file. " + USAGE);
        }
      }
      if (dialog) {
        showDialog(factory.createNodeDialogPane(), model, settingsFile, specs(inputs));
      } else {
        printCsv(execute(model, inputs, new ExecutionContext())[0]);
      }
    } catch (Exception e) {
      System.err.println("ERROR: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
      System.exit(1);
    }
  }

  /** Creates the factory of a node that plugin.xml registers. */
  public static NodeFactory<?> createFactory(String factoryClass) throws Exception {
    String plugin;
    try (InputStream in = NodeRunner.class.getResourceAsStream("/plugin.xml")) {
      plugin = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // A text search stands in for KNIME's reading of the node extension in plugin.xml.
    if (!plugin.contains("factory-class=\"" + factoryClass + "\"")) {
      throw new InvalidSettingsException("No node with the factory " + factoryClass + " is registered in plugin.xml");
    }
    return (NodeFactory<?>) Class.forName(factoryClass).getConstructor().newInstance();
  }

  /** Validates and loads the settings file; one that does not exist is first written with the defaults. */
  public static void loadSettings(NodeModel model, File file) throws IOException, InvalidSettingsException {
    if (!file.exists()) {
      NodeSettings defaults = new NodeSettings();
      model.saveSettingsTo(defaults);
      defaults.save(file);
      System.err.println("Wrote the node's default settings to " + file);
    }
    NodeSettings settings = NodeSettings.load(file);
    model.validateSettings(settings);
    model.loadValidatedSettingsFrom(settings);
  }

  /** Configures, then executes; Ctrl-C cancels the execution and waits for its end. */
  public static BufferedDataTable[] execute(NodeModel model, BufferedDataTable[] inputs, ExecutionContext exec) throws Exception {
    // The specs that configure returns are dropped here; KNIME compares them with the executed
    // output.
    model.configure(specs(inputs));
    CountDownLatch done = new CountDownLatch(1);
    Thread cancel = new Thread(() -> {
      exec.cancel();
      try {
        done.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    Runtime.getRuntime().addShutdownHook(cancel);
    try {
      return model.execute(inputs, exec);
    } finally {
      done.countDown();
      try {
        Runtime.getRuntime().removeShutdownHook(cancel);
      } catch (IllegalStateException e) {
        // shutting down already: the hook has seen the end
      }
    }
  }

  private static DataTableSpec[] specs(BufferedDataTable[] tables) {
    DataTableSpec[] ret = new DataTableSpec[tables.length];
    for (int i = 0; i < tables.length; i++) {
      ret[i] = tables[i] == null ? null : tables[i].getDataTableSpec();
    }
    return ret;
  }

  /**
   * The header line names the columns; a column whose values are all integers is an int column,
   * all numbers a double column, otherwise a string column. An empty field is a missing cell.
   */
  public static BufferedDataTable readCsv(File file) throws IOException {
    List<String[]> lines = new ArrayList<String[]>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (!line.isBlank()) {
        lines.add(split(line));
      }
    }
    if (lines.isEmpty()) {
      throw new IOException("No header line in " + file);
    }
    String[] names = lines.remove(0);
    DataColumnSpec[] columns = new DataColumnSpec[names.length];
    for (int c = 0; c < names.length; c++) {
      boolean ints = true;
      boolean numbers = true;
      for (String[] line : lines) {
        String field = c < line.length ? line[c] : "";
        ints &= field.isEmpty() || field.matches("[-+]?\\d{1,9}");
        numbers &= field.isEmpty() || isNumber(field);
      }
      DataType type = ints ? IntCell.TYPE : numbers ? DoubleCell.TYPE : StringCell.TYPE;
      columns[c] = new DataColumnSpecCreator(names[c], lines.isEmpty() ? StringCell.TYPE : type).createSpec();
    }
    List<DataRow> rows = new ArrayList<DataRow>();
    for (String[] line : lines) {
      DataCell[] cells = new DataCell[names.length];
      for (int c = 0; c < names.length; c++) {
        String field = c < line.length ? line[c] : "";
        DataType type = columns[c].getType();
        cells[c] = field.isEmpty() ? DataType.getMissingCell()
            : type.equals(IntCell.TYPE) ? new IntCell(Integer.parseInt(field.replace("+", "")))
            : type.equals(DoubleCell.TYPE) ? new DoubleCell(Double.parseDouble(field)) : new StringCell(field);
      }
      rows.add(new DefaultRow(null, cells));
    }
    return new BufferedDataTable(new DataTableSpec(file.getName(), columns), rows);
  }

  private static boolean isNumber(String field) {
    try {
      Double.parseDouble(field);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** Splits a CSV line at commas outside double quotes; "" in quotes is one quote. */
  private static String[] split(String line) {
    List<String> fields = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        field.append(c);
        i++;
      } else if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        fields.add(field.toString().trim());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    fields.add(field.toString().trim());
    return fields.toArray(new String[0]);
  }

  public static void printCsv(BufferedDataTable table) {
    List<String> names = new ArrayList<String>();
    table.getDataTableSpec().forEach(column -> names.add(quote(column.getName())));
    System.out.println(String.join(",", names));
    for (DataRow row : table) {
      List<String> fields = new ArrayList<String>();
      for (int i = 0; i < row.getNumCells(); i++) {
        fields.add(row.getCell(i).isMissing() ? "" : quote(row.getCell(i).toString()));
      }
      System.out.println(String.join(",", fields));
    }
  }

  private static String quote(String field) {
    return field.contains(",") || field.contains("\"") || field.contains("\n")
        ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
  }

  /** OK saves the dialog's settings once the model has validated them; an error keeps the window open. */
  private static void showDialog(NodeDialogPane pane, NodeModel model, File settingsFile, DataTableSpec[] specs) throws Exception {
    CountDownLatch closed = new CountDownLatch(1);
    SwingUtilities.invokeAndWait(() -> {
      NodeSettings current = new NodeSettings();
      model.saveSettingsTo(current);
      pane.loadSettingsFrom(current, specs);
      JDialog window = new JDialog((Frame) null, settingsFile.getName());
      JButton ok = new JButton("OK");
      JButton cancel = new JButton("Cancel");
      ok.addActionListener(e -> {
        try {
          NodeSettings settings = new NodeSettings();
          pane.saveSettingsTo(settings);
          model.validateSettings(settings);
          settings.save(settingsFile);
          window.dispose();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(window, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      });
      cancel.addActionListener(e -> window.dispose());
      JPanel buttons = new JPanel();
      buttons.add(ok);
      buttons.add(cancel);
      window.add(pane.getPanel(), BorderLayout.CENTER);
      window.add(buttons, BorderLayout.SOUTH);
      window.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          closed.countDown();
        }
      });
      window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      window.pack();
      window.setVisible(true);
    });
    closed.await();
    System.exit(0);
  }
}
