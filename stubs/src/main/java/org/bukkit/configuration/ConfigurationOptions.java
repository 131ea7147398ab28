// Stand-in for the Bukkit API's ConfigurationOptions.
package org.bukkit.configuration;

/**
 * No pathSeparator here, unlike Bukkit.
 */
public class ConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
