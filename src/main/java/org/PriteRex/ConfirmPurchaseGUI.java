/*
 * Shows a 27-slot screen that asks a player to confirm buying someone else's listing, and carries
 * out the purchase on confirm. open rejects the player's own listings, stores the chosen listing
 * in the shared auctionToBuy map keyed by player, and draws the same layout as the cancel screen;
 * handleClick reads that entry back when slot 15 is clicked. Each outcome of a click on slot 11 or
 * 15 clears the entry and returns the player to the auction house at their saved page and sort
 * type, defaulting to 0 and "chrono".
 */
package org.PriteRex;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ConfirmPurchaseGUI {
    private final AuctionGUI auctionGUI;

    public ConfirmPurchaseGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    public void open(Player player, Auction auction) {
        // Seller ids are held as strings, so the player's UUID is turned into its string form
        // before comparing; on a match nothing is stored or opened.
        if (auction.getSellerId().equals(player.getUniqueId().toString())) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you cannot buy your own auction"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
            return;
        }
        auctionGUI.getAuctionToBuy().put(player, auction);
        Inventory inv = Bukkit.createInventory(new AuctionInventoryHolder("Confirm Purchase"), 27, ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont("confirm purchase"));
        auctionGUI.getPreviousGUI().put(player, "Confirm Purchase");

        ItemStack border = auctionGUI.createBorderItem();
        for (int i = 0; i < 27; i++) {
            // Rows 0 and 2 plus slots 9 and 17 become border, leaving 10 to 16 inside for the
            // cancel button, preview and confirm button at 11, 13 and 15.
            if (i <= 9 || i >= 18 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inv.setItem(i, border);
            }
        }

        // Cloned so the price lore is set on a copy and the listed item keeps its own lore;
        // missing meta is created from the item factory for the item's type.
        ItemStack item = auction.getItem().clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(item.getType());
        meta.setLore(Collections.singletonList(ChatColor.YELLOW + SmallFontConverter.toSmallFont("price ") + auctionGUI.formatPrice(auction.getPrice())));
        item.setItemMeta(meta);
        inv.setItem(13, item);

        ItemStack cancel = auctionGUI.createNavigationItem(Material.RED_STAINED_GLASS_PANE, "cancel", Collections.emptyList());
        inv.setItem(11, cancel);

        ItemStack confirm = auctionGUI.createNavigationItem(Material.GREEN_STAINED_GLASS_PANE, "confirm", Collections.singletonList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to buy")));
        inv.setItem(15, confirm);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1, 1);
    }

    public void handleClick(Player player, Inventory inventory, int slot, ItemStack clickedItem, ItemStack cursorItem) {
        if (clickedItem == null) return;

        // Backing out only clears the stored choice; no money or item changes hands.
        if (slot == 11) {
            auctionGUI.openAuctionHouse(player, auctionGUI.getCurrentPage().getOrDefault(player, 0), auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
            auctionGUI.getAuctionToBuy().remove(player);
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1, 1);
        } else if (slot == 15) {
            // Checked again at click time because another buyer or the expiry may have removed the
            // listing while this screen was open; a missing map entry counts as not listed.
            Auction auction = auctionGUI.getAuctionToBuy().get(player);
            boolean listed = auction != null && auctionGUI.getAuctionManager().getAuctions().containsKey(auction.getId());
            if (listed && auction.getExpiryTime() - System.currentTimeMillis() > 0) {
                // Funds are checked before anything changes, so a buyer who cannot pay leaves
                // balance, listing and inventory as they were.
                if (auctionGUI.getEconomy().has(player, auction.getPrice())) {
                    // Order matters: the price is withdrawn first, then the item is given, then
                    // completeAuction settles the seller and removes the listing.
                    auctionGUI.getEconomy().withdrawPlayer(player, auction.getPrice());
                    auctionGUI.getAuctionManager().giveItem(player, auction.getItem());
                    // completeAuction pays the seller less tax, removes the listing, records the
                    // sale and notifies seller and buyer.
                    auctionGUI.getAuctionManager().completeAuction(auction.getId(), player, auction.getPrice());
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("purchase successful"));
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
                    auctionGUI.openAuctionHouse(player, auctionGUI.getCurrentPage().getOrDefault(player, 0), auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
                    auctionGUI.getAuctionToBuy().remove(player);
                } else {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you do not have enough money to buy this item"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
                    auctionGUI.openAuctionHouse(player, auctionGUI.getCurrentPage().getOrDefault(player, 0), auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
                    auctionGUI.getAuctionToBuy().remove(player);
                }
            } else {
                // When listed is false the listing was lost or already gone from the manager;
                // otherwise it was found but its expiry has passed.
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont(!listed ? "error auction not found" : "this auction has expired"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
                auctionGUI.openAuctionHouse(player, auctionGUI.getCurrentPage().getOrDefault(player, 0), auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
                auctionGUI.getAuctionToBuy().remove(player);
            }
        }
    }
}
