package org.PriteRex;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * System for preventing item duplication during auction transactions
 */
public class AntiDupeSystem {
    private final JavaPlugin plugin;
    private final Set<Material> highRiskItems = new HashSet<>();
    private final Set<String> bannedNBTTagPrefixes = new HashSet<>();
    /**
     * Hashes each player has listed within the lifetime window, keyed by player UUID. A hash held
     * under another UUID blocks a listing.
     */
    private final Map<UUID, Set<String>> playerItemHashes = new ConcurrentHashMap<>();
    
    private boolean enabled;
    private boolean logSuspiciousActivity;
    private boolean preventModifiedItems;
    private boolean checkItemMetaDeep;
    private long hashLifetime;
    private int maxPlayerTransactions;
    
    /**
     * Creates a new AntiDupeSystem
     * 
     * @param plugin The plugin instance
     */
    public AntiDupeSystem(JavaPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }
    
    /**
     * Loads configuration settings
     */
    private void loadConfig() {
        // When the section is missing, the defaults below apply and highRiskItems and
        // bannedNBTTagPrefixes stay empty.
        ConfigurationSection config = plugin.getConfig().getConfigurationSection("antiDupe");
        if (config == null) {
            plugin.getLogger().warning("No anti-dupe configuration found. Using defaults.");
            // Set defaults
            enabled = true;
            logSuspiciousActivity = true;
            preventModifiedItems = true;
            checkItemMetaDeep = true;
            hashLifetime = 3600000; // 1 hour in milliseconds
            maxPlayerTransactions = 50;
            return;
        }
        
        enabled = config.getBoolean("enabled", true);
        logSuspiciousActivity = config.getBoolean("logSuspiciousActivity", true);
        preventModifiedItems = config.getBoolean("preventModifiedItems", true);
        checkItemMetaDeep = config.getBoolean("checkItemMetaDeep", true);
        hashLifetime = config.getLong("hashLifetime", 3600000);
        maxPlayerTransactions = config.getInt("maxPlayerTransactions", 50);
        
        // Load high risk items
        for (String itemName : config.getStringList("highRiskItems")) {
            try {
                // Names are upper-cased, so "diamond" resolves like "DIAMOND". Unknown names are
                // logged and skipped rather than aborting the load.
                Material material = Material.valueOf(itemName.toUpperCase());
                highRiskItems.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in highRiskItems: " + itemName);
            }
        }
        
        // Load banned NBT prefixes
        bannedNBTTagPrefixes.addAll(config.getStringList("bannedNBTTagPrefixes"));
    }
    
    /**
     * Checks if an item is allowed to be listed
     * 
     * @param player The player listing the item
     * @param item The item being listed
     * @return true if the item is allowed, false otherwise
     */
    public boolean isItemAllowed(Player player, ItemStack item) {
        // While disabled, every call passes, including a null or AIR item.
        if (!enabled) {
            return true;
        }
        
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        // Check if item is in high risk list
        if (highRiskItems.contains(item.getType())) {
            if (logSuspiciousActivity) {
                plugin.getLogger().warning("High risk item detected: " + 
                    player.getName() + " attempted to list " + item.getType());
            }
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item is classified as high risk and cannot be listed"));
            return false;
        }
        
        // Generate a hash for the item to check for duplication
        String itemHash = generateItemHash(item);
        
        // Check if this exact item has been listed by another player
        for (Map.Entry<UUID, Set<String>> entry : playerItemHashes.entrySet()) {
            // Only hashes owned by a different player block. The same player listing an identical
            // item again passes, and so does a plain item without meta, which many players hold
            // alike.
            if (item.hasItemMeta() && entry.getValue().contains(itemHash) && !entry.getKey().equals(player.getUniqueId())) {
                if (logSuspiciousActivity) {
                    plugin.getLogger().warning("Potential item duplication detected: " + 
                        player.getName() + " attempted to list an item with the same hash as another player");
                }
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("security system has detected this item may be duplicated"));
                return false;
            }
        }
        
        // Track this item hash for the player
        playerItemHashes.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(itemHash);
        
        // Limit the number of transactions we track per player
        Set<String> playerHashes = playerItemHashes.get(player.getUniqueId());
        // The set is emptied once it exceeds the cap. With the default 50, the 51st hash clears
        // all tracking for that player, the new hash included.
        if (playerHashes.size() > maxPlayerTransactions) {
            // Order is not tracked, so all entries are dropped
            playerHashes.clear();
        }
        
        // Schedule removal of this hash after the configured lifetime
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The set is looked up by UUID when the task runs, so removal does nothing if
            // cleanupPlayer or reset dropped it first. The delay is hashLifetime / 50 ticks: the
            // default 3600000 ms gives 72000 ticks, one hour at 20 ticks per second.
            Set<String> hashes = playerItemHashes.get(player.getUniqueId());
            if (hashes != null) {
                hashes.remove(itemHash);
            }
        }, hashLifetime / 50); // Convert ms to ticks (20 ticks = 1 second)
        
        return true;
    }
    
    /**
     * Generates a unique hash for an item
     * 
     * @param item The item to hash
     * @return A string hash representing the item
     */
    private String generateItemHash(ItemStack item) {
        // Fields are joined with ':' in a fixed order, so 64 diamonds with no meta give
        // "DIAMOND:0:64". Amount is part of the key, so splitting a stack changes the hash.
        StringBuilder hashBuilder = new StringBuilder();
        hashBuilder.append(item.getType().toString());
        hashBuilder.append(":").append(item.getDurability());
        hashBuilder.append(":").append(item.getAmount());
        
        // Add enchantment data if available
        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            hashBuilder.append(":E");
            item.getEnchantments().forEach((enchant, level) -> {
                hashBuilder.append(enchant.getName()).append(level);
            });
        }
        
        // Add item meta data if configured
        if (checkItemMetaDeep && item.hasItemMeta()) {
            // Name, lore and model data count only with checkItemMetaDeep on. Otherwise two items
            // differing only in name hash the same.
            ItemMeta meta = item.getItemMeta();
            
            if (meta.hasDisplayName()) {
                hashBuilder.append(":N").append(meta.getDisplayName());
            }
            
            if (meta.hasLore() && meta.getLore() != null) {
                hashBuilder.append(":L");
                // Lore lines are appended without separators.
                meta.getLore().forEach(hashBuilder::append);
            }
            
            // Custom model data if available
            if (meta.hasCustomModelData()) {
                hashBuilder.append(":M").append(meta.getCustomModelData());
            }
        }
        
        return hashBuilder.toString();
    }
    
    /**
     * Removes a player from tracking
     * 
     * @param playerId The UUID of the player
     */
    public void cleanupPlayer(UUID playerId) {
        // Drops the player's hashes so they no longer block other players' listings.
        playerItemHashes.remove(playerId);
    }
    
    /**
     * Resets the anti-dupe system
     */
    public void reset() {
        playerItemHashes.clear();
    }
}
