package org.PriteRex.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manager for economy providers. Handles multiple economy plugins.
 */
public class EconomyManager {
    private final JavaPlugin plugin;
    /**
     * Keys are the lowercase type constants. Only providers that initialized are stored. HashMap
     * gives no fixed iteration order.
     */
    private final Map<String, EconomyProvider> providerMap = new HashMap<>();
    /**
     * May name a provider that is not in the map when none loaded. getDefaultProvider then returns
     * null.
     */
    private String defaultProviderType;

    // Provider type constants
    public static final String VAULT = "vault";
    /**
     * Lookups lowercase the given type, so "PlayerPoints" matches this key.
     */
    public static final String PLAYER_POINTS = "playerpoints";
    public static final String TOKEN_MANAGER = "tokenmanager";

    public EconomyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Providers are probed once, here. A provider plugin that is not enabled by now is treated
        // as unavailable.
        loadEconomyProviders();
    }

    /**
     * Loads all available economy providers.
     */
    private void loadEconomyProviders() {
        // Load default provider from config
        defaultProviderType = plugin.getConfig().getString("economy.defaultProvider", VAULT).toLowerCase();

        // Try to load Vault provider
        if (plugin.getConfig().getBoolean("economy.enableVault", true)) {
            // Vault is attempted unless config disables it. PlayerPoints and TokenManager need to
            // be enabled explicitly.
            EconomyProvider vaultProvider = new VaultEconomyProvider(plugin);
            if (vaultProvider.initialize()) {
                providerMap.put(VAULT, vaultProvider);
                plugin.getLogger().info("Vault economy provider initialized successfully.");
            } else {
                plugin.getLogger().warning("Failed to initialize Vault economy provider.");
            }
        }

        // Try to load PlayerPoints provider
        if (plugin.getConfig().getBoolean("economy.enablePlayerPoints", false)) {
            EconomyProvider playerPointsProvider = new PlayerPointsEconomyProvider(plugin);
            if (playerPointsProvider.initialize()) {
                providerMap.put(PLAYER_POINTS, playerPointsProvider);
                plugin.getLogger().info("PlayerPoints economy provider initialized successfully.");
            } else {
                plugin.getLogger().info("PlayerPoints plugin not found or initialization failed.");
            }
        }

        // Try to load TokenManager provider
        if (plugin.getConfig().getBoolean("economy.enableTokenManager", false)) {
            EconomyProvider tokenManagerProvider = new TokenManagerEconomyProvider(plugin);
            if (tokenManagerProvider.initialize()) {
                providerMap.put(TOKEN_MANAGER, tokenManagerProvider);
                plugin.getLogger().info("TokenManager economy provider initialized successfully.");
            } else {
                plugin.getLogger().info("TokenManager plugin not found or initialization failed.");
            }
        }

        // If default provider isn't in the map, use the first available one
        if (!providerMap.containsKey(defaultProviderType)) {
            // The fallback is whichever key HashMap iteration yields first, not the order in the
            // config.
            if (!providerMap.isEmpty()) {
                defaultProviderType = providerMap.keySet().iterator().next();
                plugin.getLogger().warning("Default economy provider not available. Using " + defaultProviderType + " instead.");
            } else {
                // The configured name is kept. Every default-provider call then returns 0.0, false
                // or the built-in fallbacks.
                plugin.getLogger().severe("No economy providers are available! Auction functionality will be limited.");
            }
        }
    }

    /**
     * Gets the default economy provider.
     * @return The default economy provider, or null if none available
     */
    public EconomyProvider getDefaultProvider() {
        // Null when the default type is absent from the map.
        return providerMap.get(defaultProviderType);
    }

    /**
     * Gets a specific economy provider by type.
     * @param type The provider type
     * @return The economy provider, or the default provider if not found
     */
    public EconomyProvider getProvider(String type) {
        // A null or unknown type falls back to the default provider rather than failing. A
        // withdraw with an unknown type therefore uses the default currency.
        if (type != null && providerMap.containsKey(type.toLowerCase())) {
            return providerMap.get(type.toLowerCase());
        }
        return getDefaultProvider();
    }

    /**
     * Checks if a provider type is available.
     * @param type The provider type to check
     * @return True if the provider is available
     */
    public boolean isProviderAvailable(String type) {
        // Unlike getProvider, this has no fallback to the default.
        return type != null && providerMap.containsKey(type.toLowerCase());
    }

    /**
     * Gets the balance of a player from the default provider.
     * @param player The player
     * @return The player's balance
     */
    public double getBalance(Player player) {
        EconomyProvider provider = getDefaultProvider();
        // With no provider this returns 0.0, which looks the same as an empty balance.
        return provider != null ? provider.getBalance(player) : 0.0;
    }

    /**
     * Gets the balance of a player from a specific provider.
     * @param player The player
     * @param providerType The provider type
     * @return The player's balance
     */
    public double getBalance(Player player, String providerType) {
        EconomyProvider provider = getProvider(providerType);
        return provider != null ? provider.getBalance(player) : 0.0;
    }

    /**
     * Withdraws an amount from a player's account using the default provider.
     * @param player The player
     * @param amount The amount to withdraw
     * @return True if the withdrawal was successful
     */
    public boolean withdraw(Player player, double amount) {
        EconomyProvider provider = getDefaultProvider();
        // Money operations report false when no provider exists.
        return provider != null ? provider.withdraw(player, amount) : false;
    }

    /**
     * Withdraws an amount from a player's account using a specific provider.
     * @param player The player
     * @param amount The amount to withdraw
     * @param providerType The provider type
     * @return True if the withdrawal was successful
     */
    public boolean withdraw(Player player, double amount, String providerType) {
        EconomyProvider provider = getProvider(providerType);
        return provider != null ? provider.withdraw(player, amount) : false;
    }

    /**
     * Deposits an amount to a player's account using the default provider.
     * @param player The player
     * @param amount The amount to deposit
     * @return True if the deposit was successful
     */
    public boolean deposit(Player player, double amount) {
        EconomyProvider provider = getDefaultProvider();
        return provider != null ? provider.deposit(player, amount) : false;
    }

    /**
     * Deposits an amount to a player's account using a specific provider.
     * @param player The player
     * @param amount The amount to deposit
     * @param providerType The provider type
     * @return True if the deposit was successful
     */
    public boolean deposit(Player player, double amount, String providerType) {
        EconomyProvider provider = getProvider(providerType);
        return provider != null ? provider.deposit(player, amount) : false;
    }

    /**
     * Checks if a player has enough balance using the default provider.
     * @param player The player
     * @param amount The amount to check
     * @return True if the player has enough balance
     */
    public boolean has(Player player, double amount) {
        EconomyProvider provider = getDefaultProvider();
        return provider != null ? provider.has(player, amount) : false;
    }

    /**
     * Checks if a player has enough balance using a specific provider.
     * @param player The player
     * @param amount The amount to check
     * @param providerType The provider type
     * @return True if the player has enough balance
     */
    public boolean has(Player player, double amount, String providerType) {
        EconomyProvider provider = getProvider(providerType);
        return provider != null ? provider.has(player, amount) : false;
    }

    /**
     * Formats an amount into a readable string using the default provider.
     * @param amount The amount to format
     * @return The formatted amount
     */
    public String format(double amount) {
        // The fallback rounds to two places using the default locale, e.g. 3.456 gives "3.46".
        EconomyProvider provider = getDefaultProvider();
        if (provider != null) {
            return provider.format(amount);
        }
        // Default format if no provider available
        return String.format("%.2f", amount);
    }

    /**
     * Formats an amount into a readable string using a specific provider.
     * @param amount The amount to format
     * @param providerType The provider type
     * @return The formatted amount
     */
    public String format(double amount, String providerType) {
        EconomyProvider provider = getProvider(providerType);
        if (provider != null) {
            return provider.format(amount);
        }
        // Default format if provider not found
        return String.format("%.2f", amount);
    }

    /**
     * Gets the currency name in singular or plural form from the default provider.
     * @param amount The amount (used to determine singular/plural)
     * @return The currency name
     */
    public String currencyName(double amount) {
        // The fallback is singular only for exactly 1.0, so 1.5 gives "dollars".
        EconomyProvider provider = getDefaultProvider();
        if (provider != null) {
            return provider.currencyName(amount);
        }
        // Default currency name if no provider available
        return amount == 1.0 ? "dollar" : "dollars";
    }

    /**
     * Gets the currency symbol from the default provider.
     * @return The currency symbol
     */
    public String currencySymbol() {
        EconomyProvider provider = getDefaultProvider();
        if (provider != null) {
            return provider.currencySymbol();
        }
        // Default currency symbol if no provider available
        return "$";
    }

    /**
     * Gets the current default provider type.
     * @return The default provider type
     */
    public String getDefaultProviderType() {
        return defaultProviderType;
    }

    /**
     * Sets the default provider type.
     * @param providerType The provider type
     * @return True if the provider was set successfully
     */
    public boolean setDefaultProviderType(String providerType) {
        if (providerType != null && providerMap.containsKey(providerType.toLowerCase())) {
            // Stored lowercase so it matches the map keys.
            this.defaultProviderType = providerType.toLowerCase();
            return true;
        }
        return false;
    }

    /**
     * Gets a map of all available providers.
     * @return Map of provider types to providers
     */
    public Map<String, EconomyProvider> getAvailableProviders() {
        // A copy, so callers cannot add or remove providers. The provider objects themselves are
        // shared.
        return new HashMap<>(providerMap);
    }
}
