/*
 * Pages through the player's held expired listings in a 54-slot screen and claims one on click.
 * open fetches the list from the auction manager, clamps the requested page, saves it in the
 * shared page map and draws it; handleClick reads that saved page back to turn a clicked slot into
 * a list index, so both depend on the list coming back in the same order. Slots 45 and 53 step
 * pages through open, and slot 49 leaves through a configured command or the auction house.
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

/**
 * Lists the player's own expired listings held for them. Clicking one returns the item and drops
 * the held record.
 */
public class ExpiredItemsGUI {
    private final AuctionGUI auctionGUI;
    /**
     * Must equal displaySlots.length, since each page fills displaySlots by position.
     */
    private final int itemsPerPage = 28;
    /**
     * These are the interior of the 6x9 grid, rows 1 to 4 and columns 1 to 7, which is exactly
     * what the border loop leaves free; their order decides which entry lands where.
     */
    private final int[] displaySlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};

    public ExpiredItemsGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    public void open(Player player, int page) {
        List<SoldItem> expired = auctionGUI.getAuctionManager().getExpiredItems(player);
        // For example, 30 held items give ceil(30 / 28.0) = 2 pages, so a request for page 5
        // becomes 1 and -1 becomes 0; with no items the page is 0 and the title reads page 1 of 1.
        int totalPages = (int) Math.ceil(expired.size() / (double) itemsPerPage);
        page = Math.min(Math.max(page, 0), totalPages == 0 ? 0 : totalPages - 1);
        // Saved so that slot clicks and the page buttons know which page is on screen.
        auctionGUI.getCurrentPage().put(player, page);
        String title = ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont("expired items page " + (page + 1) + " of " + (totalPages == 0 ? 1 : totalPages));
        Inventory inv = Bukkit.createInventory(new AuctionInventoryHolder("Expired Items"), 54, title);
        auctionGUI.getPreviousGUI().put(player, "Expired Items");
        populateInventory(inv, expired, page);
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1, 1);
    }

    public void handleClick(Player player, Inventory inventory, int slot, ItemStack clickedItem, ItemStack cursorItem) {
        if (clickedItem == null) return;

        if (Arrays.stream(displaySlots).anyMatch(s -> s == slot)) {
            // A slot's position in displaySlots is its offset within the page; for example, slot
            // 28 is position 14, so on page 1 it selects entry 14 + 28 = 42.
            int index = Arrays.stream(displaySlots).boxed().toList().indexOf(slot);
            int page = auctionGUI.getCurrentPage().getOrDefault(player, 0);
            // The list is rebuilt as open builds it, so slot positions map onto the list that was
            // drawn while the held items are unchanged.
            List<SoldItem> expired = auctionGUI.getAuctionManager().getExpiredItems(player);
            int auctionIndex = index + page * itemsPerPage;
            // Slots past the end of the list on the last page are blank, and this bounds check
            // makes clicks there do nothing.
            if (auctionIndex >= 0 && auctionIndex < expired.size()) {
                auctionGUI.getAuctionManager().claimExpiredItem(player, expired.get(auctionIndex));
                player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("item claimed"));
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1, 1);
                // Reopened at the same page; if the claim emptied it, open clamps to the last page
                // left, so 29 items on page 1 drop to 28 and page 0 is shown.
                open(player, page);
            }
        } else if (slot == 45 && inventory.getItem(slot) != null) {
            // The step is not range-checked here; open clamps it, so a result below 0 redraws page
            // 0.
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0) - 1);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
        } else if (slot == 49) {
            handleBackButton(player);
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1, 1);
        } else if (slot == 53 && inventory.getItem(slot) != null) {
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0) + 1);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
        }
    }

    private void populateInventory(Inventory inv, List<SoldItem> expired, int page) {
        ItemStack border = auctionGUI.createBorderItem();
        for (int i = 0; i < 54; i++) {
            // Covers the top row, the bottom row 45 to 53 and both side columns; the navigation
            // items then overwrite 45, 49 and 53 where they apply.
            if (i <= 8 || i >= 45 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inv.setItem(i, border);
            }
        }

        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, expired.size());
        for (int i = startIndex; i < endIndex; i++) {
            SoldItem held = expired.get(i);
            ItemStack item = createAuctionDisplayItem(held);
            inv.setItem(displaySlots[i - startIndex], item);
        }

        int totalPages = (int) Math.ceil(expired.size() / (double) itemsPerPage);
        if (page > 0) {
            ItemStack previous = auctionGUI.createNavigationItem(Material.RED_DYE, "previous page", Collections.emptyList());
            inv.setItem(45, previous);
        }

        ItemStack back = auctionGUI.createNavigationItem(Material.BARRIER, "back", Collections.singletonList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to go back")));
        inv.setItem(49, back);

        // With 0 or 1 pages, totalPages - 1 is at most 0, so the next button never appears.
        if (page < totalPages - 1) {
            ItemStack next = auctionGUI.createNavigationItem(Material.LIME_DYE, "next page", Collections.emptyList());
            inv.setItem(53, next);
        }
    }

    private ItemStack createAuctionDisplayItem(SoldItem held) {
        // Cloned so the three lore lines (price, expired, claim hint) replace lore only on the
        // copy shown here; missing meta comes from the item factory.
        ItemStack item = held.getItem().clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(item.getType());
        List<String> lore = new ArrayList<>();
        String priceStr = auctionGUI.formatPrice(held.getPrice());
        lore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("price ") + priceStr);
        lore.add(ChatColor.RED + SmallFontConverter.toSmallFont("expired"));
        lore.add(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to claim"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private void handleBackButton(Player player) {
        // An empty or absent backCommand setting falls back to the auction house at page 0 with
        // the player's sort type; otherwise the player is made to run that command.
        String backCommand = auctionGUI.getPlugin().getConfig().getString("backCommand", "");
        if (!backCommand.isEmpty()) {
            player.performCommand(backCommand);
        } else {
            auctionGUI.openAuctionHouse(player, 0, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
        }
    }
}
