/*
 * Reports whether the java.runtime.name property starts with Android Runtime, computing this once
 * per instance.
 */
package app.util;

public class RuntimeDetector {
    /**
     * Null until the first isAndroid call.
     */
    private Boolean androidCache = null;

    public boolean isAndroid() {
        if (androidCache == null) {
            final String JAVA_RUNTIME_NAME = System.getProperty("java.runtime.name");
            androidCache = (JAVA_RUNTIME_NAME != null && JAVA_RUNTIME_NAME.startsWith("Android Runtime"));
        }

        return androidCache;
    }

}
