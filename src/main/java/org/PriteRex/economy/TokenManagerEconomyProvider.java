/*
 * Connects the TokenManager plugin to EconomyProvider through reflection. initialize checks that
 * the plugin is enabled, loads the TokenManager API class by name, gets the instance from its
 * static getInstance, and caches the getTokens, removeTokens and addTokens methods, which take a
 * Player and a long amount. getBalance and has read an Optional from getTokens and treat an empty
 * one as 0.0 or false. withdraw and deposit truncate the double amount to whole tokens. Any
 * reflection or cast failure is logged and returns 0.0 or false, which also covers calls made
 * before initialize succeeds.
 */
package org.PriteRex.economy;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implementation of the EconomyProvider interface for TokenManager.
 */
public class TokenManagerEconomyProvider implements EconomyProvider {
    private final JavaPlugin plugin;
    /**
     * Null until initialize succeeds, like the three Method fields below.
     */
    private Object tokenAPI;
    private Method getTokensMethod;
    private Method removeTokensMethod;
    private Method addTokensMethod;

    public TokenManagerEconomyProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialize() {
        Plugin tokenManagerPlugin = Bukkit.getPluginManager().getPlugin("TokenManager");

        if (tokenManagerPlugin == null || !tokenManagerPlugin.isEnabled()) {
            plugin.getLogger().severe("TokenManager plugin not found or not enabled!");
            return false;
        }

        try {
            // Using reflection to avoid hard dependency on TokenManager
            Class<?> tokenManagerClass = Class.forName("me.realized.tokenmanager.api.TokenManager");
            Method getInstanceMethod = tokenManagerClass.getMethod("getInstance");
            // The receiver is null because getInstance is static; a null result means there is no
            // API instance, so the hook fails.
            tokenAPI = getInstanceMethod.invoke(null);

            if (tokenAPI == null) {
                plugin.getLogger().severe("Failed to get TokenManager API instance!");
                return false;
            }

            Class<?> apiClass = tokenAPI.getClass();
            // Methods are resolved on the runtime class of the instance, and each needs the exact
            // types Player and primitive long.
            getTokensMethod = apiClass.getMethod("getTokens", Player.class);
            removeTokensMethod = apiClass.getMethod("removeTokens", Player.class, long.class);
            addTokensMethod = apiClass.getMethod("addTokens", Player.class, long.class);

            plugin.getLogger().info("Successfully hooked into TokenManager economy!");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to hook into TokenManager: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public double getBalance(Player player) {
        try {
            Optional<?> optional = (Optional<?>) getTokensMethod.invoke(tokenAPI, player);
            // An empty Optional is read as a zero balance rather than an error.
            if (!optional.isPresent()) return 0.0;
            Number tokens = (Number) optional.get();
            return tokens.doubleValue();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting TokenManager balance: " + e.getMessage(), e);
            return 0.0;
        }
    }

    @Override
    public boolean withdraw(Player player, double amount) {
        try {
            // The cast drops the fraction toward zero, so 7.99 becomes 7 tokens and -2.5 becomes
            // -2.
            long tokens = (long) amount;
            return (boolean) removeTokensMethod.invoke(tokenAPI, player, tokens);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error withdrawing tokens: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean deposit(Player player, double amount) {
        try {
            long tokens = (long) amount;
            return (boolean) addTokensMethod.invoke(tokenAPI, player, tokens);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error depositing tokens: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean has(Player player, double amount) {
        try {
            Optional<?> optional = (Optional<?>) getTokensMethod.invoke(tokenAPI, player);
            if (!optional.isPresent()) return false;
            Number tokens = (Number) optional.get();
            // Both sides are compared as whole tokens, so a balance of 7 passes a check for 7.5.
            return tokens.longValue() >= (long) amount;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking token balance: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String format(double amount) {
        long tokens = (long) amount;
        // The truncated value chooses the noun, so 1.5 formats as "1 token".
        return tokens + " " + currencyName(tokens);
    }

    @Override
    public String currencyName(double amount) {
        return amount == 1.0 ? "token" : "tokens";
    }

    @Override
    public String currencySymbol() {
        return "";
    }
}
