package kd.bos.config;

/**
 * Stand-in for the host platform's SaasLayer: the classpath paths of a sense's saas config files
 * come from the system property "saas.config.&lt;sense&gt;", comma-separated.
 */
public class SaasLayer {

    public static String[] getConfigByType(ConfigSense sense) {
        String paths = System.getProperty("saas.config." + sense.name());
        return paths == null || paths.isEmpty() ? new String[0] : paths.split(",");
    }
}
