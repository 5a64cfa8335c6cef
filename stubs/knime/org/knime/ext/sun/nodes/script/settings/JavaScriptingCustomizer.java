/* Stand-in for KNIME, the host program (not available here): only what this plug-in calls. */
package org.knime.ext.sun.nodes.script.settings;

/** What a Java snippet node may offer; the plain one offers everything used here. */
public class JavaScriptingCustomizer {
}
