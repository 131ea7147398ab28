/*
 * Coordinates the auction inventory screens. It keeps per-player state (sort, category, page, the
 * auction being bought or cancelled, storage contents and previous screen) in maps that the screen
 * classes reach through the getters. It builds one instance of each screen, passing itself, and
 * routes each click to the screen named by the inventory holder's type string. refreshAllOpenGUIs
 * later reopens those screens from the stored page and sort. It also provides item-building, fee
 * and formatting helpers that the screens share.
 */
package org.PriteRex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings("deprecation")
public class AuctionGUI {
    private final PriteRex plugin;
    private final AuctionManager auctionManager;
    private final Economy economy;
    /**
     * Built once in the constructor, so edits to the blacklist in the config after construction
     * are not seen here.
     */
    private final Set<Material> blacklistedMaterials;
    /**
     * Keyed by the Player object; this class only adds entries (search results) and never removes
     * any.
     */
    private final Map<Player, String> currentSortType = new HashMap<>();
    private final Map<Player, String> currentCategory = new HashMap<>();
    private final Map<Player, Integer> currentPage = new HashMap<>();
    private final Map<Player, Auction> auctionToBuy = new HashMap<>();
    private final Map<Player, Auction> auctionToCancel = new HashMap<>();
    private final Map<Player, List<ItemStack>> playerStorage = new HashMap<>();
    private final Map<Player, String> previousGUI = new HashMap<>();
    //GUIs
    private final AuctionHouseGUI auctionHouseGUI;
    private final PlayerListingsGUI playerListingsGUI;
    private final ExpiredItemsGUI expiredItemsGUI;
    private final StorageGUI storageGUI;
    private final FilterGUI filterGUI;
    private final ConfirmPurchaseGUI confirmPurchaseGUI;
    private final ConfirmCancelGUI confirmCancelGUI;
    
    public AuctionGUI(PriteRex plugin, AuctionManager auctionManager) {
        this.plugin = plugin;
        this.auctionManager = auctionManager;
        this.economy = plugin.getEconomy();
        // Names are upper-cased before lookup, so "diamond_block" resolves to DIAMOND_BLOCK; an
        // unknown name logs a warning, maps to null and is dropped by the nonNull filter.
        List<String> blacklistedMaterialNames = plugin.getConfig().getStringList("blacklistedMaterials");
        this.blacklistedMaterials = blacklistedMaterialNames.stream()
            .map(name -> {
                try {
                    return Material.valueOf(name.toUpperCase());
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material in blacklistedMaterials: " + name);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        
        // Initialize GUI classes
        this.auctionHouseGUI = new AuctionHouseGUI(this);
        this.playerListingsGUI = new PlayerListingsGUI(this);
        this.expiredItemsGUI = new ExpiredItemsGUI(this);
        this.storageGUI = new StorageGUI(this);
        this.filterGUI = new FilterGUI(this);
        this.confirmPurchaseGUI = new ConfirmPurchaseGUI(this);
        this.confirmCancelGUI = new ConfirmCancelGUI(this);
    }
    
    public PriteRex getPlugin() {
        return plugin;
    }
    
    public AuctionManager getAuctionManager() {
        return auctionManager;
    }
    
    public Economy getEconomy() {
        return economy;
    }
    
    public Set<Material> getBlacklistedMaterials() {
        return blacklistedMaterials;
    }
    
    /**
     * These getters return the live maps, not copies, so the screen classes change the shared
     * state directly.
     */
    public Map<Player, String> getCurrentSortType() {
        return currentSortType;
    }
    
    public Map<Player, String> getCurrentCategory() {
        return currentCategory;
    }
    
    public Map<Player, Integer> getCurrentPage() {
        return currentPage;
    }
    
    public Map<Player, Auction> getAuctionToBuy() {
        return auctionToBuy;
    }
    
    public Map<Player, Auction> getAuctionToCancel() {
        return auctionToCancel;
    }
    
    public Map<Player, List<ItemStack>> getPlayerStorage() {
        return playerStorage;
    }
    
    public Map<Player, String> getPreviousGUI() {
        return previousGUI;
    }
    
    // Delegate GUI opening methods to respective classes
    public void openAuctionHouse(Player player, int page, String sortBy, List<Auction> preFilteredAuctions) {
        // Takes an already filtered list; openSearchResults uses this to show only matching
        // auctions.
        auctionHouseGUI.open(player, page, sortBy, preFilteredAuctions);
    }
    
    public void openAuctionHouse(Player player, int page, String sortBy) {
        auctionHouseGUI.open(player, page, sortBy);
    }
    
    public void openPlayerListingsGUI(Player player, int page) {
        playerListingsGUI.open(player, page);
    }
    
    public void openExpiredItemsGUI(Player player, int page) {
        expiredItemsGUI.open(player, page);
    }
    
    public void openStorageGUI(Player player) {
        storageGUI.open(player);
    }
    
    public void openFilterGUI(Player player) {
        filterGUI.open(player);
    }
    
    // Delegate confirmation GUIs to respective classes
    public void openConfirmPurchaseGUI(Player player, Auction auction) {
        confirmPurchaseGUI.open(player, auction);
    }
    
    public void openConfirmCancelGUI(Player player, Auction auction) {
        confirmCancelGUI.open(player, auction);
    }
    
    // Main event handler delegation
    public void handleInventoryClick(Player player, Inventory inventory, int slot, ItemStack currentItem, ItemStack cursor) {
        // Clicks in inventories that were not created with an AuctionInventoryHolder are ignored.
        if (!(inventory.getHolder() instanceof AuctionInventoryHolder)) {
            return; // Not our inventory
        }
        
        AuctionInventoryHolder holder = (AuctionInventoryHolder) inventory.getHolder();
        String guiType = holder.getGuiType();
        
        // The holder's type string selects the handler; a type not listed here falls through and
        // the click does nothing.
        switch (guiType) {
            case "Auction House":
                auctionHouseGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
            case "Your Items":
                playerListingsGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
            case "Expired Items":
                expiredItemsGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
            case "Storage":
                storageGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
            case "Filter":
                filterGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
            case "Confirm Purchase":
                confirmPurchaseGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
            case "Confirm Cancel":
                confirmCancelGUI.handleClick(player, inventory, slot, currentItem, cursor);
                break;
        }
    }
    
    // Reopens every auction GUI that players currently have open, on the main thread
    public void refreshAllOpenGUIs() {
        // runTask runs the work on the server's main thread on a later tick, so callers need not
        // be on that thread to request a refresh.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Only the top inventory is checked, since that is where an auction screen
                // appears; the bottom half is the player's own inventory.
                Inventory openInv = player.getOpenInventory().getTopInventory();
                if (openInv != null && openInv.getHolder() instanceof AuctionInventoryHolder) {
                    AuctionInventoryHolder holder = (AuctionInventoryHolder) openInv.getHolder();
                    // Players with no stored state reopen at page 0 with "chrono" sorting.
                    int page = currentPage.getOrDefault(player, 0);
                    String sortBy = currentSortType.getOrDefault(player, "chrono");
                    
                    // Filter and confirmation screens are not listed, so they stay as they are
                    // during a refresh.
                    switch (holder.getGuiType()) {
                        case "Auction House":
                            auctionHouseGUI.open(player, page, sortBy);
                            break;
                        case "Your Items":
                            playerListingsGUI.open(player, page);
                            break;
                        case "Expired Items":
                            expiredItemsGUI.open(player, page);
                            break;
                        case "Storage":
                            storageGUI.open(player);
                            break;
                    }
                }
            }
        });
    }
    
    public void openSearchResults(Player player, String term, int page, String sortBy) {
        // Copies the auction values so that filtering never touches the manager's map.
        List<Auction> auctions = new ArrayList<>(auctionManager.getAuctions().values());
        // Case-insensitive substring match on either the material enum name or the seller id; for
        // example, "dia" matches a DIAMOND listing.
        auctions = auctions.stream()
                .filter(a -> a.getItem().getType().toString().toLowerCase().contains(term.toLowerCase()) || 
                        a.getSellerId().toLowerCase().contains(term.toLowerCase()))
                .collect(Collectors.toList());
        // Stores the sort and resets the category to "All" before the results open, so later
        // screens see this state.
        currentSortType.put(player, sortBy);
        currentCategory.put(player, "All");
        auctionHouseGUI.open(player, page, sortBy, auctions);
    }
    
    public boolean isValidItem(ItemStack item) {
        // Null stacks and AIR (an empty slot) both count as invalid.
        return item != null && item.getType() != Material.AIR;
    }
    
    public double calculateListingFee(double price) {
        double flatFee = plugin.getConfig().getDouble("flatFee", 0);
        double percentFee = plugin.getConfig().getDouble("percentFee", 0);
        // Missing config keys default the fees to 0; for example, flatFee 10, percentFee 5 and
        // price 2000 give 10 + 2000*5/100 = 110, and the result is then capped by maxFee, which
        // defaults to 1000.
        double fee = flatFee + price * percentFee / 100;
        double maxFee = plugin.getConfig().getDouble("maxFee", 1000);
        return Math.min(fee, maxFee);
    }
    
    // Package-private utility methods for GUI classes
    ItemStack createBorderItem() {
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = border.getItemMeta();
        // The name is just a color code, so the filler pane shows with a blank title.
        meta.setDisplayName(ChatColor.GRAY + "");
        border.setItemMeta(meta);
        return border;
    }
    
    ItemStack createNavigationItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Only the exact strings "previous page" and "next page" are colored green; every other
        // name is yellow.
        meta.setDisplayName((name.equals("previous page") || name.equals("next page") ? ChatColor.GREEN : ChatColor.YELLOW) + SmallFontConverter.toSmallFont(name));
        // An empty list leaves the item without lore.
        if (!lore.isEmpty()) {
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }
    
    String formatPrice(double price) {
        // Values are scaled to one decimal place, for example 1500000 becomes "1.5M", 2500 becomes
        // "2.5K" and 12.34 becomes "12.3"; String.format uses the default locale for the decimal
        // separator.
        if (price >= 1000000) {
            return String.format("%.1fM", price / 1000000);
        } else if (price >= 1000) {
            return String.format("%.1fK", price / 1000);
        } else {
            return String.format("%.1f", price);
        }
    }
    
    String formatTime(long millis) {
        // Zero or negative durations all show as "0S".
        if (millis <= 0) {
            return "0S";
        }
        
        // Each unit is derived from the previous total and then reduced by modulo; for example,
        // 90061000 ms gives 90061 s, 1501 min, 25 h and 1 d, which reduces to 1D 1H 1M 1S.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        hours = hours % 24;
        minutes = minutes % 60;
        seconds = seconds % 60;
        
        StringBuilder timeStr = new StringBuilder();
        // Units that are zero are skipped, so 3600000 ms gives just "1H".
        if (days > 0) {
            timeStr.append(days).append("D ");
        }
        if (hours > 0) {
            timeStr.append(hours).append("H ");
        }
        if (minutes > 0) {
            timeStr.append(minutes).append("M ");
        }
        // Seconds appear when non-zero or when nothing else was appended, so 500 ms yields "0S".
        if (seconds > 0 || timeStr.length() == 0) {
            timeStr.append(seconds).append("S");
        }
        
        // trim removes the trailing space that each unit except seconds leaves, as in "1H ".
        return timeStr.toString().trim();
    }
}
