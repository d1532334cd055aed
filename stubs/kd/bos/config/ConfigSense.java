package kd.bos.config;

/**
 * Stand-in for the host platform's ConfigSense: the kinds of saas configuration.
 */
public enum ConfigSense {
    CapacityLimit
}
