/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.compile;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/** The source of a class, held in a string. */
public class InMemorySourceJavaFileObject extends SimpleJavaFileObject {
  private final String source;

  public InMemorySourceJavaFileObject(String className, String source) {
    super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
    this.source = source;
  }

  @Override
  public CharSequence getCharContent(boolean ignoreEncodingErrors) {
    return source;
  }
}
