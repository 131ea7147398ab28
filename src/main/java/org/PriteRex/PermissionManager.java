/*
 * Answers permission questions for the auction house, and works out each player's listing and
 * duration limits. Both limits are resolved in the same order: an "unlimited" node, then numbered
 * nodes scanned from highest down, then the best matching group from config, with the config
 * default as the floor. Results are cached by player name until clearCache or clearAllCaches is
 * called, so permission changes are not seen until then.
 */
package org.PriteRex;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PermissionManager {
    private final JavaPlugin plugin;
    /**
     * Default and group limits are read once in the constructor and never change afterwards.
     */
    private final int defaultMaxListings;
    private final Map<String, Integer> maxListingsPerGroup;
    private final int defaultMaxDuration;
    private final Map<String, Integer> maxDurationPerGroup;
    /**
     * Keyed by player name, not UUID. Entries never expire on their own.
     */
    private final Map<String, Integer> playerListingLimitCache;
    private final Map<String, Integer> playerDurationLimitCache;

    public PermissionManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.maxListingsPerGroup = new HashMap<>();
        this.maxDurationPerGroup = new HashMap<>();
        this.playerListingLimitCache = new HashMap<>();
        this.playerDurationLimitCache = new HashMap<>();
        // A missing "permissions" section gives defaults of 5 and 24 and no groups.
        ConfigurationSection permConfig = plugin.getConfig().getConfigurationSection("permissions");
        if (permConfig == null) {
            this.defaultMaxListings = 5;
            this.defaultMaxDuration = 24;
        } else {
            // Dotted paths such as "listing.default" read the nested key default under listing.
            this.defaultMaxListings = permConfig.getInt("listing.default", 5);
            this.defaultMaxDuration = permConfig.getInt("duration.default", 24);
            ConfigurationSection listingGroups = permConfig.getConfigurationSection("listing.groups");
            if (listingGroups != null) {
                for (String group : listingGroups.getKeys(false)) {
                    // Group keys are lower-cased and checked as the permission
                    // "priterex.group.<key>".
                    maxListingsPerGroup.put(group.toLowerCase(), listingGroups.getInt(group));
                }
            }
            ConfigurationSection durationGroups = permConfig.getConfigurationSection("duration.groups");
            if (durationGroups != null) {
                for (String group : durationGroups.getKeys(false)) {
                    // Duration groups are lower-cased the same way and checked against the same
                    // "priterex.group.<key>" nodes as listing groups.
                    maxDurationPerGroup.put(group.toLowerCase(), durationGroups.getInt(group));
                }
            }
        }
    }

    public boolean canUseAuctionHouse(Player player) {
        return player.hasPermission("priterex.use");
    }

    public boolean isAdmin(Player player) {
        return player.hasPermission("priterex.admin");
    }

    public int getMaxListings(Player player) {
        String playerName = player.getName();
        // A cached value wins even if the player's permissions have changed since it was stored.
        if (playerListingLimitCache.containsKey(playerName)) {
            return playerListingLimitCache.get(playerName);
        }
        if (player.hasPermission("priterex.limit.unlimited")) {
            // The "unlimited" node is cached as the fixed value 9999.
            int limit = 9999;
            playerListingLimitCache.put(playerName, limit);
            return limit;
        }
        String permPrefix = "priterex.limit.";
        // Scanning downward makes the first hit the highest. A player with limit.10 and limit.25
        // gets 25. Nodes above 100 are never checked, and a miss costs 100 permission lookups.
        for (int i = 100; i > 0; i--) {
            if (player.hasPermission(permPrefix + i)) {
                playerListingLimitCache.put(playerName, i);
                return i;
            }
        }
        // Groups can only raise the limit above the default. With default 5 and groups vip=10 and
        // mvp=20, a player in both gets 20, and a group set to 3 leaves them at 5.
        int highestLimit = defaultMaxListings;
        for (Map.Entry<String, Integer> entry : maxListingsPerGroup.entrySet()) {
            if (player.hasPermission("priterex.group." + entry.getKey())) {
                if (entry.getValue() > highestLimit) {
                    highestLimit = entry.getValue();
                }
            }
        }
        playerListingLimitCache.put(playerName, highestLimit);
        return highestLimit;
    }

    public int getMaxDuration(Player player) {
        String playerName = player.getName();
        if (playerDurationLimitCache.containsKey(playerName)) {
            return playerDurationLimitCache.get(playerName);
        }
        if (player.hasPermission("priterex.duration.unlimited")) {
            // The duration "unlimited" node maps to 168, the top of the numbered range scanned
            // below.
            int duration = 168;
            playerDurationLimitCache.put(playerName, duration);
            return duration;
        }
        String permPrefix = "priterex.duration.";
        // Numbered duration nodes run from 168 down to 1, and the highest held node wins.
        for (int i = 168; i > 0; i--) {
            if (player.hasPermission(permPrefix + i)) {
                playerDurationLimitCache.put(playerName, i);
                return i;
            }
        }
        // Same group rule as listings: the default is the floor, and the largest matching group
        // value wins.
        int highestDuration = defaultMaxDuration;
        for (Map.Entry<String, Integer> entry : maxDurationPerGroup.entrySet()) {
            if (player.hasPermission("priterex.group." + entry.getKey())) {
                if (entry.getValue() > highestDuration) {
                    highestDuration = entry.getValue();
                }
            }
        }
        playerDurationLimitCache.put(playerName, highestDuration);
        return highestDuration;
    }

    public boolean canBypassFees(Player player) {
        return player.hasPermission("priterex.bypass.fees");
    }

    public boolean canBypassCooldown(Player player) {
        return player.hasPermission("priterex.bypass.cooldown");
    }

    public boolean canBypassItemRestrictions(Player player) {
        return player.hasPermission("priterex.bypass.itemrestrictions");
    }

    public boolean canExceedMaxPrice(Player player) {
        return player.hasPermission("priterex.bypass.maxprice");
    }

    public boolean canListBelowMinPrice(Player player) {
        return player.hasPermission("priterex.bypass.minprice");
    }

    /**
     * Call after a player's permissions or groups change so the next lookup recomputes both
     * limits.
     */
    public void clearCache(String playerName) {
        playerListingLimitCache.remove(playerName);
        playerDurationLimitCache.remove(playerName);
    }

    public void clearAllCaches() {
        playerListingLimitCache.clear();
        playerDurationLimitCache.clear();
    }
}
