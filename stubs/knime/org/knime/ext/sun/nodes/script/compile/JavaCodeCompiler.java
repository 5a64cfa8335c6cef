/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.compile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/** Compiles sources in memory with javax.tools and loads the classes made. */
public class JavaCodeCompiler {
  private JavaFileObject[] sources = new JavaFileObject[0];
  private File[] classpaths = new File[0];
  private final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();

  public void setSources(JavaFileObject[] sources) {
    this.sources = sources.clone();
  }

  public void setClasspaths(File[] classpaths) {
    this.classpaths = classpaths.clone();
  }

  public void compile() throws CompilationFailedException {
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
    JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(javac.getStandardFileManager(diagnostics, null, null)) {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
        return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
          @Override
          public OutputStream openOutputStream() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            classes.put(className, out);
            return out;
          }
        };
      }
    };
    List<String> options = new ArrayList<String>();
    if (classpaths.length > 0) {
      options.add("-classpath");
      options.add(String.join(File.pathSeparator, Arrays.stream(classpaths).map(File::getPath).toArray(String[]::new)));
    }
    if (!javac.getTask(null, files, diagnostics, options, null, Arrays.asList(sources)).call()) {
      StringBuilder message = new StringBuilder();
      diagnostics.getDiagnostics().forEach(d -> message.append(d.getMessage(null)).append('\n'));
      throw new CompilationFailedException(message.toString().trim());
    }
  }

  public ClassLoader createClassLoader(ClassLoader parent) {
    return new ClassLoader(parent) {
      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        ByteArrayOutputStream bytes = classes.get(name);
        if (bytes == null) {
          throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes.toByteArray(), 0, bytes.size());
      }
    };
  }
}
