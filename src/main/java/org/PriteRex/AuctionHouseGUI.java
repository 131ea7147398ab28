/*
 * Builds and handles the main paged auction browser. open drops listings of blacklisted materials
 * and, unless given a pre-filtered list, filters by the player's stored category. It then sorts by
 * the player's stored sort type, clamps the page and draws a 54-slot chest through
 * populateInventory. The sorted list is kept per player so that handleClick can map a clicked
 * interior slot back to the same auction. Its bottom-row buttons either reopen this view with a
 * new page or sort, or hand control to other screens on the shared AuctionGUI. Per-player sort,
 * category, page and previous-screen state live in maps on AuctionGUI, and this class reads and
 * writes them.
 */
package org.PriteRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionHouseGUI {
    private final AuctionGUI auctionGUI;
    /**
     * Must not exceed the length of displaySlots (28, four rows of seven interior slots), because
     * populateInventory indexes that array by a listing's position within its page.
     */
    private final int itemsPerPage = 28;
    /**
     * Interior slots of the 6x9 chest, row by row, meaning every slot not on the border drawn by
     * populateInventory. A listing's position on its page is its index in this array.
     */
    private final int[] displaySlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    /**
     * The listings each player's view was drawn from, search results included, in drawn order.
     */
    private final Map<Player, List<Auction>> drawnAuctions = new HashMap<>();

    public AuctionHouseGUI(AuctionGUI auctionGUI) {
        this.auctionGUI = auctionGUI;
    }

    /**
     * Rebuilds and opens the view. A given sortBy is stored only when the player has no sort yet;
     * otherwise the stored sort wins. page is clamped before drawing: with 60 listings there are
     * ceil(60/28) = 3 pages, so page 5 becomes 2 and -1 becomes 0. With no listings, page is 0 and
     * the title reads 1 of 1.
     */
    public void open(Player player, int page, String sortBy, List<Auction> preFilteredAuctions) {
        auctionGUI.getCurrentSortType().putIfAbsent(player, sortBy != null ? sortBy : auctionGUI.getPlugin().getConfig().getString("sortBy", "chrono"));
        auctionGUI.getCurrentCategory().putIfAbsent(player, "All");
        auctionGUI.getCurrentPage().putIfAbsent(player, page);
        // Copies into a new list so the sort below never reorders the caller's list or the
        // manager's map values.
        List<Auction> auctions = preFilteredAuctions != null ? new ArrayList<>(preFilteredAuctions) : new ArrayList<>(auctionGUI.getAuctionManager().getAuctions().values());
        auctions = auctions.stream()
                .filter(auction -> !auctionGUI.getBlacklistedMaterials().contains(auction.getItem().getType()))
                .collect(Collectors.toList());
        String category = auctionGUI.getCurrentCategory().getOrDefault(player, "All");
        // A pre-filtered list, such as search results, skips the category filter, but the
        // blacklist filter above still applies to it.
        if (preFilteredAuctions == null && !category.equals("All")) {
            auctions = filterAuctionsByCategory(auctions, category);
        }
        sortAuctions(auctions, auctionGUI.getCurrentSortType().get(player));
        // Stored before drawing so handleClick resolves slots against exactly this ordering rather
        // than a freshly built one that may differ.
        drawnAuctions.put(player, auctions);
        int totalPages = (int) Math.ceil((double) auctions.size() / itemsPerPage);
        page = Math.min(Math.max(page, 0), totalPages == 0 ? 0 : totalPages - 1);
        auctionGUI.getCurrentPage().put(player, page);

        String title = ChatColor.DARK_GRAY + SmallFontConverter.toSmallFont("auction page " + (page + 1) + " of " + (totalPages == 0 ? 1 : totalPages));
        Inventory inventory = Bukkit.createInventory(new AuctionInventoryHolder("Auction House"), 54, title);
        auctionGUI.getPreviousGUI().put(player, "Auction House");
        populateInventory(inventory, auctions, page, player);
        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
    }

    public void open(Player player, int page, String sortBy) {
        open(player, page, sortBy, null);
    }

    /**
     * Dispatches a click by slot. Interior slots resolve to a listing and open the purchase
     * confirmation if it has not expired. Bottom-row slots either reopen this view (pages, sort,
     * refresh) or open another AuctionGUI screen. Clicks on empty slots are ignored.
     */
    public void handleClick(Player player, Inventory inventory, int slot, ItemStack currentItem, ItemStack cursor) {
        if (currentItem == null) return;

        if (Arrays.stream(displaySlots).anyMatch(s -> s == slot)) {
            // Position of the slot in displaySlots. For example, slot 19 is index 7, and on page 1
            // it maps to listing 7 + 28 = 35.
            int index = Arrays.stream(displaySlots).boxed().collect(Collectors.toList()).indexOf(slot);
            int page = auctionGUI.getCurrentPage().getOrDefault(player, 0);
            // The list the view was drawn from, so the slot maps to the auction shown there.
            List<Auction> auctions = drawnAuctions.computeIfAbsent(player, this::getSortedFilteredAuctions);
            int auctionIndex = index + (page * itemsPerPage);
            // Slots past the end of a partial last page have no listing, so clicking them does
            // nothing.
            if (auctionIndex >= 0 && auctionIndex < auctions.size()) {
                Auction auction = auctions.get(auctionIndex);
                // Checked again at click time because the listing may have expired since it was
                // drawn.
                if (auction.getExpiryTime() - System.currentTimeMillis() > 0) {
                    auctionGUI.openConfirmPurchaseGUI(player, auction);
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                } else {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this auction has expired"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.0f);
                }
            }
        } else if (slot == 45 && inventory.getItem(slot) != null) {
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0) - 1, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 46) {
            auctionGUI.openPlayerListingsGUI(player, 0);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 47) {
            auctionGUI.openExpiredItemsGUI(player, 0);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 48) {
            // The sort must change before open, since open reads the stored sort type; the current
            // page is kept and clamped again.
            cycleSortType(player);
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0), auctionGUI.getCurrentSortType().get(player));
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 49) {
            // Reopening rebuilds the list from the auction manager's current listings, so any
            // changes since the last draw appear.
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0), auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("auction house refreshed"));
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        } else if (slot == 51) {
            auctionGUI.openStorageGUI(player);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 52) {
            auctionGUI.openFilterGUI(player);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } else if (slot == 53 && inventory.getItem(slot) != null) {
            open(player, auctionGUI.getCurrentPage().getOrDefault(player, 0) + 1, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        }
    }

    /**
     * Fills the border first, then lays listings from startIndex into the interior slots, then
     * places the bottom-row controls over the border. On a partial last page, the unused interior
     * slots stay empty.
     */
    private void populateInventory(Inventory inventory, List<Auction> auctions, int page, Player player) {
        ItemStack borderItem = auctionGUI.createBorderItem();
        for (int i = 0; i < 54; i++) {
            // Covers the top row, the bottom row, the left column (i % 9 == 0) and the right
            // column ((i + 1) % 9 == 0); for example, slot 17 is in the right column because 18 %
            // 9 == 0.
            if (i <= 8 || i >= 45 || i % 9 == 0 || (i + 1) % 9 == 0) {
                inventory.setItem(i, borderItem);
            }
        }

        int startIndex = page * itemsPerPage;
        // With 30 listings, page 1 runs from index 28 to 30 and fills two slots.
        int endIndex = Math.min(startIndex + itemsPerPage, auctions.size());

        for (int i = startIndex; i < endIndex; i++) {
            Auction auction = auctions.get(i);
            // Works on a clone so that the lore and material changes below stay off the listed
            // item itself.
            ItemStack displayItem = auction.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();
            // Falls back to a fresh meta from the item factory when the item has none.
            if (meta == null) {
                meta = Bukkit.getItemFactory().getItemMeta(displayItem.getType());
            }
            List<String> lore = new ArrayList<>();
            String priceStr = auctionGUI.formatPrice(auction.getPrice());
            lore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("price ") + priceStr);
            String sellerName = getSellerName(auction.getSellerId());
            lore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("seller ") + sellerName);
            long timeLeft = auction.getExpiryTime() - System.currentTimeMillis();
            if (timeLeft <= 0) {
                lore.add(ChatColor.RED + SmallFontConverter.toSmallFont("expired"));
                // An expired listing is drawn as a red shulker box whatever its real material is.
                displayItem.setType(Material.RED_SHULKER_BOX);
            } else {
                lore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("time left ") + auctionGUI.formatTime(timeLeft));
            }
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
            inventory.setItem(displaySlots[i - startIndex], displayItem);
        }

        int totalPages = (int) Math.ceil((double) auctions.size() / itemsPerPage);
        // The previous and next buttons are placed only when such a page exists; otherwise the
        // border item stays in those slots.
        if (page > 0) {
            inventory.setItem(45, auctionGUI.createNavigationItem(Material.RED_DYE, "previous page", Collections.emptyList()));
        }
        inventory.setItem(46, auctionGUI.createNavigationItem(Material.BLACK_SHULKER_BOX, "your items",
                Arrays.asList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to view the items"),
                        ChatColor.GREEN + SmallFontConverter.toSmallFont("you have listed"))));
        inventory.setItem(47, auctionGUI.createNavigationItem(Material.HOPPER, "expired items",
                Arrays.asList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to view the items"),
                        ChatColor.GREEN + SmallFontConverter.toSmallFont("that have expired"))));
        String sortType = auctionGUI.getCurrentSortType().getOrDefault(player, "chrono");
        ItemStack sort = new ItemStack(Material.ANVIL);
        ItemMeta sortMeta = sort.getItemMeta();
        sortMeta.setDisplayName(ChatColor.YELLOW + SmallFontConverter.toSmallFont("sort"));
        List<String> sortLore = new ArrayList<>();
        // Marks the active sort. chrono matches none of these four lines, so nothing is marked
        // when it is active.
        sortLore.add(ChatColor.WHITE + SmallFontConverter.toSmallFont("highest price ") + (sortType.equals("price") ? ChatColor.GREEN + SmallFontConverter.toSmallFont("selected") : ""));
        sortLore.add(ChatColor.WHITE + SmallFontConverter.toSmallFont("lowest price ") + (sortType.equals("price_asc") ? ChatColor.GREEN + SmallFontConverter.toSmallFont("selected") : ""));
        sortLore.add(ChatColor.WHITE + SmallFontConverter.toSmallFont("last listed ") + (sortType.equals("last_listed") ? ChatColor.GREEN + SmallFontConverter.toSmallFont("selected") : ""));
        sortLore.add(ChatColor.WHITE + SmallFontConverter.toSmallFont("recently listed ") + (sortType.equals("recently_listed") ? ChatColor.GREEN + SmallFontConverter.toSmallFont("selected") : ""));
        sortMeta.setLore(sortLore);
        sort.setItemMeta(sortMeta);
        inventory.setItem(48, sort);
        ItemStack refresh = createRefreshItem(player);
        inventory.setItem(49, refresh);
        inventory.setItem(51, auctionGUI.createNavigationItem(Material.WHITE_SHULKER_BOX, "storage",
                Collections.singletonList(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to access storage"))));
        inventory.setItem(52, auctionGUI.createNavigationItem(Material.BOOK, "filter",
                Collections.singletonList(ChatColor.WHITE + SmallFontConverter.toSmallFont("click to filter by category"))));
        if (page < totalPages - 1) {
            inventory.setItem(53, auctionGUI.createNavigationItem(Material.LIME_DYE, "next page", Collections.emptyList()));
        }
    }

    private List<Auction> filterAuctionsByCategory(List<Auction> auctions, String category) {
        return auctions.stream().filter(auction -> {
            Material type = auction.getItem().getType();
            switch (category.toLowerCase()) {
                // contains is a substring test, so AXE also matches PICKAXE names. Pickaxes
                // therefore count as both weapons and tools.
                case "weapons": return type.name().contains("SWORD") || type.name().contains("AXE") || type.name().contains("BOW") || type.name().contains("TRIDENT");
                case "armor": return type.name().contains("HELMET") || type.name().contains("CHESTPLATE") || type.name().contains("LEGGINGS") || type.name().contains("BOOTS");
                case "tools": return type.name().contains("PICKAXE") || type.name().contains("SHOVEL") || type.name().contains("HOE") || type.name().contains("AXE");
                case "potions": return type == Material.POTION || type == Material.SPLASH_POTION || type == Material.LINGERING_POTION;
                case "blocks": return type.isBlock();
                // Keeps everything that is not a block, is not edible and matches none of the
                // weapon, armor, tool or potion tests.
                case "misc": return !type.isBlock() && !type.isEdible() && !type.name().contains("SWORD") && !type.name().contains("AXE")
                            && !type.name().contains("BOW") && !type.name().contains("TRIDENT") && !type.name().contains("HELMET")
                            && !type.name().contains("CHESTPLATE") && !type.name().contains("LEGGINGS") && !type.name().contains("BOOTS")
                            && !type.name().contains("PICKAXE") && !type.name().contains("SHOVEL") && !type.name().contains("HOE")
                            && type != Material.POTION && type != Material.SPLASH_POTION && type != Material.LINGERING_POTION;
                // Any other category name, such as all, keeps every listing.
                default: return true;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Sorts in place. price and last_listed sort descending, and price_asc sorts ascending.
     * recently_listed and chrono both order by expiry time ascending, so they give the same order.
     * Any other value leaves the list in the order it came in.
     */
    private void sortAuctions(List<Auction> auctions, String sortType) {
        switch (sortType.toLowerCase()) {
            case "price": auctions.sort((a1, a2) -> Double.compare(a2.getPrice(), a1.getPrice())); break;
            case "price_asc": auctions.sort((a1, a2) -> Double.compare(a1.getPrice(), a2.getPrice())); break;
            case "last_listed": auctions.sort((a1, a2) -> Long.compare(a2.getExpiryTime(), a1.getExpiryTime())); break;
            case "recently_listed":
            case "chrono": auctions.sort((a1, a2) -> Long.compare(a1.getExpiryTime(), a2.getExpiryTime())); break;
        }
    }

    /**
     * Rebuilds the list the way open does when given no pre-filtered list, defaulting to chrono.
     * handleClick uses it only when no drawn list is stored for the player.
     */
    private List<Auction> getSortedFilteredAuctions(Player player) {
        List<Auction> auctions = new ArrayList<>(auctionGUI.getAuctionManager().getAuctions().values());
        auctions = auctions.stream()
                .filter(auction -> !auctionGUI.getBlacklistedMaterials().contains(auction.getItem().getType()))
                .collect(Collectors.toList());
        String category = auctionGUI.getCurrentCategory().getOrDefault(player, "All");
        if (!category.equals("All")) {
            auctions = filterAuctionsByCategory(auctions, category);
        }
        sortAuctions(auctions, auctionGUI.getCurrentSortType().getOrDefault(player, "chrono"));
        return auctions;
    }

    /**
     * Steps through chrono, price, price_asc, last_listed, recently_listed and back to chrono. A
     * stored value outside this set is left unchanged.
     */
    private void cycleSortType(Player player) {
        String currentSort = auctionGUI.getCurrentSortType().getOrDefault(player, "chrono");
        switch (currentSort.toLowerCase()) {
            case "chrono": auctionGUI.getCurrentSortType().put(player, "price"); break;
            case "price": auctionGUI.getCurrentSortType().put(player, "price_asc"); break;
            case "price_asc": auctionGUI.getCurrentSortType().put(player, "last_listed"); break;
            case "last_listed": auctionGUI.getCurrentSortType().put(player, "recently_listed"); break;
            case "recently_listed": auctionGUI.getCurrentSortType().put(player, "chrono"); break;
        }
    }

    /**
     * Turns a seller id into a display name. A valid UUID string gives the offline player's name,
     * or Unknown when the server has no name for it. Any string that is not a UUID is shown as it
     * is.
     */
    private String getSellerName(String sellerId) {
        try {
            UUID sellerUUID = UUID.fromString(sellerId);
            String name = Bukkit.getOfflinePlayer(sellerUUID).getName();
            return name != null ? name : "Unknown";
        } catch (IllegalArgumentException e) {
            return sellerId;
        }
    }

    /**
     * Builds the refresh sign, whose lore also shows how long until the player may list again.
     */
    private ItemStack createRefreshItem(Player player) {
        ItemStack refresh = new ItemStack(Material.OAK_SIGN);
        ItemMeta refreshMeta = refresh.getItemMeta();
        refreshMeta.setDisplayName(ChatColor.YELLOW + SmallFontConverter.toSmallFont("auction"));
        List<String> refreshLore = new ArrayList<>();
        refreshLore.add(ChatColor.GREEN + SmallFontConverter.toSmallFont("click to refresh"));
        refreshLore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("sell an item using this"));
        refreshLore.add(ChatColor.YELLOW + SmallFontConverter.toSmallFont("/ah sell <price>"));
        long currentTime = System.currentTimeMillis();
        Long lastTime = auctionGUI.getAuctionManager().getLastListingTime(player.getUniqueId());
        int cooldown = auctionGUI.getPlugin().getConfig().getInt("cooldown", 300);
        // Multiplying by 1000L keeps the product in long arithmetic.
        long cooldownMillis = cooldown * 1000L;
        // When no listing is recorded, the last listing counts as time 0. The elapsed time is then
        // far beyond any cooldown, so the sign shows ready.
        long timeSinceLastListing = currentTime - (lastTime != null ? lastTime : 0L);
        if (timeSinceLastListing < cooldownMillis) {
            // Gives whole seconds, truncated. With the default 300 s cooldown (300000 ms) and a
            // listing made 120500 ms ago, (300000 - 120500) / 1000 = 179.
            long timeLeft = (cooldownMillis - timeSinceLastListing) / 1000L;
            refreshLore.add(ChatColor.RED + SmallFontConverter.toSmallFont("cooldown: " + timeLeft + "s"));
        } else {
            refreshLore.add(ChatColor.GREEN + SmallFontConverter.toSmallFont("cooldown: ready"));
        }
        refreshMeta.setLore(refreshLore);
        refresh.setItemMeta(refreshMeta);
        return refresh;
    }
}
