/*
 * Shows each player's stored items in a 54-slot chest menu and lets them take items out or put the
 * held item in. open builds a fresh inventory, records "Storage" as the player's previous GUI,
 * fills it through populateInventory and shows it. handleClick turns a click on one of the 28
 * display slots into an index in the player's storage list, deposits the main-hand item on slot
 * 47, and goes back on slot 49. The list lives in AuctionGUI's per-player storage map and is
 * created empty on first access. Every retrieve or deposit calls open again, so the slots always
 * match the list's current order.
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

public class StorageGUI {
    private final AuctionGUI auctionGUI;
    /**
     * The inner 7x4 area of the 6x9 grid, leaving out rows 0 and 5 and columns 0 and 8; storage
     * list index i is drawn at displaySlots[i], so at most 28 items are visible.
     */
    private final int[] displaySlots = {
            10, 11, 12, 13, 14, 15, 16,  // Row 1
            19, 20, 21, 22, 23, 24, 25,  // Row 2
            28, 29, 30, 31, 32, 33, 34,  // Row 3
            37, 38, 39, 40, 41, 42, 43   // Row 4
    };

    public StorageGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    public void open(Player player) {
        String title = ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont("storage");
        // 54 slots give 6 rows of 9, matching the 0..53 loop in populateInventory and the
        // bottom-row buttons at 47 and 49.
        Inventory inv = Bukkit.createInventory(new AuctionInventoryHolder("Storage"), 54, title);
        auctionGUI.getPreviousGUI().put(player, "Storage");

        populateInventory(inv, player);
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1f, 1f);
    }

    public void handleClick(Player player, Inventory inv, int slot, ItemStack clickedItem, ItemStack cursor) {
        // A click on an empty slot does nothing, so display slots beyond the list's end never
        // reach the index lookup.
        if (clickedItem == null) return;

        // Handle storage slot clicks
        if (Arrays.stream(displaySlots).anyMatch(s -> s == slot)) {
            List<ItemStack> storage = auctionGUI.getPlayerStorage().computeIfAbsent(player, k -> new ArrayList<>());
            // The slot's position in displaySlots is its list index; for example, slot 19 is the
            // eighth entry, so the click takes storage item 7.
            int index = Arrays.stream(displaySlots).boxed().toList().indexOf(slot);
            if (index >= 0 && index < storage.size()) {
                // Retrieve item
                ItemStack item = storage.remove(index);
                auctionGUI.getAuctionManager().giveItem(player, item);
                player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("item retrieved"));
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                open(player); // Refresh GUI
            }
        }
        // Handle deposit button
        else if (slot == 47) {
            ItemStack handItem = player.getInventory().getItemInMainHand();
            // An empty hand reports AIR here, so the player is told to hold an item and nothing is
            // stored.
            if (handItem.getType() == Material.AIR) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("hold an item to deposit"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
            } else {
                List<ItemStack> storage = auctionGUI.getPlayerStorage().computeIfAbsent(player, k -> new ArrayList<>());
                // Every stored item has a slot of displaySlots to show in.
                if (storage.size() >= displaySlots.length) { // Cap at 4 rows
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("storage is full"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
                } else {
                    // A clone is stored before the hand is cleared, so the list keeps its own
                    // stack after the hand slot is emptied.
                    storage.add(handItem.clone());
                    player.getInventory().setItemInMainHand(null);
                    player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("item deposited"));
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                    open(player); // Refresh GUI
                }
            }
        }
        // Handle back button
        else if (slot == 49) {
            handleBackButton(player);
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1f, 1f);
        }
    }

    private void populateInventory(Inventory inv, Player player) {
        // Border
        ItemStack border = auctionGUI.createBorderItem();
        for (int i = 0; i < 54; i++) {
            // i <= 8 is the top row and i >= 45 the bottom row; i % 9 == 0 is the left column and
            // (i + 1) % 9 == 0 the right. For example, 17 is a border slot because 18 % 9 == 0.
            if (i <= 8 || i >= 45 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inv.setItem(i, border);
            }
        }

        // Display stored items
        List<ItemStack> storage = auctionGUI.getPlayerStorage().computeIfAbsent(player, k -> new ArrayList<>());
        // Never shows more items than displaySlots holds, even if the list is longer.
        for (int i = 0; i < Math.min(storage.size(), displaySlots.length); i++) {
            // The lore is added to a clone, so the stored stack, and the stack handed back on
            // retrieval, never carries the "click to retrieve" line.
            ItemStack item = storage.get(i).clone();
            ItemMeta meta = item.getItemMeta();
            // If the item has no meta, a fresh one for its material is used so the lore can still
            // be set.
            if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(item.getType());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to retrieve"));
            // Any lore the item already had is replaced in the shown copy by the single retrieve
            // hint.
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(displaySlots[i], item);
        }

        // Deposit button
        ItemStack depositButton = auctionGUI.createNavigationItem(Material.GREEN_STAINED_GLASS_PANE, "deposit item",
                Arrays.asList(
                        ChatColor.YELLOW + SmallFontConverter.toSmallFont("click with an item in hand"),
                        ChatColor.YELLOW + SmallFontConverter.toSmallFont("to deposit it")
                ));
        // This runs after the border loop, so the button replaces the border pane at slot 47; the
        // back button at 49 works the same way.
        inv.setItem(47, depositButton);

        // Back button
        ItemStack backButton = auctionGUI.createNavigationItem(Material.BARRIER, "back",
                Collections.singletonList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to go back")));
        inv.setItem(49, backButton);
    }

    private void handleBackButton(Player player) {
        // A non-empty backCommand is run as if the player typed it. If it is empty, the auction
        // house opens at page 0 with the player's saved sort type, or "chrono" when none is saved.
        String backCommand = auctionGUI.getPlugin().getConfig().getString("backCommand", "");
        if (!backCommand.isEmpty()) {
            player.performCommand(backCommand);
        } else {
            auctionGUI.openAuctionHouse(player, 0, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
        }
    }
}
