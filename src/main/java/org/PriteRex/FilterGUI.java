/*
 * Lets a player choose which item category the auction house lists, using seven buttons in a
 * 27-slot screen. open draws the buttons and marks the one matching the player's entry in the
 * shared category map, defaulting to "All". A click on slots 10 to 16 writes the chosen category
 * into that map and reopens the auction house at page 0. Stored names are capitalised while labels
 * are lower case, and the highlight compares against the capitalised forms, so both lists must
 * change together.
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

public class FilterGUI {
    private final AuctionGUI auctionGUI;

    public FilterGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    public void open(Player player) {
        String title = ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont("filter categories");
        Inventory inv = Bukkit.createInventory(new AuctionInventoryHolder("Filter"), 27, title);
        auctionGUI.getPreviousGUI().put(player, "Filter");
        populateInventory(inv, player);
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1, 1);
    }

    public void handleClick(Player player, Inventory inventory, int slot, ItemStack clickedItem, ItemStack cursorItem) {
        if (clickedItem == null) return;

        // Unlike the confirm screens, every slot from 10 to 16 is a button here, one per category,
        // in the same order populateInventory places them.
        if (slot >= 10 && slot <= 16) {
            String category;
            switch (slot) {
                case 10:
                    category = "All";
                    break;
                case 11:
                    category = "Weapons";
                    break;
                case 12:
                    category = "Armor";
                    break;
                case 13:
                    category = "Tools";
                    break;
                case 14:
                    category = "Potions";
                    break;
                case 15:
                    category = "Misc";
                    break;
                case 16:
                    category = "Blocks";
                    break;
                // Unreachable after the range check, but it means category is definitely assigned
                // on every path that reaches the lines below.
                default:
                    return;
            }
            auctionGUI.getCurrentCategory().put(player, category);
            player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("now filtering by ") + category);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
            // Starts at page 0 rather than the saved page, since the newly filtered list may be
            // shorter than the page the player was on.
            auctionGUI.openAuctionHouse(player, 0, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
        }
    }

    private void populateInventory(Inventory inv, Player player) {
        ItemStack border = auctionGUI.createBorderItem();
        for (int i = 0; i < 27; i++) {
            // Rows 0 and 2 plus slots 9 and 17 become border, leaving exactly the seven slots 10
            // to 16 for the category buttons.
            if (i <= 9 || i >= 18 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inv.setItem(i, border);
            }
        }

        // Players who have never chosen a category are highlighted as All, the same default the
        // map lookup uses.
        String currentCat = auctionGUI.getCurrentCategory().getOrDefault(player, "All");

        inv.setItem(10, createCategoryItem(Material.WHITE_SHULKER_BOX, "all", currentCat.equals("All")));
        inv.setItem(11, createCategoryItem(Material.IRON_SWORD, "weapons", currentCat.equals("Weapons")));
        inv.setItem(12, createCategoryItem(Material.IRON_CHESTPLATE, "armor", currentCat.equals("Armor")));
        inv.setItem(13, createCategoryItem(Material.IRON_PICKAXE, "tools", currentCat.equals("Tools")));
        inv.setItem(14, createCategoryItem(Material.POTION, "potions", currentCat.equals("Potions")));
        inv.setItem(15, createCategoryItem(Material.FEATHER, "misc", currentCat.equals("Misc")));
        inv.setItem(16, createCategoryItem(Material.BRICKS, "blocks", currentCat.equals("Blocks")));
    }

    private ItemStack createCategoryItem(Material material, String name, boolean selected) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // If the material has no meta, the item is returned plain, with no name or lore.
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + SmallFontConverter.toSmallFont(name));
            // A selected button gets " selected" appended to the same single lore line rather than
            // a second line.
            meta.setLore(Collections.singletonList(
                    ChatColor.GREEN + SmallFontConverter.toSmallFont("click to select") +
                            (selected ? ChatColor.GREEN + SmallFontConverter.toSmallFont(" selected") : "")
            ));
            item.setItemMeta(meta);
        }
        return item;
    }
}
