package kd.bos.bundle;

/**
 * Stand-in for the host platform's resource bundles: always the default text, formatted with the
 * arguments.
 */
public class Resources {

    public static String get(String project, String key, String defaultText, Object... args) {
        return String.format(defaultText, args);
    }
}
