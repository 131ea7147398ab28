/*
 * Checks an item stack against rules read once from the "itemBlacklist" config section, so it can
 * be refused before it is sold. The constructor fills the shared rule fields through
 * loadBlacklistConfig. isItemAllowed then applies the checks in a fixed order, tells the player
 * the reason, and returns false. Most checks stop at the first failure, but the enchantment check
 * reports every enchantment that is over its limit. The other public methods read or change the
 * material set and the name patterns at runtime. Those changes stay in memory only; nothing here
 * writes them back to the config.
 */
package org.PriteRex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class ItemBlacklistManager {
    private final JavaPlugin plugin;
    /**
     * Material types refused outright. Filled from config and changed by addBlacklistedMaterial
     * and removeBlacklistedMaterial.
     */
    private final Set<Material> blacklistedMaterials;
    /**
     * All three pattern lists are compiled case-insensitive. A whitelisted name pattern overrides
     * the name blacklist only; it has no effect on the lore patterns.
     */
    private final List<Pattern> blacklistedNamePatterns;
    private final List<Pattern> whitelistedNamePatterns;
    private final List<Pattern> blacklistedLorePatterns;
    /**
     * Raw strings with no validation, tested as substrings of the item meta's text form.
     */
    private final List<String> blacklistedNbtTags;
    /**
     * Keys are stored upper-cased so the lookup in isItemAllowed ignores the case used in the
     * config.
     */
    private final Map<String, Integer> maxEnchantmentLevels;
    private boolean restrictOverenchanted;
    private boolean allowUnbreakable;
    private boolean allowCustomModelData;
    private boolean allowRepairedItems;
    /**
     * A negative value turns the damage check off. The default of -1 means no limit.
     */
    private int maxItemDamage;

    public ItemBlacklistManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.blacklistedMaterials = new HashSet<>();
        this.blacklistedNamePatterns = new ArrayList<>();
        this.whitelistedNamePatterns = new ArrayList<>();
        this.blacklistedLorePatterns = new ArrayList<>();
        this.blacklistedNbtTags = new ArrayList<>();
        this.maxEnchantmentLevels = new HashMap<>();
        // These starting values match the getBoolean and getInt defaults used in
        // loadBlacklistConfig, so a missing section and a section without these keys behave the
        // same.
        this.restrictOverenchanted = true;
        this.allowUnbreakable = false;
        this.allowCustomModelData = true;
        this.allowRepairedItems = true;
        this.maxItemDamage = -1;
        // Reads the plugin config at construction, so the config must already be loaded. Later
        // config edits are not seen by this instance.
        loadBlacklistConfig();
    }

    private void loadBlacklistConfig() {
        ConfigurationSection itemSection = plugin.getConfig().getConfigurationSection("itemBlacklist");
        // With no section, every list stays empty and the default flags apply, so only air,
        // unbreakable and over-vanilla-level enchantment checks can refuse an item.
        if (itemSection == null) {
            plugin.getLogger().warning("No item blacklist configuration found. Using defaults.");
            return;
        }
        List<String> materials = itemSection.getStringList("materials");
        for (String materialName : materials) {
            try {
                // Names are upper-cased before lookup, so "diamond_sword" resolves to
                // DIAMOND_SWORD. An unknown name is logged and skipped, and the remaining entries
                // still load.
                Material material = Material.valueOf(materialName.toUpperCase());
                blacklistedMaterials.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in blacklist: " + materialName);
            }
        }
        List<String> namePatterns = itemSection.getStringList("namePatterns");
        for (String pattern : namePatterns) {
            try {
                // A pattern that fails to compile is logged and dropped. It does not stop the rest
                // of the list from loading.
                blacklistedNamePatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                plugin.getLogger().warning("Invalid name pattern in blacklist: " + pattern);
            }
        }
        List<String> whitelistPatterns = itemSection.getStringList("nameWhitelist");
        for (String pattern : whitelistPatterns) {
            try {
                whitelistedNamePatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                plugin.getLogger().warning("Invalid whitelist pattern: " + pattern);
            }
        }
        List<String> lorePatterns = itemSection.getStringList("lorePatterns");
        for (String pattern : lorePatterns) {
            try {
                blacklistedLorePatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                plugin.getLogger().warning("Invalid lore pattern in blacklist: " + pattern);
            }
        }
        blacklistedNbtTags.addAll(itemSection.getStringList("nbtTags"));
        ConfigurationSection enchantmentsSection = itemSection.getConfigurationSection("maxEnchantmentLevels");
        if (enchantmentsSection != null) {
            // Only the direct children of maxEnchantmentLevels are read. getInt returns 0 for a
            // value that is not a number, which would cap that enchantment at level 0.
            for (String enchantment : enchantmentsSection.getKeys(false)) {
                int maxLevel = enchantmentsSection.getInt(enchantment);
                maxEnchantmentLevels.put(enchantment.toUpperCase(), maxLevel);
            }
        }
        restrictOverenchanted = itemSection.getBoolean("restrictOverenchanted", true);
        allowUnbreakable = itemSection.getBoolean("allowUnbreakable", false);
        allowCustomModelData = itemSection.getBoolean("allowCustomModelData", true);
        allowRepairedItems = itemSection.getBoolean("allowRepairedItems", true);
        maxItemDamage = itemSection.getInt("maxItemDamage", -1);
    }

    /**
     * A non-null player is required, because even the air case sends a message. The order of
     * checks is: air, material, name, lore, unbreakable, custom model data, NBT text, damage,
     * repair cost, enchantments.
     */
    public boolean isItemAllowed(Player player, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("cannot sell air!"));
            return false;
        }
        if (blacklistedMaterials.contains(item.getType())) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item type is blacklisted"));
            return false;
        }
        // The name is matched with color codes stripped, using matches(), so a pattern must cover
        // the whole name. For example, "admin" does not refuse "Admin Sword", but ".*admin.*"
        // does.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String displayName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            boolean whitelisted = false;
            // The whitelist is checked first. A name matching any whitelist pattern skips the
            // whole name blacklist.
            for (Pattern pattern : whitelistedNamePatterns) {
                if (pattern.matcher(displayName).matches()) {
                    whitelisted = true;
                    break;
                }
            }
            if (!whitelisted) {
                for (Pattern pattern : blacklistedNamePatterns) {
                    if (pattern.matcher(displayName).matches()) {
                        player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item name is blacklisted"));
                        return false;
                    }
                }
            }
        }
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            List<String> lore = item.getItemMeta().getLore();
            if (lore != null) {
                // Each color-stripped lore line is tested against every lore pattern. One full
                // match on any line refuses the item.
                for (String loreLine : lore) {
                    String strippedLore = ChatColor.stripColor(loreLine);
                    for (Pattern pattern : blacklistedLorePatterns) {
                        if (pattern.matcher(strippedLore).matches()) {
                            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item has blacklisted lore text"));
                            return false;
                        }
                    }
                }
            }
        }
        if (!allowUnbreakable && item.hasItemMeta() && item.getItemMeta().isUnbreakable()) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("unbreakable items are not allowed"));
            return false;
        }
        if (!allowCustomModelData && item.hasItemMeta() && item.getItemMeta().hasCustomModelData()) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("items with custom model data are not allowed"));
            return false;
        }
        // A tag counts when its name appears in the item's NBT text, as the server writes it.
        if (item.hasItemMeta()) {
            // This is a plain case-sensitive substring test. A tag string is found wherever it
            // occurs in the text, in keys or in values.
            String nbt = item.getItemMeta().getAsString();
            for (String tag : blacklistedNbtTags) {
                if (nbt.contains(tag)) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item has a blacklisted nbt tag"));
                    return false;
                }
            }
        }
        // Runs only when a limit is set and the type can take damage. getDurability is the damage
        // taken, so with maxItemDamage 100 a value of 150 is refused and 100 passes.
        if (maxItemDamage >= 0 && item.getType().getMaxDurability() > 0) {
            short durability = item.getDurability();
            if (durability > maxItemDamage) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item is too damaged to sell"));
                return false;
            }
        }
        if (!allowRepairedItems && item.hasItemMeta()) {
            // Repair cost accessors are looked up reflectively since not every Bukkit version exposes them
            try {
                ItemMeta meta = item.getItemMeta();
                java.lang.reflect.Method hasRepairCostMethod = meta.getClass().getMethod("hasRepairCost");
                // Any exception, such as a missing method or a failed cast, lands in the catch
                // below. The item then passes this check, and the info line is logged on each such
                // call.
                boolean hasRepairCost = (Boolean) hasRepairCostMethod.invoke(meta);
                if (hasRepairCost) {
                    java.lang.reflect.Method getRepairCostMethod = meta.getClass().getMethod("getRepairCost");
                    int repairCost = (Integer) getRepairCostMethod.invoke(meta);
                    // Only a positive repair cost counts as repaired. A cost of 0 passes.
                    if (repairCost > 0) {
                        player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("repaired items are not allowed"));
                        return false;
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().info("RepairCost methods not available in this Bukkit version. Skipping check.");
            }
        }
        if (restrictOverenchanted && item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            ItemMeta meta = item.getItemMeta();
            // A one-element array lets the lambda set the flag, because a captured local must be
            // effectively final.
            boolean[] overLimit = {false};
            meta.getEnchants().forEach((enchantment, level) -> {
                String enchantName = enchantment.getName();
                // The config limit is looked up by the upper-cased enchantment name. Enchantments
                // without an entry skip this part.
                if (maxEnchantmentLevels.containsKey(enchantName.toUpperCase())) {
                    int maxLevel = maxEnchantmentLevels.get(enchantName.toUpperCase());
                    if (level > maxLevel) {
                        player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item has too high " + enchantName + " level (" + level + " > " + maxLevel + ")"));
                        overLimit[0] = true;
                    }
                }
                // This applies to every enchantment whenever restrictOverenchanted is on, whatever
                // the config says. Sharpness 7 with a config limit of 5 and a vanilla maximum of 5
                // sends both messages.
                if (level > enchantment.getMaxLevel()) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item has over-enchanted " + enchantName + " (" + level + " > " + enchantment.getMaxLevel() + ")"));
                    overLimit[0] = true;
                }
            });
            // The result is decided only after all enchantments are visited, so the player sees
            // every offending one.
            if (overLimit[0]) {
                return false;
            }
        }
        return true;
    }

    public boolean isMaterialBlacklisted(Material material) {
        return blacklistedMaterials.contains(material);
    }

    /**
     * Uses the same whitelist-then-blacklist rule as isItemAllowed. Here the raw string is used
     * without stripping color codes, and no message is sent.
     */
    public boolean isNameBlacklisted(String name) {
        for (Pattern pattern : whitelistedNamePatterns) {
            if (pattern.matcher(name).matches()) {
                return false;
            }
        }
        for (Pattern pattern : blacklistedNamePatterns) {
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    public void addBlacklistedMaterial(Material material) {
        blacklistedMaterials.add(material);
    }

    public void removeBlacklistedMaterial(Material material) {
        blacklistedMaterials.remove(material);
    }

    public Set<Material> getBlacklistedMaterials() {
        // Returns a copy, so changing the returned set leaves the blacklist untouched.
        return new HashSet<>(blacklistedMaterials);
    }

    /**
     * Returns false and adds nothing when the pattern does not compile. The pattern is compiled
     * case-insensitive, like the loaded ones.
     */
    public boolean addBlacklistedNamePattern(String pattern) {
        try {
            blacklistedNamePatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
