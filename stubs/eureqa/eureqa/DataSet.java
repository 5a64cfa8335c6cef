/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The data: a matrix of values, its column symbols, and optional series id, time and weight per row. */
public class DataSet implements Serializable {
  private static final long serialVersionUID = 1L;
  float[][] x = new float[0][];
  List<String> symbols = new ArrayList<String>();
  List<Integer> r;
  List<Float> t;
  List<Float> w;

  public void setX_(MatrixFloat m) {
    x = new float[m.values.length][];
    for (int i = 0; i < x.length; i++) {
      x[i] = m.values[i].clone();
    }
  }

  public void setX_symbols_(VectorString v) {
    symbols = new ArrayList<String>(v.values);
  }

  public void setR_(VectorInt v) {
    r = new ArrayList<Integer>(v.values);
  }

  public void setT_(VectorFloat v) {
    t = new ArrayList<Float>(v.values);
  }

  public void setW_(VectorFloat v) {
    w = new ArrayList<Float>(v.values);
  }

  public boolean isValid() {
    return problems().isEmpty();
  }

  private List<String> problems() {
    List<String> ret = new ArrayList<String>();
    if (x.length == 0) {
      ret.add("there are no rows");
    }
    if (x.length > 0 && x[0].length != symbols.size()) {
      ret.add(symbols.size() + " symbols name " + x[0].length + " columns");
    }
    String[] names = {"series id", "time", "weight"};
    List<?>[] vectors = {r, t, w};
    for (int i = 0; i < names.length; i++) {
      if (vectors[i] != null && vectors[i].size() != x.length) {
        ret.add("the " + names[i] + " has " + vectors[i].size() + " values for " + x.length + " rows");
      }
    }
    return ret;
  }

  public String summary() {
    return x.length + " rows of " + symbols + (r != null ? ", series id" : "") + (t != null ? ", time" : "")
        + (w != null ? ", weight" : "") + (isValid() ? "" : "; wrong: " + String.join("; ", problems()));
  }

  /** Nothing to release. */
  public void delete() {
  }
}
