/*
 * Shows a 27-slot screen that asks a player to confirm withdrawing one of their own listings, and
 * acts on the answer. open refuses an expired listing, stores the chosen one in the shared
 * auctionToCancel map keyed by player, and draws the screen; handleClick reads that entry back, so
 * a confirm click does nothing useful unless open ran first. Every click outcome clears the entry
 * and returns the player to their listings at the page saved in the shared page map, defaulting to
 * 0.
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

public class ConfirmCancelGUI {
    private final AuctionGUI auctionGUI;

    public ConfirmCancelGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    public void open(Player player, Auction auction) {
        // A listing whose expiry is now or earlier is refused before anything is stored or drawn;
        // for example, an expiry 1000 ms in the past gives timeLeft -1000.
        long timeLeft = auction.getExpiryTime() - System.currentTimeMillis();
        if (timeLeft <= 0) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this auction has expired"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
            auctionGUI.openPlayerListingsGUI(player, auctionGUI.getCurrentPage().getOrDefault(player, 0));
            return;
        }
        // Stored before the screen opens because the inventory holder only carries a label, so
        // this map is the only way handleClick learns which listing is being confirmed.
        auctionGUI.getAuctionToCancel().put(player, auction);
        Inventory inventory = Bukkit.createInventory(new AuctionInventoryHolder("Confirm Cancel"), 27, ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont("confirm cancel"));
        auctionGUI.getPreviousGUI().put(player, "Confirm Cancel");
        populateInventory(inventory, auction);
        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1, 1);
    }

    public void handleClick(Player player, Inventory inventory, int slot, ItemStack clickedItem, ItemStack cursorItem) {
        if (clickedItem == null) return;

        // Slot 11 holds the red button from populateInventory; clicks on the border, the preview
        // or the empty inner slots match neither branch and do nothing.
        if (slot == 11) {
            auctionGUI.openPlayerListingsGUI(player, auctionGUI.getCurrentPage().getOrDefault(player, 0));
            auctionGUI.getAuctionToCancel().remove(player);
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1, 1);
        } else if (slot == 15) {
            // The listing is re-read and checked again at click time, because it may have been
            // removed or may have expired while the screen was open; a missing map entry also ends
            // in the not-found message.
            Auction auction = auctionGUI.getAuctionToCancel().get(player);
            // Listings are keyed by their auction id.
            boolean listed = auction != null && auctionGUI.getAuctionManager().getAuctions().containsKey(auction.getId());
            if (listed && auction.getExpiryTime() - System.currentTimeMillis() > 0) {
                // Removal from the live map and from storage comes before the item is handed back,
                // so a repeated click finds no listing and takes the not-found branch instead of
                // returning the item twice.
                auctionGUI.getAuctionManager().getAuctions().remove(auction.getId());
                auctionGUI.getPlugin().getStorageManager().removeAuction(auction.getId());
                auctionGUI.getAuctionManager().giveItem(player, auction.getItem());
                player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("auction canceled"));
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1);
                auctionGUI.openPlayerListingsGUI(player, auctionGUI.getCurrentPage().getOrDefault(player, 0));
                auctionGUI.getAuctionToCancel().remove(player);
            } else {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont(!listed ? "error auction not found" : "this auction has expired"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
                auctionGUI.openPlayerListingsGUI(player, auctionGUI.getCurrentPage().getOrDefault(player, 0));
                auctionGUI.getAuctionToCancel().remove(player);
            }
        }
    }

    private void populateInventory(Inventory inv, Auction auction) {
        ItemStack border = auctionGUI.createBorderItem();
        for (int i = 0; i < 27; i++) {
            // In a 3x9 grid this marks rows 0 and 2 plus slots 9 and 17, leaving 10 to 16 free;
            // only 11, 13 and 15 are filled below.
            if (i <= 9 || i >= 18 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inv.setItem(i, border);
            }
        }

        // The preview is a clone, so replacing its lore with the single price line does not touch
        // the listed item; items without meta get fresh meta from the item factory for their type.
        ItemStack item = auction.getItem().clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(item.getType());
        meta.setLore(Collections.singletonList(ChatColor.YELLOW + SmallFontConverter.toSmallFont("price ") + auctionGUI.formatPrice(auction.getPrice())));
        item.setItemMeta(meta);
        inv.setItem(13, item);

        ItemStack cancelItem = auctionGUI.createNavigationItem(Material.RED_STAINED_GLASS_PANE, "cancel", Collections.emptyList());
        inv.setItem(11, cancelItem);

        ItemStack confirmItem = auctionGUI.createNavigationItem(Material.GREEN_STAINED_GLASS_PANE, "confirm", Collections.singletonList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to cancel this auction")));
        inv.setItem(15, confirmItem);
    }
}
