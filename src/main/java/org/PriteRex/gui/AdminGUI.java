package org.PriteRex.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.PriteRex.PriteRex;
import org.PriteRex.SmallFontConverter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminGUI {
    private final PriteRex plugin;
    private final Map<String, Integer> guiSlots = new HashMap<>();
    private final Map<Integer, String> slotActions = new HashMap<>();


    public AdminGUI(PriteRex plugin) {
        this.plugin = plugin;
        loadGUIConfig();
    }

    private void loadGUIConfig() {
        ConfigurationSection adminSection = plugin.getGuiConfig().getConfigurationSection("admin.items");
        if (adminSection == null) {
            plugin.getLogger().warning("Failed to load admin GUI configuration!");
            return;
        }

        // The slot map is filled once, when this object is built, so click handling follows the
        // config as it was then, while the panel's items are read again on every open.
        for (String key : adminSection.getKeys(false)) {
            // Entries with no slot read as -1 and are skipped. If two keys share a slot, the later
            // key wins that slot's action.
            int slot = adminSection.getInt(key + ".slot", -1);
            if (slot >= 0) {
                guiSlots.put(key, slot);
                slotActions.put(slot, key);
            }
        }
    }


    public void openAdminGUI(Player player) {
        if (!player.hasPermission("yauction.admin")) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you don't have permission to access the admin panel"));
            return;
        }

        String title = ChatColor.translateAlternateColorCodes('&',
                plugin.getGuiConfig().getString("admin.title", "Auction House Admin"));
        int rows = plugin.getGuiConfig().getInt("admin.rows", 6);

        // Rows times nine keeps the size a multiple of nine; the default of 6 rows gives 54 slots.
        Inventory inventory = Bukkit.createInventory(null, rows * 9, title);

        ConfigurationSection adminItems = plugin.getGuiConfig().getConfigurationSection("admin.items");
        if (adminItems != null) {
            for (String key : adminItems.getKeys(false)) {
                ConfigurationSection itemSection = adminItems.getConfigurationSection(key);
                if (itemSection != null) {
                    ItemStack item = createItemFromConfig(itemSection, player);
                    int slot = itemSection.getInt("slot", -1);

                    // Slots past the end are dropped; with 6 rows, slot 54 is not shown.
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, item);
                    }
                }
            }
        }


        // This must run after the items are placed, because it edits the stats item already
        // sitting in the inventory.
        updateStatistics(inventory, player);

        player.openInventory(inventory);
    }

    private void updateStatistics(Inventory inventory, Player player) {
        Integer statsSlot = guiSlots.get("stats");
        if (statsSlot == null) return;

        ItemStack statsItem = inventory.getItem(statsSlot);
        if (statsItem == null) return;

        ItemMeta meta = statsItem.getItemMeta();
        if (meta == null) return;

        List<String> lore = meta.getLore();
        if (lore == null) lore = new ArrayList<>();

        // Only %total_auctions% is filled in here. The lore has already been colored, so the count
        // is inserted into colored text.
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            line = line.replace("%total_auctions%", String.valueOf(plugin.getAuctionManager().getAuctions().size()));
            lore.set(i, line);
        }

        meta.setLore(lore);
        statsItem.setItemMeta(meta);
        inventory.setItem(statsSlot, statsItem);
    }

    private ItemStack createItemFromConfig(ConfigurationSection config, Player player) {
        String materialName = config.getString("material", "STONE");
        Material material;

        try {
            // Names are upper-cased before lookup. An unknown name falls back to STONE with a
            // warning.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material in GUI config: " + materialName);
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // A material with no meta gets a plain item with no name or lore.
        if (meta == null) return item;


        int customModelData = config.getInt("custom_model_data", 0);
        // Zero or a negative value means no custom model data is set.
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }


        String name = config.getString("name");
        if (name != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        }


        List<String> lore = config.getStringList("lore");
        if (!lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                line = replacePlaceholders(line, player);
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(coloredLore);
        }

        item.setItemMeta(meta);
        return item;
    }

    // Placeholder hook; currently returns the text unchanged.
    private String replacePlaceholders(String text, Player player) {
        return text;
    }


    public boolean handleClick(Player player, int slot) {
        String action = slotActions.get(slot);
        // False means the slot has no action, or an action not handled here.
        if (action == null) return false;

        switch (action) {
            case "stats":
                // Reopening rebuilds the panel, which refreshes the auction count, and checks the
                // permission again.
                openAdminGUI(player);
                break;
            case "config_editor":
                openConfigEditor(player);
                break;
            case "blacklist_editor":
                openBlacklistEditor(player);
                break;
            case "auction_manager":
                openAuctionManager(player);
                break;
            case "storage_manager":
                openStorageManager(player);
                break;
            case "exit":
                player.closeInventory();
                plugin.getGUIManager().openMainGUI(player, 0);
                break;
            default:
                return false;
        }

        return true;
    }


    private void openConfigEditor(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening gui editor..."));

        plugin.getGUIManager().getGUIEditor().openEditor(player, "admin");
    }


    private void openBlacklistEditor(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening blacklist editor..."));

    }


    private void openAuctionManager(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening auction manager..."));

    }


    private void openStorageManager(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening storage manager..."));

    }
}
