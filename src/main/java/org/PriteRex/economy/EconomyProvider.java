package org.PriteRex.economy;

import org.bukkit.entity.Player;

/**
 * Interface for economy providers that handle player currency.
 */
public interface EconomyProvider {
    /**
     * Initialize the economy provider.
     * @return true if initialization was successful, false otherwise.
     */
    boolean initialize();

    /**
     * Get the balance of a player.
     * @param player The player to get the balance of.
     * @return The player's balance.
     */
    double getBalance(Player player);

    /**
     * Withdraw a specified amount from a player's balance.
     * @param player The player to withdraw from.
     * @param amount The amount to withdraw.
     * @return true if the withdrawal was successful, false otherwise.
     */
    boolean withdraw(Player player, double amount);

    /**
     * Deposit a specified amount to a player's balance.
     * @param player The player to deposit to.
     * @param amount The amount to deposit.
     * @return true if the deposit was successful, false otherwise.
     */
    boolean deposit(Player player, double amount);

    /**
     * Check if a player has at least a specified amount.
     * @param player The player to check.
     * @param amount The amount to check for.
     * @return true if the player has at least the specified amount, false otherwise.
     */
    boolean has(Player player, double amount);

    /**
     * Format an amount into a readable string.
     * @param amount The amount to format.
     * @return The formatted amount.
     */
    String format(double amount);

    /**
     * Get the name of the currency in singular or plural form based on the amount.
     * @param amount The amount to determine singular/plural.
     * @return The currency name.
     */
    String currencyName(double amount);

    /**
     * Get the currency symbol.
     * @return The currency symbol.
     */
    String currencySymbol();
}
