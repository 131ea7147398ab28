package org.PriteRex;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A class to check for updates to the plugin
 */
public class Updater {
    private final JavaPlugin plugin;
    private final String currentVersion;
    private final String versionCheckUrl;
    private final Logger logger;
    /**
     * Both fields are written from the async task in checkForUpdates as well as by the
     * constructor.
     */
    private String latestVersion;
    private boolean updateAvailable;

    /**
     * Creates a new Updater instance
     *
     * @param plugin The plugin instance
     * @param currentVersion The current version of the plugin
     * @param versionCheckUrl The URL to check for updates
     */
    public Updater(JavaPlugin plugin, String currentVersion, String versionCheckUrl) {
        this.plugin = plugin;
        this.currentVersion = currentVersion;
        this.versionCheckUrl = versionCheckUrl;
        this.logger = plugin.getLogger();
        this.updateAvailable = false;
        // Latest starts equal to current, so callers see "no update" before any check has run.
        this.latestVersion = currentVersion;
    }

    /**
     * Runs the update check asynchronously; checking is currently disabled,
     * so this only logs a notice and keeps the current version as latest.
     */
    public void checkForUpdates() {
        // Runs off the main thread. It only logs and resets both fields to the "no update" state.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            logger.info("Version checking is currently disabled for PriteRex.");
            logger.info("Please provide a version check URL in the next update to enable this feature.");
            updateAvailable = false;
            latestVersion = currentVersion;
        });
    }

    /**
     * Checks if an update is available
     * @return true if an update is available, false otherwise
     */
    public boolean isUpdateAvailable() {
        // No code here ever sets this to true, so it always returns false.
        return updateAvailable;
    }

    /**
     * Gets the latest version
     * @return The latest version string
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Gets the current version
     * @return The current version string
     */
    public String getCurrentVersion() {
        return currentVersion;
    }
}
