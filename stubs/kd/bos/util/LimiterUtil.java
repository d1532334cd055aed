package kd.bos.util;

/**
 * Stand-in for the host platform's LimiterUtil: the system has finished booting once the host sets
 * the system property "bos.system.boot.finished" to true.
 */
public class LimiterUtil {

    public static boolean isSystemBootFinish() {
        return Boolean.getBoolean("bos.system.boot.finished");
    }
}
