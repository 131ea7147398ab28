/*
 * Shows a player's recommended auctions in a chest inventory: the upper rows hold listings from
 * the RecommendationEngine, and the bottom row holds refresh and back buttons. Opening the GUI
 * fills three per-player maps keyed by UUID: the open inventory, the recommendation list, and a
 * slot-to-action map. In that map, each button slot maps to "refresh" or "back" and each item slot
 * maps to an auction id. The click handler uses these maps to act only inside this GUI's own
 * inventory, and the close handler drops the inventory and slot entries while keeping the
 * recommendation list.
 */
package org.PriteRex.recommendation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.PriteRex.Auction;
import org.PriteRex.AuctionGUI;
import org.PriteRex.PriteRex;
import org.PriteRex.SmallFontConverter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for displaying personalized auction recommendations
 */
public class RecommendationGUI implements Listener {

    private final PriteRex plugin; 

    private final RecommendationEngine recommendationEngine;
    private final AuctionGUI auctionGUI;
    /**
     * Marks which inventory currently counts as this player's recommendation GUI; the click and
     * close handlers compare against it with equals.
     */
    private final Map<UUID, Inventory> openInventories;
    /**
     * Holds the last list shown to each player; it outlives a close, so an item click can still
     * find its auction after the inventory has been closed.
     */
    private final Map<UUID, List<RecommendedItem>> playerRecommendations;
    /**
     * Maps each player's raw slot to an action string; slots absent from it, such as fillers, do
     * nothing when clicked.
     */
    private final Map<UUID, Map<Integer, String>> actionableSlots;

    public RecommendationGUI(PriteRex plugin, RecommendationEngine recommendationEngine) {
        this.plugin = plugin;
        this.recommendationEngine = recommendationEngine;
        // Read once at construction, so the plugin must already hold its AuctionGUI when this
        // listener is built.
        this.auctionGUI = plugin.getAuctionGUI();
        this.openInventories = new HashMap<>();
        this.playerRecommendations = new HashMap<>();
        this.actionableSlots = new HashMap<>();

        // Register self as listener
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Opens the personalized recommendation GUI for a player
     */
    @SuppressWarnings("deprecation")
    public void openRecommendationGUI(Player player) {
        // Get GUI configuration
        FileConfiguration guiConfig = plugin.getGUIManager().getGuiConfig();

        // Get dimensions from config with safety checks
        int rows = Math.min(6, Math.max(3, guiConfig.getInt("recommendation.rows", 4)));

        // Get title from config
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("recommendation.title", "&6&lRecommended For You"));

        // Create the inventory
        Inventory inventory = Bukkit.createInventory(null, rows * 9, title);

        // Get recommendations for the player
        List<RecommendedItem> recommendations = recommendationEngine.getRecommendations(player, (rows - 1) * 9); // Leave bottom row for navigation

        // Store recommendations for this player
        playerRecommendations.put(player.getUniqueId(), recommendations);

        // Initialize actionable slots map for this player
        Map<Integer, String> playerSlots = new HashMap<>();
        // The slot map must be registered before filling and adding buttons, because both methods
        // look it up through actionableSlots rather than receiving it as a parameter.
        actionableSlots.put(player.getUniqueId(), playerSlots);

        // Fill the inventory with recommended items
        fillInventoryWithRecommendations(player, inventory, recommendations);

        // Add navigation buttons at the bottom row
        addNavigationButtons(player, inventory, rows);

        // Unregister a previously open GUI so its close event keeps the new slot map
        openInventories.remove(player.getUniqueId());

        // Open the inventory
        player.openInventory(inventory);

        // Register the inventory
        openInventories.put(player.getUniqueId(), inventory);
    }

    /**
     * Fill inventory with recommended items
     */
    private void fillInventoryWithRecommendations(Player player, Inventory inventory, List<RecommendedItem> recommendations) {
        // Fetches the map openRecommendationGUI just stored; each placed item slot is written into
        // it with its auction id.
        Map<Integer, String> playerSlots = actionableSlots.get(player.getUniqueId());
        FileConfiguration guiConfig = plugin.getGUIManager().getGuiConfig();

        // Get lore format from config or use default
        List<String> loreAddition = guiConfig.getStringList("recommendation.recommendation_display.lore_addition");
        // An empty or absent config list falls back to the built-in lore; configured lines may use
        // %reason%, %seller_name%, %price% and %expiry_time%.
        if (loreAddition.isEmpty()) {
            loreAddition = Arrays.asList(
                    "",
                    "&8&m------------------------",
                    "&e\u2726 %reason%",
                    "",
                    "&7Recommended based on your",
                    "&7previous purchases.",
                    "",
                    "&eClick to view details"
            );
        }

        // Items fill slots from 0 in list order, which the engine has already sorted by score,
        // highest first.
        int slot = 0;
        for (RecommendedItem recommendation : recommendations) {
            // With 4 rows the inventory holds 36 slots, so at most 27 items are placed, in slots 0
            // to 26; the engine limit passed in is that same count.
            if (slot >= inventory.getSize() - 9) { // Skip bottom row reserved for navigation
                break;
            }

            Auction auction = recommendation.getAuction();
            // The clone keeps the added lore off the auction's own ItemStack.
            ItemStack displayItem = auction.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();

            // Add recommendation reason to lore
            if (meta != null) {
                // Recommendation lines are appended after any lore the item already has.
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                if (lore == null) {
                    lore = new ArrayList<>();
                }

                // Add recommendation formatting from config
                for (String line : loreAddition) {
                    // Expiry is formatted relative to the current time, so the text is fixed when
                    // the GUI opens and does not count down.
                    String formattedLine = line
                            .replace("%reason%", recommendation.getReason())
                            .replace("%seller_name%", auction.getSellerName())
                            .replace("%price%", String.valueOf(auction.getPrice()))
                            .replace("%expiry_time%", formatTime(auction.getExpiryTime() - System.currentTimeMillis()));

                    lore.add(ChatColor.translateAlternateColorCodes('&', formattedLine));
                }

                meta.setLore(lore);
                displayItem.setItemMeta(meta);
            }

            // Add item to the inventory
            inventory.setItem(slot, displayItem);
            // Recording the auction id makes this slot clickable; onInventoryClick matches the id
            // back against the stored recommendations.
            playerSlots.put(slot, auction.getId());
            slot++;
        }

        // Fill empty slots with filler items if needed
        if (slot < inventory.getSize() - 9) { // Account for bottom row
            // Unfilled item slots get one shared filler that is never added to the slot map, so
            // clicks on it are ignored.
            ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                fillerMeta.setDisplayName(" ");
                filler.setItemMeta(fillerMeta);
            }

            // Fill all empty spaces except bottom row
            for (int i = slot; i < inventory.getSize() - 9; i++) {
                inventory.setItem(i, filler);
            }
        }
    }

    /**
     * Add navigation buttons to the bottom row using config values
     */
    @SuppressWarnings("deprecation")
    private void addNavigationButtons(Player player, Inventory inventory, int rows) {
        Map<Integer, String> playerSlots = actionableSlots.get(player.getUniqueId());
        // For 4 rows this is 27, the first slot of the last row.
        int bottomRowStart = (rows - 1) * 9;

        // Get GUI configuration
        FileConfiguration guiConfig = plugin.getGUIManager().getGuiConfig();

        // Create filler for bottom row
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        // Fill entire bottom row with filler
        for (int i = bottomRowStart; i < bottomRowStart + 9; i++) {
            inventory.setItem(i, filler);
        }

        // Use config values for refresh button
        String refreshMaterial = guiConfig.getString("recommendation.items.refresh.material", "COMPASS");
        // Only the column of the configured slot matters, because of the modulo applied below.
        int refreshSlot = guiConfig.getInt("recommendation.items.refresh.slot", 31);
        int refreshCustomModelData = guiConfig.getInt("recommendation.items.refresh.custom_model_data", 0);
        String refreshName = guiConfig.getString("recommendation.items.refresh.name", "&a&lRefresh Recommendations");
        List<String> refreshLore = guiConfig.getStringList("recommendation.items.refresh.lore");

        // An empty or absent lore list in the config falls back to these default lines.
        if (refreshLore.isEmpty()) {
            refreshLore = Arrays.asList(
                    "&7Get fresh recommendations",
                    "&7based on your shopping history.",
                    "",
                    "&eClick to refresh"
            );
        }

        // Resolve the material, with null check
        Material refreshMat = Material.getMaterial(refreshMaterial);
        // An unknown material name falls back to a compass, so the button still gets a material.
        if (refreshMat == null) {
            refreshMat = Material.COMPASS; // Fallback to default
        }

        ItemStack refreshButton = new ItemStack(refreshMat);
        ItemMeta refreshMeta = refreshButton.getItemMeta();
        if (refreshMeta != null) {
            refreshMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', refreshName));

            // Process lore with color codes
            List<String> coloredLore = new ArrayList<>();
            for (String line : refreshLore) {
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            refreshMeta.setLore(coloredLore);

            // Zero or a negative value leaves the item's model data unset.
            if (refreshCustomModelData > 0) {
                refreshMeta.setCustomModelData(refreshCustomModelData);
            }
            refreshButton.setItemMeta(refreshMeta);
        }

        // Calculate slot relative to bottom row
        int refreshButtonSlot = bottomRowStart + (refreshSlot % 9);
        // The default 31 gives column 31 % 9 = 4, so the button lands at 27 + 4 = 31 with 4 rows
        // and at 45 + 4 = 49 with 6 rows.
        inventory.setItem(refreshButtonSlot, refreshButton);
        playerSlots.put(refreshButtonSlot, "refresh");

        // Use config values for back button
        String backMaterial = guiConfig.getString("recommendation.items.back.material", "ARROW");
        int backSlot = guiConfig.getInt("recommendation.items.back.slot", 35);
        int backCustomModelData = guiConfig.getInt("recommendation.items.back.custom_model_data", 0);
        String backName = guiConfig.getString("recommendation.items.back.name", "&c&lBack to Auction House");
        List<String> backLore = guiConfig.getStringList("recommendation.items.back.lore");

        if (backLore.isEmpty()) {
            backLore = Arrays.asList(
                    "&7Return to the main",
                    "&7auction house interface.",
                    "",
                    "&eClick to go back"
            );
        }

        // Resolve the material, with null check
        Material backMat = Material.getMaterial(backMaterial);
        if (backMat == null) {
            backMat = Material.ARROW; // Fallback to default
        }

        ItemStack backButton = new ItemStack(backMat);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', backName));

            // Process lore with color codes
            List<String> coloredLore = new ArrayList<>();
            for (String line : backLore) {
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            backMeta.setLore(coloredLore);

            if (backCustomModelData > 0) {
                backMeta.setCustomModelData(backCustomModelData);
            }
            backButton.setItemMeta(backMeta);
        }

        // Calculate slot relative to bottom row
        int backButtonSlot = bottomRowStart + (backSlot % 9);
        // The default 35 gives column 8, the last slot of the bottom row; if both buttons resolve
        // to one column, the back button replaces the refresh button there and in the slot map.
        inventory.setItem(backButtonSlot, backButton);
        playerSlots.put(backButtonSlot, "back");
    }

    /**
     * Format time remaining until expiration
     */
    private String formatTime(long milliseconds) {
        // An auction whose expiry has already passed shows "Expired" rather than a negative time.
        if (milliseconds < 0) {
            return "Expired";
        }

        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        // Only the two largest units are shown; 90,061,000 ms gives 90061 s, 1501 min, 25 h and 1
        // day, which formats as "1d 1h".
        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            // Anything under a minute, including exactly zero, gives whole seconds such as "0s".
            return seconds + "s";
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();
        UUID playerUUID = player.getUniqueId();

        // Because of this comparison, clicks in the player's own inventory below the GUI fall
        // through uncancelled, while clicks inside the GUI are cancelled below.
        if (clickedInventory == null || !openInventories.containsKey(playerUUID) ||
                !openInventories.get(playerUUID).equals(clickedInventory)) {
            return;
        }

        // Cancel the event to prevent item movement
        event.setCancelled(true);

        // In the top inventory the raw slot equals the slot index used when the items were placed.
        int slot = event.getRawSlot();

        // Get actionable slots for this player
        Map<Integer, String> playerSlots = actionableSlots.get(playerUUID);
        if (playerSlots == null || !playerSlots.containsKey(slot)) {
            return;
        }

        // Any value other than the two button keys is taken as an auction id.
        String action = playerSlots.get(slot);

        // Handle refresh button
        if (action.equals("refresh")) {
            // Clear recommendation cache to get fresh recommendations
            recommendationEngine.clearCache(playerUUID);

            // Reopen the GUI with fresh recommendations
            openRecommendationGUI(player);
            // The refresh clears the engine cache before reopening, so a new list is built rather
            // than the cached one; the reopen replaces this player's map entries.
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("recommendations refreshed"));
            return;
        }

        // Handle back button
        if (action.equals("back")) {
            // Closing first fires onInventoryClose, which unregisters this GUI before the auction
            // house opens.
            player.closeInventory();
            auctionGUI.openAuctionHouse(player, 0, "chrono");
            return;
        }

        // This is an auction item
        player.closeInventory();

        // Find the recommendation that matches this auction
        List<RecommendedItem> recommendations = playerRecommendations.get(playerUUID);
        // The list survives the close just made, since onInventoryClose removes only the inventory
        // and slot entries; a null list or an id no longer in it opens nothing.
        if (recommendations != null) {
            for (RecommendedItem item : recommendations) {
                if (item.getAuction().getId().equals(action)) {
                    // The auction is stored under the player in AuctionGUI's to-buy map before its
                    // confirmation screen opens.
                    auctionGUI.getAuctionToBuy().put(player, item.getAuction());
                    auctionGUI.openConfirmPurchaseGUI(player, item.getAuction());
                    break;
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Only the registered inventory triggers cleanup, so closing another inventory, or an old
        // GUI that openRecommendationGUI has already unregistered, leaves the current entries
        // intact.
        if (openInventories.containsKey(playerUUID) &&
                openInventories.get(playerUUID).equals(event.getInventory())) {
            openInventories.remove(playerUUID);
            actionableSlots.remove(playerUUID);
        }
    }
}
