package com.eu.ivi.eureqa;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeRunner;

/** Creates nodes and tables as the runner does. */
public final class Nodes {
  private Nodes() {
  }

  /**
   * The node registered with the factory, its settings file written with the defaults and then
   * with the given "key=value" lines, loaded as the runner loads it.
   */
  public static NodeModel create(Class<?> factory, Path dir, String... settings) throws Exception {
    NodeModel model = NodeRunner.createFactory(factory.getName()).createNodeModel();
    File file = dir.resolve(factory.getSimpleName() + ".settings").toFile();
    Files.deleteIfExists(file.toPath());
    NodeRunner.loadSettings(model, file);
    List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath()));
    lines.addAll(Arrays.asList(settings));
    Files.write(file.toPath(), lines);
    NodeRunner.loadSettings(model, file);
    return model;
  }

  public static BufferedDataTable csv(Path dir, String name, String... lines) throws Exception {
    Path file = dir.resolve(name);
    Files.write(file, Arrays.asList(lines));
    return NodeRunner.readCsv(file.toFile());
  }

  /** The cells of each row as text. */
  public static List<List<String>> rows(BufferedDataTable table) {
    List<List<String>> ret = new ArrayList<List<String>>();
    for (DataRow row : table) {
      List<String> cells = new ArrayList<String>();
      for (int i = 0; i < row.getNumCells(); i++) {
        cells.add(row.getCell(i).toString());
      }
      ret.add(cells);
    }
    return ret;
  }
}
