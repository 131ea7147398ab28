/*
 * Builds and runs the auction house's chest-style menus from a gui.yml file, creating that file
 * from an embedded resource or from built-in defaults when it is absent. Each open call builds an
 * inventory, shows it, then records per player which view is open, which page they are on, and a
 * map from clickable slot to an action key. The click listener cancels clicks for tracked players
 * and routes the stored action to the matching handler, to AdminGUI, or to GUIEditor, whose
 * editing mode takes precedence over everything else. The close listener drops the view and slot
 * state but keeps the page, so reopening resumes on the same page.
 */
package org.PriteRex.gui;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.PriteRex.Auction;
import org.PriteRex.PriteRex;
import org.PriteRex.SmallFontConverter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listener that owns the per-player menu state; the three maps below are keyed by player UUID and
 * kept in step by the open methods and the close handler.
 */
public class GUIManager implements Listener {
    /**
     * Plugin reference used for the data folder, logging, economy, the auction manager and event
     * registration.
     */
    private final PriteRex plugin;
    /**
     * Loaded gui.yml contents; replaced whenever loadGUIConfig runs, and handed to the plugin as
     * well so both hold the same object.
     */
    private FileConfiguration guiConfig;
    /**
     * Last page requested or clamped for each player; unlike the other maps it is not cleared on
     * close, so later reopens fall back to it.
     */
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    /**
     * Which tracked view a player has open; a player present here has every click in that view
     * cancelled.
     */
    private final Map<UUID, String> currentGUI = new HashMap<>();
    /**
     * Per player, the raw slot number mapped to either a config item key such as "next_page" or
     * "auction:" followed by an auction id.
     */
    private final Map<UUID, Map<Integer, String>> playerActionableSlots = new HashMap<>();
    private final AdminGUI adminGUI;
    private final GUIEditor guiEditor;

    public GUIManager(PriteRex plugin) {
        this.plugin = plugin;
        // Config is loaded first so guiConfig is set before the helpers are built, and listener
        // registration comes last so no click is handled before the fields are assigned.
        loadGUIConfig();
        this.adminGUI = new AdminGUI(plugin);
        this.guiEditor = new GUIEditor(plugin);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public AdminGUI getAdminGUI() {
        return adminGUI;
    }

    public GUIEditor getGUIEditor() {
        return guiEditor;
    }

    public FileConfiguration getGuiConfig() {
        return guiConfig;
    }

/**
 * Ensures gui.yml exists, then loads it; on every failure path it falls back to an empty
 * YamlConfiguration so callers never see a null guiConfig.
 */
public void loadGUIConfig() {
    File guiFile = new File(plugin.getDataFolder(), "gui.yml");
    if (!guiFile.exists()) {
        try {
            // Try to save the embedded resource first
            try {
                // Copies the jar's bundled gui.yml without overwriting; Bukkit throws
                // IllegalArgumentException when no such resource is bundled, which triggers the
                // generated defaults below.
                plugin.saveResource("gui.yml", false);
                plugin.getLogger().info("Created gui.yml from embedded resource");
            } catch (IllegalArgumentException e) {
                // Resource not found
                plugin.getLogger().info("No embedded gui.yml found, creating default configuration");
                // Create gui.yml with default configuration
                if (!createDefaultGuiConfig(guiFile)) {
                    // If creation failed, we have to use an empty config
                    plugin.getLogger().warning("Could not create default gui.yml, using empty configuration");
                    // An empty config still works with the lookups elsewhere because they supply
                    // defaults, such as the title "Auction House" and 6 rows.
                    guiConfig = new YamlConfiguration();
                    plugin.setGuiConfig(guiConfig);
                    return;
                }
            }
        } catch (Exception e) {
            // Catches anything else thrown while creating the file and takes the same empty-config
            // fallback.
            plugin.getLogger().severe("Failed to create gui.yml: " + e.getMessage());
            e.printStackTrace();
            // Fall back to empty config
            guiConfig = new YamlConfiguration();
            plugin.setGuiConfig(guiConfig);
            return;
        }
    }
    
    // Load the configuration
    guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    // Keeps the plugin's copy in sync with the freshly loaded one.
    plugin.setGuiConfig(guiConfig);
}

/**
 * Creates a default gui.yml file when no resource is available
 * 
 * @param file The file to create
 * @return true if the file was created successfully
 */
private boolean createDefaultGuiConfig(File file) {
    // Writes a complete default layout and returns false instead of throwing, so loadGUIConfig can
    // fall back to an empty config.
    try {
        // Ensure parent directories exist
        if (!file.getParentFile().exists()) {
            // Creates the plugin data folder if needed so createNewFile and save have somewhere to
            // write.
            file.getParentFile().mkdirs();
        }
        
        // Create the file
        if (!file.exists()) {
            file.createNewFile();
        }
        
        // Create a YamlConfiguration with default settings
        YamlConfiguration config = new YamlConfiguration();
        
        // Admin panel defaults
        config.set("admin.title", "&8&lAuction House Admin Panel");
        // Stored alongside the admin panel defaults; the admin_panel click in this class checks
        // the same node name directly.
        config.set("admin.permission", "yauction.admin");
        // Six rows give 54 slots, so every admin item slot below, from 4 up to 49, fits.
        config.set("admin.rows", 6);
        
        // Slot 4 is the middle of the top row in a 9-wide grid.
        config.set("admin.items.stats.slot", 4);
        config.set("admin.items.stats.material", "EMERALD");
        config.set("admin.items.stats.custom_model_data", 0);
        config.set("admin.items.stats.name", "&a&lAuction Statistics");
        // Of these placeholders, replacePlaceholders in this class fills only %total_auctions%.
        config.set("admin.items.stats.lore", new String[]{
            "&7View detailed statistics about",
            "&7the auction house activity:",
            "",
            "&7• Total active auctions: &f%total_auctions%",
            "&7• Total transactions: &f%total_transactions%",
            "&7• Money in circulation: &f%total_money%",
            "",
            "&eClick to refresh"
        });
        
        // Slots 19, 21, 23 and 25 place the four editor buttons on every other column of the third
        // row.
        config.set("admin.items.config_editor.slot", 19);
        config.set("admin.items.config_editor.material", "WRITABLE_BOOK");
        config.set("admin.items.config_editor.custom_model_data", 0);
        config.set("admin.items.config_editor.name", "&e&lEdit Configuration");
        config.set("admin.items.config_editor.lore", new String[]{
            "&7Open the configuration editor",
            "&7to modify plugin settings.",
            "",
            "&7• Change limits and prices",
            "&7• Adjust tax rates",
            "&7• Configure notifications",
            "",
            "&eClick to open editor"
        });
        
        config.set("admin.items.blacklist_editor.slot", 21);
        config.set("admin.items.blacklist_editor.material", "BARRIER");
        config.set("admin.items.blacklist_editor.custom_model_data", 0);
        config.set("admin.items.blacklist_editor.name", "&c&lBlacklist Manager");
        config.set("admin.items.blacklist_editor.lore", new String[]{
            "&7Manage blacklisted items",
            "&7and item restrictions.",
            "",
            "&7• Add/remove materials",
            "&7• Configure name patterns",
            "&7• Set enchantment limits",
            "",
            "&eClick to manage blacklist"
        });
        
        config.set("admin.items.auction_manager.slot", 23);
        config.set("admin.items.auction_manager.material", "CHEST");
        config.set("admin.items.auction_manager.custom_model_data", 0);
        config.set("admin.items.auction_manager.name", "&6&lAuction Manager");
        config.set("admin.items.auction_manager.lore", new String[]{
            "&7Manage active auctions",
            "&7and pending transactions.",
            "",
            "&7• Remove problematic auctions",
            "&7• Force expire listings",
            "&7• Restore player items",
            "",
            "&eClick to manage auctions"
        });
        
        config.set("admin.items.storage_manager.slot", 25);
        config.set("admin.items.storage_manager.material", "HOPPER");
        config.set("admin.items.storage_manager.custom_model_data", 0);
        config.set("admin.items.storage_manager.name", "&b&lStorage Manager");
        config.set("admin.items.storage_manager.lore", new String[]{
            "&7Manage storage settings",
            "&7and data operations.",
            "",
            "&7• Change storage type",
            "&7• Repair database issues",
            "&7• Backup/restore data",
            "",
            "&eClick to manage storage"
        });
        
        // Slot 49 is the middle of the bottom row.
        config.set("admin.items.exit.slot", 49);
        config.set("admin.items.exit.material", "RED_DYE");
        config.set("admin.items.exit.custom_model_data", 0);
        config.set("admin.items.exit.name", "&c&lExit Admin Panel");
        config.set("admin.items.exit.lore", new String[]{
            "&7Return to the main",
            "&7auction house interface.",
            "",
            "&eClick to exit"
        });
        
        // Main GUI defaults
        config.set("main.title", "&8&lAuction House");
        // Six rows here make slots 45 to 53 the bottom row, which fillAuctionItems reserves for
        // controls and never fills with listings.
        config.set("main.rows", 6);
        
        // Slot 45 is the bottom-left corner; the red dye is turned gray by updateNavigationButtons
        // on the first page.
        config.set("main.items.previous_page.slot", 45);
        config.set("main.items.previous_page.material", "RED_DYE");
        config.set("main.items.previous_page.custom_model_data", 0);
        config.set("main.items.previous_page.name", "&c&lPrevious Page");
        // The page placeholders survive createItemFromConfig untouched and are filled in later by
        // updateNavigationButtons.
        config.set("main.items.previous_page.lore", new String[]{
            "&7Go to the previous page",
            "&7of auction listings.",
            "",
            "&ePage &f%current_page%&e/&f%total_pages%"
        });
        
        // Slot 53 is the bottom-right corner; the lime dye is turned gray on the last page.
        config.set("main.items.next_page.slot", 53);
        config.set("main.items.next_page.material", "LIME_DYE");
        config.set("main.items.next_page.custom_model_data", 0);
        config.set("main.items.next_page.name", "&a&lNext Page");
        config.set("main.items.next_page.lore", new String[]{
            "&7Go to the next page",
            "&7of auction listings.",
            "",
            "&ePage &f%current_page%&e/&f%total_pages%"
        });
        
        // Item display formatting
        config.set("item_display.lore_prefix", new String[]{
            "",
            "&7&m------------------------"
        });
        
        // %seller_name%, %price% and %expiry_time% are the only placeholders updateAuctionItemLore
        // replaces in these lines.
        config.set("item_display.lore_suffix", new String[]{
            "&7&m------------------------",
            "&eSeller: &f%seller_name%",
            "&ePrice: &f%price%",
            "&eExpires: &f%expiry_time%",
            "",
            "&eClick to purchase"
        });
        
        config.set("item_display.lore_expired", new String[]{
            "&7&m------------------------",
            "&eSeller: &f%seller_name%",
            "&c&lEXPIRED",
            "",
            "&eClick to collect"
        });
        
        // Save the configuration
        config.save(file);
        
        // Only reached after config.save succeeds; loadGUIConfig then reads this file back from
        // disk.
        return true;
    } catch (Exception e) {
        plugin.getLogger().severe("Error creating default gui.yml: " + e.getMessage());
        e.printStackTrace();
        // A false result makes loadGUIConfig use an empty in-memory config instead of this file.
        return false;
    }
}
    
/**
 * Writes the in-memory config back to gui.yml; an IOException is logged and the in-memory config
 * is kept.
 */
public void saveGUIConfig() {
    File guiFile = new File(plugin.getDataFolder(), "gui.yml");
    try {
        guiConfig.save(guiFile);
    } catch (IOException e) {
        plugin.getLogger().severe("Failed to save gui.yml: " + e.getMessage());
    }
}
    
/**
 * Builds the listing view for the given zero-based page; the page may be out of range, because
 * fillAuctionItems clamps it.
 */
public void openMainGUI(Player player, int page) {
    String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("main.title", "Auction House"));
    int rows = guiConfig.getInt("main.rows", 6);
    // A null holder means the view is recognised only through currentGUI, not by its inventory
    // holder.
    Inventory inventory = Bukkit.createInventory(null, rows * 9, title);
    // Opening closes any previous view, and its close handler clears the state, so the state is
    // recorded after opening. The view shows the items filled in below.
    player.openInventory(inventory);
    
    currentGUI.put(player.getUniqueId(), "main");
    playerPages.put(player.getUniqueId(), page);
    
    // A new map replaces the previous view's slots, so stale actions cannot carry over to this
    // page.
    Map<Integer, String> actionableSlots = new HashMap<>();
    playerActionableSlots.put(player.getUniqueId(), actionableSlots);
    
    ConfigurationSection mainItems = guiConfig.getConfigurationSection("main.items");
    if (mainItems != null) {
        for (String key : mainItems.getKeys(false)) {
            ConfigurationSection itemSection = mainItems.getConfigurationSection(key);
            if (itemSection != null) {
                String permission = itemSection.getString("permission");
                // Items with a permission node are hidden from players lacking it, and their slot
                // stays free for listings.
                if (permission != null && !player.hasPermission(permission)) continue;
                
                ItemStack item = createItemFromConfig(itemSection, player);
                int slot = itemSection.getInt("slot", -1);
                
                // Out-of-range or missing slots (default -1) are skipped silently, so a bad config
                // entry just doesn't appear.
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, item);
                    actionableSlots.put(slot, key);
                }
            }
        }
    }
    
    // Must run after the config items are placed, since it treats their slots as occupied.
    fillAuctionItems(inventory, player, page);
}

    /**
     * Lays out one page of listings in the free slots above the bottom row, newest first. For
     * example, with 6 rows and the default buttons in the bottom row, all 45 upper slots are free;
     * 100 auctions make ceil(100/45) = 3 pages, and page 2 shows auctions 90 to 99.
     */
    private void fillAuctionItems(Inventory inventory, Player player, int page) {
        List<Integer> availableSlots = new ArrayList<>();
        // Stops before the last row, so the bottom nine slots are never used for listings even
        // when empty.
        for (int i = 0; i < inventory.getSize() - 9; i++) {
            // Relies on openMainGUI having already stored this player's slot map.
            if (!playerActionableSlots.get(player.getUniqueId()).containsKey(i)) {
                availableSlots.add(i);
            }
        }
        
        List<Auction> auctions = new ArrayList<>(plugin.getAuctionManager().getAuctions().values());
        // Newest listings first; ordering is recomputed on every open, so a page's contents shift
        // as auctions are added or sold.
        auctions.sort(Comparator.comparing(Auction::getCreatedTime).reversed());
        
        int itemsPerPage = availableSlots.size();
        int totalPages = (int) Math.ceil((double) auctions.size() / itemsPerPage);
        
        // Clamps overshoot, such as the next_page button pressed on the last page: with 3 pages a
        // request for page 5 becomes page 2. With no auctions totalPages is 0, so the page becomes
        // max(0, -1) = 0.
        if (page >= totalPages) {
            page = Math.max(0, totalPages - 1);
            // Stores the clamped page so the next previous or next click counts from the page
            // actually shown.
            playerPages.put(player.getUniqueId(), page);
        }
        
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, auctions.size());
        
        // Runs before the listings are placed and only touches the two button slots.
        updateNavigationButtons(inventory, page, totalPages);
        
        // False when there are no auctions, leaving the page empty apart from the config items.
        if (startIndex < auctions.size()) {
            int slotIndex = 0;
            for (int i = startIndex; i < endIndex && slotIndex < availableSlots.size(); i++) {
                Auction auction = auctions.get(i);
                // A clone is decorated so the stored auction item keeps its original lore.
                ItemStack displayItem = auction.getItem().clone();
                updateAuctionItemLore(displayItem, auction);
                int slot = availableSlots.get(slotIndex++);
                inventory.setItem(slot, displayItem);
                // Registers the slot so a click resolves to this auction by id rather than by
                // position.
                playerActionableSlots.get(player.getUniqueId()).put(slot, "auction:" + auction.getId());
            }
        }
    }

    /**
     * Appends the configured prefix and a filled-in suffix after any lore the item already has, so
     * the seller's own lore stays on top.
     */
    private void updateAuctionItemLore(ItemStack item, Auction auction) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
        if (lore == null) lore = new ArrayList<>();
        List<String> prefix = guiConfig.getStringList("item_display.lore_prefix");
        lore.addAll(prefix.stream().map(line -> ChatColor.translateAlternateColorCodes('&', line)).collect(Collectors.toList()));
        List<String> suffix = guiConfig.getStringList("item_display.lore_suffix");
        List<String> formattedSuffix = new ArrayList<>();
        // Two fixed decimals with grouping, e.g. 1234.5 becomes "1,234.50".
        DecimalFormat format = new DecimalFormat("#,##0.00");
        for (String line : suffix) {
            line = line.replace("%seller_name%", auction.getSellerName())
                    .replace("%price%", format.format(auction.getPrice()))
                    .replace("%expiry_time%", formatTimeRemaining(auction.getExpiryTime() - System.currentTimeMillis()));
            formattedSuffix.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        lore.addAll(formattedSuffix);
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Truncates to the two largest units. For example 90,000,000 ms is 90,000 s, 1,500 min, 25 h,
     * 1 day, so it returns "1d 1h"; 3,000,000 ms gives "50m" and 30,000 ms gives "< 1m".
     */
    private String formatTimeRemaining(long timeInMillis) {
        if (timeInMillis <= 0) return "Expired";
        long seconds = timeInMillis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) return days + "d " + (hours % 24) + "h";
        else if (hours > 0) return hours + "h " + (minutes % 60) + "m";
        else if (minutes > 0) return minutes + "m";
        else return "< 1m";
    }

    /**
     * Fills in page numbers on the button items already placed in the inventory and grays out a
     * button that has nowhere to go; items missing from their slot or lacking meta are left alone.
     */
    private void updateNavigationButtons(Inventory inventory, int page, int totalPages) {
        ConfigurationSection mainItems = guiConfig.getConfigurationSection("main.items");
        if (mainItems == null) return;
        ConfigurationSection prevSection = mainItems.getConfigurationSection("previous_page");
        if (prevSection != null) {
            int slot = prevSection.getInt("slot", -1);
            if (slot >= 0 && slot < inventory.getSize()) {
                ItemStack prevItem = inventory.getItem(slot);
                if (prevItem != null && prevItem.hasItemMeta()) {
                    ItemMeta meta = prevItem.getItemMeta();
                    List<String> lore = meta.getLore();
                    if (lore != null) {
                        for (int i = 0; i < lore.size(); i++) {
                            String line = lore.get(i);
                            // Pages are shown one-based, so page 0 reads as 1; total pages is at
                            // least 1, so an empty house reads "1/1".
                            line = line.replace("%current_page%", String.valueOf(page + 1))
                                    .replace("%total_pages%", String.valueOf(Math.max(1, totalPages)));
                            lore.set(i, ChatColor.translateAlternateColorCodes('&', line));
                        }
                        meta.setLore(lore);
                        prevItem.setItemMeta(meta);
                    }
                    // Only the default red dye is swapped, so a custom material keeps its look on
                    // the first page.
                    if (page <= 0 && prevItem.getType() == Material.RED_DYE) {
                        prevItem.setType(Material.GRAY_DYE);
                    }
                }
            }
        }
        ConfigurationSection nextSection = mainItems.getConfigurationSection("next_page");
        if (nextSection != null) {
            int slot = nextSection.getInt("slot", -1);
            if (slot >= 0 && slot < inventory.getSize()) {
                ItemStack nextItem = inventory.getItem(slot);
                if (nextItem != null && nextItem.hasItemMeta()) {
                    ItemMeta meta = nextItem.getItemMeta();
                    List<String> lore = meta.getLore();
                    if (lore != null) {
                        for (int i = 0; i < lore.size(); i++) {
                            String line = lore.get(i);
                            line = line.replace("%current_page%", String.valueOf(page + 1))
                                    .replace("%total_pages%", String.valueOf(Math.max(1, totalPages)));
                            lore.set(i, ChatColor.translateAlternateColorCodes('&', line));
                        }
                        meta.setLore(lore);
                        nextItem.setItemMeta(meta);
                    }
                    // With no auctions totalPages is 0, so page 0 satisfies page >= -1 and the
                    // next button is grayed as well.
                    if (page >= totalPages - 1 && nextItem.getType() == Material.LIME_DYE) {
                        // The change is only visual: the slot still maps to "next_page", and a
                        // click just reopens the same clamped page.
                        nextItem.setType(Material.GRAY_DYE);
                    }
                }
            }
        }
    }

    /**
     * Turns one config section into a display item; an unknown material name is logged and
     * replaced by STONE instead of failing the whole menu.
     */
    private ItemStack createItemFromConfig(ConfigurationSection config, Player player) {
        String materialName = config.getString("material", "STONE");
        Material material;
        try {
            // Upper-casing lets lowercase names such as "chest" match the enum constant.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material in GUI config: " + materialName);
            material = Material.STONE;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Items such as AIR carry no meta, so they are returned bare.
        if (meta == null) return item;
        int customModelData = config.getInt("custom_model_data", 0);
        // Zero, the default, means no custom model data is set at all.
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
                // Placeholders are replaced before colour codes are translated, so a substituted
                // value containing '&' codes is coloured as well.
                line = replacePlaceholders(line, player);
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(coloredLore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills the player name and the current number of auctions held by the auction manager; other
     * placeholders pass through unchanged.
     */
    private String replacePlaceholders(String text, Player player) {
        text = text.replace("%player_name%", player.getName());
        int activeAuctions = plugin.getAuctionManager().getAuctions().size();
        text = text.replace("%total_auctions%", String.valueOf(activeAuctions));
        return text;
    }

    /**
     * Builds the listing-creation view from the create_auction section, defaulting to title
     * "Create Auction" and 3 rows when those keys are absent.
     */
    public void openCreateAuctionGUI(Player player, ItemStack item) {
        String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("create_auction.title", "Create Auction"));
        int rows = guiConfig.getInt("create_auction.rows", 3);
        Inventory inventory = Bukkit.createInventory(null, rows * 9, title);
        player.openInventory(inventory);
        // As in openMainGUI, state is recorded after the inventory is opened so the close of the
        // previous view does not erase it.
        currentGUI.put(player.getUniqueId(), "create_auction");
        Map<Integer, String> actionableSlots = new HashMap<>();
        playerActionableSlots.put(player.getUniqueId(), actionableSlots);
        ConfigurationSection auctionItems = guiConfig.getConfigurationSection("create_auction.items");
        if (auctionItems != null) {
            for (String key : auctionItems.getKeys(false)) {
                ConfigurationSection itemSection = auctionItems.getConfigurationSection(key);
                if (itemSection != null) {
                    ItemStack guiItem = createItemFromConfig(itemSection, player);
                    int slot = itemSection.getInt("slot", -1);
                    if (key.equals("item_preview") && item != null) {
                        // The preview shows a clone of the held item, so the stack in the player's
                        // hand is not moved into the menu.
                        inventory.setItem(slot, item.clone());
                    } else if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, guiItem);
                    }
                    // Every key is registered, including the preview, so each configured slot
                    // resolves to its key on click.
                    actionableSlots.put(slot, key);
                }
            }
        }
    }

    public void openAdminGUI(Player player) {
        adminGUI.openAdminGUI(player);
    }

    /**
     * Opens a view built elsewhere and tracks it as guiType with its slot to action map, recorded
     * after opening for the same reason as in openMainGUI.
     */
    public void openTrackedGUI(Player player, Inventory inventory, String guiType, Map<Integer, String> actionableSlots) {
        player.openInventory(inventory);
        currentGUI.put(player.getUniqueId(), guiType);
        playerActionableSlots.put(player.getUniqueId(), actionableSlots);
    }

    /**
     * Routes clicks for tracked players and cancels them so nothing can be taken from or put into
     * the menu; untracked players' clicks pass through untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        UUID playerId = player.getUniqueId();
        // Editor mode wins over any tracked view, and the raw slot plus click side go straight to
        // the editor.
        if (guiEditor.isEditing(playerId)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            boolean isRightClick = event.isRightClick();
            guiEditor.handleEditorClick(player, slot, isRightClick);
            return;
        }
        if (!currentGUI.containsKey(playerId)) return;
        // Cancelled before the slot lookup, so clicks on empty slots and in the player's own
        // inventory below the menu are blocked too.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        Map<Integer, String> actionableSlots = playerActionableSlots.get(playerId);
        if (actionableSlots == null || !actionableSlots.containsKey(slot)) return;
        String action = actionableSlots.get(slot);
        String guiType = currentGUI.get(playerId);
        // Views with other type names stay cancelled but trigger nothing. The admin view is
        // dispatched by slot, while the manager views receive the stored action key.
        switch (guiType) {
            case "main":
                handleMainGUIClick(player, action, slot);
                break;
            case "admin":
                adminGUI.handleClick(player, slot);
                break;
            case "blacklist_editor":
            case "auction_manager":
            case "storage_manager":
                adminGUI.handleManagerClick(player, guiType, action);
                break;
            case "create_auction":
                handleCreateAuctionClick(player, action);
                break;
        }
    }

    /**
     * Dispatches a main-view action; the page comes from playerPages and defaults to 0.
     */
    private void handleMainGUIClick(Player player, String action, int slot) {
        int currentPage = playerPages.getOrDefault(player.getUniqueId(), 0);
        if (action.startsWith("auction:")) {
            // Strips the 8-character "auction:" prefix, so "auction:abc" yields the id "abc".
            String auctionId = action.substring(8);
            handleAuctionPurchase(player, auctionId);
        } else {
            switch (action) {
                case "previous_page":
                    // Nothing happens on the first page.
                    if (currentPage > 0) {
                        openMainGUI(player, currentPage - 1);
                    }
                    break;
                case "next_page":
                    // No upper bound here; fillAuctionItems clamps a page past the end back to the
                    // last one.
                    openMainGUI(player, currentPage + 1);
                    break;
                case "create_auction":
                    // Uses the stack in the main hand at click time; an empty hand gives an error
                    // message instead of the create view.
                    ItemStack heldItem = player.getInventory().getItemInMainHand();
                    if (heldItem == null || heldItem.getType() == Material.AIR) {
                        player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you must hold an item to auction"));
                    } else {
                        openCreateAuctionGUI(player, heldItem);
                    }
                    break;
                case "my_auctions":
                    plugin.getAuctionGUI().openPlayerListingsGUI(player, 0);
                    break;
                case "admin_panel":
                    // Checked again here, independent of any permission node on the button itself
                    // in gui.yml.
                    if (player.hasPermission("yauction.admin")) {
                        openAdminGUI(player);
                    } else {
                        player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you don't have permission to access the admin panel"));
                    }
                    break;
            }
        }
    }

    /**
     * Validates and completes a purchase in a fixed order: listing still present, not the buyer's
     * own, enough money, a free inventory slot, and only then takes money and gives the item.
     */
    private void handleAuctionPurchase(Player player, String auctionId) {
        Auction auction = plugin.getAuctionManager().getAuctions().get(auctionId);
        
        if (auction == null) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("that auction is no longer available"));
            // Reopens the current page so the sold or removed listing disappears from view.
            openMainGUI(player, playerPages.getOrDefault(player.getUniqueId(), 0));
            return;
        }
        
        // Seller ids are stored as strings, so the buyer's UUID is compared in string form.
        if (auction.getSellerId().equals(player.getUniqueId().toString())) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you cannot buy your own auction"));
            return;
        }
        
        double price = auction.getPrice();
        
        if (!plugin.getEconomy().has(player, price)) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you don't have enough money to buy this auction"));
            return;
        }
        
        // firstEmpty returns -1 when no slot is free; checking before withdrawal means a full
        // inventory costs the buyer nothing.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("your inventory is full"));
            return;
        }
        
        plugin.getEconomy().withdrawPlayer(player, price);
        // Gives a clone, leaving the auction's stored item object untouched.
        player.getInventory().addItem(auction.getItem().clone());
        // Runs after the buyer has paid and received the item.
        plugin.getAuctionManager().completeAuction(auctionId, player, price);
        // Reopening rebuilds the page, and the sold listing is no longer shown.
        openMainGUI(player, playerPages.getOrDefault(player.getUniqueId(), 0));
    }

    /**
     * Handles the create view's buttons; unrecognised keys, including item_preview, do nothing.
     */
    private void handleCreateAuctionClick(Player player, String action) {
        switch (action) {
            case "price_selector":
                player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("setting price..."));
                break;
            case "duration_selector":
                player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("setting duration..."));
                break;
            case "confirm":
                player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("creating auction..."));
                player.closeInventory();
                break;
            case "cancel":
                // Closing first fires onInventoryClose, clearing the create view's state before
                // the main view is tracked.
                player.closeInventory();
                openMainGUI(player, 0);
                break;
        }
    }

    /**
     * Clears view and slot state on any close, including the implicit close when another inventory
     * is opened; playerPages is deliberately kept.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        UUID playerId = player.getUniqueId();
        currentGUI.remove(playerId);
        playerActionableSlots.remove(playerId);
    }

    /**
     * Rebuilds open main and admin views so they show current data; other view types are left as
     * they are, and offline players are skipped with their state kept.
     */
    public void refreshAllOpenGUIs() {
        // Iterates over a copy because reopening fires onInventoryClose and puts the entry back,
        // which would change currentGUI mid-iteration.
        for (UUID playerId : new HashSet<>(currentGUI.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                String guiType = currentGUI.get(playerId);
                if ("main".equals(guiType)) {
                    openMainGUI(player, playerPages.getOrDefault(playerId, 0));
                } else if ("admin".equals(guiType)) {
                    openAdminGUI(player);
                }
            }
        }
    }
}
