/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

public class MatrixFloat {
  final float[][] values;

  public MatrixFloat(int rows, int columns) {
    values = new float[rows][columns];
  }

  public void insertElement(int row, int column, float value) {
    values[row][column] = value;
  }

  /** Nothing to release. */
  public void delete() {
  }
}
