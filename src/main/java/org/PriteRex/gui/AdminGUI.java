/*
 * Builds the auction house admin panel from the "admin" section of the GUI config and routes its
 * clicks. Each open reloads a slot-to-key map from admin.items and draws every configured item
 * with placeholder lore. It then fills the auction count into the stats item and hands the
 * inventory to the GUI manager as "admin" with the slot map that handleClick reads. handleClick
 * sends three keys to manager screens built in code (blacklist, auctions, storage). Each screen
 * gets its own slot-to-action map through openManager, and handleManagerClick applies a change and
 * redraws that same screen.
 */
package org.PriteRex.gui;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.PriteRex.Auction;
import org.PriteRex.PriteRex;
import org.PriteRex.SmallFontConverter;
import org.PriteRex.Transaction;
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
    /**
     * Config key to slot, used to find the stats item; two keys sharing a slot both stay here,
     * while slotActions keeps only the later one.
     */
    private final Map<String, Integer> guiSlots = new HashMap<>();
    /**
     * Reverse of guiSlots, slot to config key; this is the map handed to the GUI manager and read
     * by handleClick.
     */
    private final Map<Integer, String> slotActions = new HashMap<>();


    public AdminGUI(PriteRex plugin) {
        this.plugin = plugin;
        loadGUIConfig();
    }

    private void loadGUIConfig() {
        // Both maps are emptied first so keys removed from the config stop being clickable; if the
        // section is missing, they stay empty and handleClick returns false for every slot.
        guiSlots.clear();
        slotActions.clear();
        ConfigurationSection adminSection = plugin.getGuiConfig().getConfigurationSection("admin.items");
        if (adminSection == null) {
            plugin.getLogger().warning("Failed to load admin GUI configuration!");
            return;
        }

        // The slot map is filled again on every open, so clicks follow the config the panel's
        // items are drawn from.
        for (String key : adminSection.getKeys(false)) {
            // The -1 default makes a key without a slot entry drop out of both maps.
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
        // Rows are turned into a chest size, e.g. the default 6 gives 54 slots.
        int rows = plugin.getGuiConfig().getInt("admin.rows", 6);
        // Reloaded here so the click map and the drawn items come from the same read of the
        // config.
        loadGUIConfig();

        Inventory inventory = Bukkit.createInventory(null, rows * 9, title);

        ConfigurationSection adminItems = plugin.getGuiConfig().getConfigurationSection("admin.items");
        if (adminItems != null) {
            for (String key : adminItems.getKeys(false)) {
                ConfigurationSection itemSection = adminItems.getConfigurationSection(key);
                if (itemSection != null) {
                    ItemStack item = createItemFromConfig(itemSection, player);
                    int slot = itemSection.getInt("slot", -1);

                    // A slot past the inventory size is not drawn, though loadGUIConfig still maps
                    // it.
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, item);
                    }
                }
            }
        }


        // Must run after the items are placed, since it edits the stack already sitting in the
        // stats slot.
        updateStatistics(inventory, player);

        plugin.getGUIManager().openTrackedGUI(player, inventory, "admin", slotActions);
    }

    private void updateStatistics(Inventory inventory, Player player) {
        Integer statsSlot = guiSlots.get("stats");
        // Nothing is done when no "stats" key is configured or its slot holds no item or meta.
        if (statsSlot == null) return;

        ItemStack statsItem = inventory.getItem(statsSlot);
        if (statsItem == null) return;

        ItemMeta meta = statsItem.getItemMeta();
        if (meta == null) return;

        List<String> lore = meta.getLore();
        if (lore == null) lore = new ArrayList<>();

        // Only %total_auctions% is left to fill here; the transaction placeholders were replaced
        // when the item was built.
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            line = line.replace("%total_auctions%", String.valueOf(plugin.getAuctionManager().getAuctions().size()));
            lore.set(i, line);
        }

        meta.setLore(lore);
        statsItem.setItemMeta(meta);
        // The edited stack is written back into the same slot.
        inventory.setItem(statsSlot, statsItem);
    }

    private ItemStack createItemFromConfig(ConfigurationSection config, Player player) {
        String materialName = config.getString("material", "STONE");
        Material material;

        try {
            // Upper-casing lets lower-case names in the config match the enum; an unknown name
            // falls back to STONE with a warning.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material in GUI config: " + materialName);
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // A material with no meta (such as AIR) is returned bare, without model data, name or
        // lore.
        if (meta == null) return item;


        int customModelData = config.getInt("custom_model_data", 0);
        // Zero, the default, and negative values leave the model data unset.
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
                // Placeholders are filled before '&' codes are translated, so the inserted numbers
                // pass through the translation too.
                line = replacePlaceholders(line, player);
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(coloredLore);
        }

        item.setItemMeta(meta);
        return item;
    }

    // Fills the number of transactions and the money they moved, the sum of their prices.
    private String replacePlaceholders(String text, Player player) {
        // Recomputed for every lore line, scanning all transactions each time.
        Collection<Transaction> transactions = plugin.getAuctionManager().getTransactions().values();
        return text.replace("%total_transactions%", String.valueOf(transactions.size()))
                .replace("%total_money%", new DecimalFormat("#,##0.00").format(transactions.stream().mapToDouble(Transaction::getPrice).sum()));
    }


    /**
     * Returns true only when the slot maps to one of the known keys; an unmapped slot or unknown
     * key gives false.
     */
    public boolean handleClick(Player player, int slot) {
        String action = slotActions.get(slot);
        if (action == null) return false;

        switch (action) {
            case "stats":
                // Reopening redraws the panel, which refreshes the statistics.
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
                // Opens the main auction screen at page 0 after closing the panel.
                plugin.getGUIManager().openMainGUI(player, 0);
                break;
            default:
                return false;
        }

        return true;
    }


    private void openConfigEditor(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening gui editor..."));

        // The editor is opened on the "admin" layout, the same config section this panel is drawn
        // from.
        plugin.getGUIManager().getGUIEditor().openEditor(player, "admin");
    }


    // The manager screens list up to 45 entries above a bottom row holding the back button at 45.
    private void openBlacklistEditor(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening blacklist editor..."));
        Inventory inventory = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "Blacklist Manager");
        Map<Integer, String> actions = new HashMap<>();
        for (Material material : plugin.getItemBlacklistManager().getBlacklistedMaterials()) {
            // Entries stop at 45 so none reaches the bottom row; any further materials are not
            // shown.
            if (actions.size() >= 45) break;
            // The map size before the put is the next free slot, e.g. the third material goes to
            // slot 2 and the size becomes 3.
            inventory.setItem(actions.size(), button(new ItemStack(material), null, ChatColor.RED + "Click to remove"));
            actions.put(actions.size(), "remove:" + material.name());
        }
        // The add button sits at slot 49, the middle of the bottom row.
        inventory.setItem(49, button(new ItemStack(Material.EMERALD), ChatColor.GREEN + "Add Held Item", ChatColor.GRAY + "Blacklist the material in your hand"));
        actions.put(49, "add");
        openManager(player, inventory, "blacklist_editor", actions);
    }


    private void openAuctionManager(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening auction manager..."));
        Inventory inventory = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "Auction Manager");
        Map<Integer, String> actions = new HashMap<>();
        // Listings appear in the iteration order of the auctions map.
        for (Auction auction : plugin.getAuctionManager().getAuctions().values()) {
            if (actions.size() >= 45) break;
            inventory.setItem(actions.size(), button(auction.getItem(), null, ChatColor.GRAY + "Seller: " + auction.getSellerName(),
                    ChatColor.GRAY + "Price: " + auction.getPrice(), ChatColor.RED + "Click to remove, held for the seller"));
            // The action carries the auction id after the 7-character "remove:" prefix, which
            // handleManagerClick strips.
            actions.put(actions.size(), "remove:" + auction.getId());
        }
        openManager(player, inventory, "auction_manager", actions);
    }


    private void openStorageManager(Player player) {
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("opening storage manager..."));
        Inventory inventory = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "Storage Manager");
        // The flag is read once so the dye colour and the label agree.
        boolean sync = plugin.getStorageManager().isSyncEnabled();
        // The storage-type book at slot 20 has no action; only slots 22 and 24 respond.
        inventory.setItem(20, button(new ItemStack(Material.BOOK), ChatColor.AQUA + "Storage Type: " + plugin.getStorageManager().getStorageType()));
        inventory.setItem(22, button(new ItemStack(sync ? Material.LIME_DYE : Material.GRAY_DYE), ChatColor.YELLOW + "Sync: " + (sync ? "enabled" : "disabled"), ChatColor.GRAY + "Click to toggle"));
        inventory.setItem(24, button(new ItemStack(Material.HOPPER), ChatColor.YELLOW + "Sync All Data", ChatColor.GRAY + "Copy data to the other providers"));
        Map<Integer, String> actions = new HashMap<>();
        actions.put(22, "toggle_sync");
        actions.put(24, "sync");
        openManager(player, inventory, "storage_manager", actions);
    }

    private void openManager(Player player, Inventory inventory, String screen, Map<Integer, String> actions) {
        // Every manager screen gets the back button at 45, after its entries, which end at slot 44
        // at most.
        inventory.setItem(45, button(new ItemStack(Material.ARROW), ChatColor.RED + "Back", ChatColor.GRAY + "Return to the admin panel"));
        actions.put(45, "back");
        plugin.getGUIManager().openTrackedGUI(player, inventory, screen, actions);
    }

    /**
     * A null name keeps the item's own name; lore is always replaced by the given lines, and
     * calling with no lines sets an empty list.
     */
    private ItemStack button(ItemStack item, String name, String... lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (name != null) meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Acts on a click in a manager screen, then reopens that screen to show the new state; "back"
     * returns to the panel.
     */
    public void handleManagerClick(Player player, String screen, String action) {
        // "back" is checked before the screen, so it works on all three screens.
        if (action.equals("back")) {
            openAdminGUI(player);
            return;
        }
        switch (screen) {
            case "blacklist_editor":
                // Read up front but only used by the add branch.
                Material held = player.getInventory().getItemInMainHand().getType();
                if (action.startsWith("remove:")) {
                    // "remove:DIAMOND" becomes DIAMOND by dropping the first 7 characters.
                    plugin.getItemBlacklistManager().removeBlacklistedMaterial(Material.valueOf(action.substring(7)));
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("removed " + action.substring(7).toLowerCase() + " from the blacklist"));
                } else if (held == Material.AIR) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("hold the item to blacklist"));
                } else {
                    plugin.getItemBlacklistManager().addBlacklistedMaterial(held);
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("added " + held.name().toLowerCase() + " to the blacklist"));
                }
                // The editor is rebuilt so the listed materials match the blacklist after the
                // change.
                openBlacklistEditor(player);
                break;
            case "auction_manager":
                // Like expiry: the listing leaves the house and is held for its seller.
                String auctionId = action.substring(7);
                // Removal from the live map comes first; null means the listing left the map after
                // the screen was drawn, and nothing else happens.
                Auction auction = plugin.getAuctionManager().getAuctions().remove(auctionId);
                if (auction == null) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("that auction is no longer available"));
                } else {
                    // The stored copy is removed and the item is held for the seller only when the
                    // map removal succeeded.
                    plugin.getStorageManager().removeAuction(auctionId);
                    plugin.getAuctionManager().holdForSeller(auction);
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("auction removed, its item is held for the seller"));
                }
                openAuctionManager(player);
                break;
            case "storage_manager":
                if (action.equals("toggle_sync")) {
                    // Flips the current flag; the message below reads the flag again, so it shows
                    // the new state.
                    plugin.getStorageManager().setSyncEnabled(!plugin.getStorageManager().isSyncEnabled());
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("sync " + (plugin.getStorageManager().isSyncEnabled() ? "enabled" : "disabled")));
                } else if (plugin.getStorageManager().syncAllData()) {
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("data synchronized"));
                } else {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("sync failed, sync must be enabled"));
                }
                // Redrawn so the dye and label show the current sync state.
                openStorageManager(player);
                break;
        }
    }
}
