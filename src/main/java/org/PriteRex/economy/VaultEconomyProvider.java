/*
 * Adapts the economy service that Vault registers to the EconomyProvider calls the plugin makes.
 * initialize has to succeed first: it stores the service in the economy field, and every method
 * except currencySymbol calls that field directly, so after a failed or skipped initialize they
 * throw NullPointerException.
 */
package org.PriteRex.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implementation of the EconomyProvider interface for the Economy registered with Vault.
 */
public class VaultEconomyProvider implements EconomyProvider {
    private final JavaPlugin plugin;
    private Economy economy;

    public VaultEconomyProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialize() {
        // Checked first, so a server without Vault returns false before the services manager is
        // asked for an Economy registration.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // With no registration, no economy plugin has hooked into Vault and the field stays null.
        economy = rsp == null ? null : rsp.getProvider();
        return economy != null;
    }

    @Override
    public double getBalance(Player player) {
        return economy.getBalance(player);
    }

    @Override
    public boolean withdraw(Player player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean deposit(Player player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean has(Player player, double amount) {
        return economy.has(player, amount);
    }

    @Override
    public String format(double amount) {
        return economy.format(amount);
    }

    @Override
    public String currencyName(double amount) {
        // Only an amount of exactly 1.0 takes the singular name; 0.0, 2.0 and 1.5 all take the
        // plural.
        return amount == 1.0 ? economy.currencyNameSingular() : economy.currencyNamePlural();
    }

    @Override
    public String currencySymbol() {
        // Vault's Economy has no symbol of its own; format() puts it in the text.
        return "";
    }
}
