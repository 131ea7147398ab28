/*
 * Connects the PlayerPoints plugin to EconomyProvider through reflection, so there is no
 * compile-time dependency. initialize finds the enabled plugin, gets its API object through
 * getAPI, and caches the look, take and give methods keyed by UUID with int amounts. The balance,
 * withdraw, deposit and has calls invoke those cached methods with the player's UUID and truncate
 * double amounts to int points. Until initialize succeeds the cached fields stay null, so those
 * calls throw inside their try blocks, log the error and return 0.0 or false.
 */
package org.PriteRex.economy;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implementation of the EconomyProvider interface for PlayerPoints.
 */
public class PlayerPointsEconomyProvider implements EconomyProvider {
    private final JavaPlugin plugin;
    /**
     * Null until initialize succeeds, like the three Method fields below.
     */
    private Object playerPointsAPI;
    private Method lookMethod;
    private Method takeMethod;
    private Method giveMethod;

    public PlayerPointsEconomyProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialize() {
        Plugin playerPointsPlugin = Bukkit.getPluginManager().getPlugin("PlayerPoints");

        // A plugin that is installed but disabled is treated the same as a missing one.
        if (playerPointsPlugin == null || !playerPointsPlugin.isEnabled()) {
            plugin.getLogger().severe("PlayerPoints plugin not found or not enabled!");
            return false;
        }

        try {
            // Using reflection to avoid hard dependency on PlayerPoints
            Method getAPIMethod = playerPointsPlugin.getClass().getMethod("getAPI");
            playerPointsAPI = getAPIMethod.invoke(playerPointsPlugin);

            Class<?> apiClass = playerPointsAPI.getClass();
            lookMethod = apiClass.getMethod("look", UUID.class);
            // The lookup needs the exact parameter types UUID and primitive int; any mismatch
            // throws NoSuchMethodException, which the catch turns into false.
            takeMethod = apiClass.getMethod("take", UUID.class, int.class);
            giveMethod = apiClass.getMethod("give", UUID.class, int.class);

            plugin.getLogger().info("Successfully hooked into PlayerPoints economy!");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to hook into PlayerPoints: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public double getBalance(Player player) {
        try {
            // The cast expects look to return an Integer; any other type throws and falls into the
            // 0.0 path.
            Integer balance = (Integer) lookMethod.invoke(playerPointsAPI, player.getUniqueId());
            return balance.doubleValue();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting PlayerPoints balance: " + e.getMessage(), e);
            return 0.0;
        }
    }

    @Override
    public boolean withdraw(Player player, double amount) {
        try {
            // The cast drops the fraction toward zero, so withdrawing 12.9 takes 12 points and 0.5
            // takes none.
            int points = (int) amount;
            return (boolean) takeMethod.invoke(playerPointsAPI, player.getUniqueId(), points);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error withdrawing PlayerPoints: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean deposit(Player player, double amount) {
        try {
            int points = (int) amount;
            return (boolean) giveMethod.invoke(playerPointsAPI, player.getUniqueId(), points);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error depositing PlayerPoints: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean has(Player player, double amount) {
        try {
            int points = (int) amount;
            // Both sides are whole points, so a balance of 12 passes a check for 12.9.
            int balance = (int) lookMethod.invoke(playerPointsAPI, player.getUniqueId());
            return balance >= points;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking PlayerPoints balance: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String format(double amount) {
        int points = (int) amount;
        // The truncated value chooses the noun too, so 1.7 formats as "1 point".
        return points + " " + currencyName(points);
    }

    @Override
    public String currencyName(double amount) {
        return amount == 1.0 ? "point" : "points";
    }

    @Override
    public String currencySymbol() {
        return "";
    }
}
