// Stand-in for Vault's Economy service: the members PriteRex calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Real Vault also declares account and bank methods.
 */
public interface Economy {
    String getName();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
