/*
 * Shows a player's own auctions in a 54-slot chest, 28 per page in the inner grid, with a border
 * and buttons for previous page, back and next page. open filters the auction map by seller,
 * clamps the page, and records the page and "Your Items" in AuctionGUI's shared maps. handleClick
 * reads that stored page and filters the auctions again to map a clicked slot back to an auction,
 * then opens the cancel confirmation. The mapping assumes the auction map's order has not changed
 * between opening and clicking.
 */
package org.PriteRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerListingsGUI {
    private final AuctionGUI auctionGUI;
    /**
     * Must equal the length of displaySlots, or page arithmetic and slot indexing drift apart.
     */
    private final int itemsPerPage = 28;
    /**
     * The inner area of rows 2 to 5, excluding the first and last columns, which populateInventory
     * fills with border items.
     */
    private final int[] displaySlots = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    public PlayerListingsGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    public void open(Player player, int page) {
        // Auctions are matched by the seller's UUID string. Their order follows the auction map's
        // iteration order.
        List<Auction> playerAuctions = auctionGUI.getAuctionManager().getAuctions()
            .values().stream()
            .filter(a -> a.getSellerId().equals(player.getUniqueId().toString()))
            .toList();
        // 30 auctions give 2 pages, and 0 auctions give 0 pages.
        int totalPages = (int) Math.ceil((double) playerAuctions.size() / itemsPerPage);
        // Clamps to the valid range. Page 5 with 2 pages becomes 1, a negative page becomes 0, and
        // an empty list stays on 0.
        page = Math.min(Math.max(page, 0), totalPages == 0 ? 0 : totalPages - 1);
        // Stored so that handleClick and the page buttons know which page is shown.
        auctionGUI.getCurrentPage().put(player, page);
        String title = ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont(
            "your items page " + (page + 1) + " of " + (totalPages == 0 ? 1 : totalPages));
        Inventory inventory = Bukkit.createInventory(new AuctionInventoryHolder("Your Items"), 54, title);
        auctionGUI.getPreviousGUI().put(player, "Your Items");
        populateInventory(inventory, playerAuctions, page);
        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
    }

    public void handleClick(Player player, Inventory inventory, int slot, ItemStack currentItem, ItemStack cursor) {
        // Clicks on empty slots are ignored, including empty display slots past the last auction.
        if (currentItem == null) return;
        if (Arrays.stream(displaySlots).anyMatch(s -> s == slot)) {
            int index = Arrays.stream(displaySlots).boxed().toList().indexOf(slot);
            int page = auctionGUI.getCurrentPage().getOrDefault(player, 0);
            List<Auction> auctions = auctionGUI.getAuctionManager().getAuctions()
                .values().stream()
                .filter(a -> a.getSellerId().equals(player.getUniqueId().toString()))
                .toList();
            // Page 1 and slot 12, which is index 2, give auction 30.
            int auctionIndex = index + (page * itemsPerPage);
            if (auctionIndex >= 0 && auctionIndex < auctions.size()) {
                Auction auction = auctions.get(auctionIndex);
                auctionGUI.openConfirmCancelGUI(player, auction);
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            }
        } else if (slot == 45 && inventory.getItem(slot) != null) {
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0) - 1);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 49) {
            handleBackButton(player);
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.0f);
        } else if (slot == 53 && inventory.getItem(slot) != null) {
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0) + 1);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        }
    }

    private void populateInventory(Inventory inventory, List<Auction> playerAuctions, int page) {
        ItemStack borderItem = auctionGUI.createBorderItem();
        for (int i = 0; i < 54; i++) {
            // Border cells are the top row, the bottom row, column 0 (i % 9 == 0) and column 8 ((i
            // + 1) % 9 == 0). Slot 17 qualifies because 18 % 9 == 0.
            if (i <= 8 || i >= 45 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inventory.setItem(i, borderItem);
            }
        }
        int startIndex = page * itemsPerPage;
        // The last page may be partial. Page 1 of 30 auctions fills slots for indexes 28 and 29
        // only.
        int endIndex = Math.min(startIndex + itemsPerPage, playerAuctions.size());
        for (int i = startIndex; i < endIndex; i++) {
            Auction auction = playerAuctions.get(i);
            ItemStack displayItem = createAuctionDisplayItem(auction);
            inventory.setItem(displaySlots[i - startIndex], displayItem);
        }
        int totalPages = (int) Math.ceil((double) playerAuctions.size() / itemsPerPage);
        if (page > 0) {
            // These items overwrite border cells, which is why the border is drawn first.
            inventory.setItem(45, auctionGUI.createNavigationItem(Material.RED_DYE, "previous page", Collections.emptyList()));
        }
        ItemStack backButton = auctionGUI.createNavigationItem(Material.BARRIER, "back",
            Collections.singletonList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to go back")));
        inventory.setItem(49, backButton);
        // With no auctions totalPages is 0, so page < -1 is false and no next button appears.
        if (page < totalPages - 1) {
            inventory.setItem(53, auctionGUI.createNavigationItem(Material.LIME_DYE, "next page", Collections.emptyList()));
        }
    }

    private ItemStack createAuctionDisplayItem(Auction auction) {
        // Works on a clone, so the lore and type changes below do not alter the stored auction
        // item.
        ItemStack displayItem = auction.getItem().clone();
        ItemMeta meta = displayItem.getItemMeta();
        // Falls back to fresh meta from the item factory when the clone has none.
        if (meta == null) {
            meta = Bukkit.getItemFactory().getItemMeta(displayItem.getType());
        }
        List<String> lore = new ArrayList<>();
        String priceStr = auctionGUI.formatPrice(auction.getPrice());
        lore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("price ") + priceStr);
        long timeLeft = auction.getExpiryTime() - System.currentTimeMillis();
        if (timeLeft <= 0) {
            lore.add(ChatColor.RED + SmallFontConverter.toSmallFont("expired"));
            // An expired listing is shown as a red shulker box in place of its own type.
            displayItem.setType(Material.RED_SHULKER_BOX);
        } else {
            lore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("time left ") + auctionGUI.formatTime(timeLeft));
        }
        lore.add(ChatColor.RED + SmallFontConverter.toSmallFont("click to cancel"));
        // Replaces the whole lore, so the item's own lore is not shown here.
        meta.setLore(lore);
        displayItem.setItemMeta(meta);
        return displayItem;
    }

    private void handleBackButton(Player player) {
        // A configured backCommand is run as the player. An empty one returns to auction house
        // page 0 with the player's saved sort type, or "chrono" if none is saved.
        String backCommand = auctionGUI.getPlugin().getConfig().getString("backCommand", "");
        if (!backCommand.isEmpty()) {
            player.performCommand(backCommand);
        } else {
            auctionGUI.openAuctionHouse(player, 0, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
        }
    }
}
