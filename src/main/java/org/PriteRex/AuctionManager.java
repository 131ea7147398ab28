/*
 * Runs an in-game auction house: addAuction validates a listing, stores it in the auctions map and
 * in storage, and schedules an expiry check, while completeAuction, cancelAuction and the expiry
 * paths take it back out. A bought listing becomes a SoldItem with its bid plus a Transaction; an
 * unsold one becomes a SoldItem priced 0.0 that its seller reclaims later. The in-memory maps and
 * the storage manager are changed side by side, and all of them share the auction id as the key.
 * Config limits are read before stored listings are reloaded, so the same rules apply after a
 * restart or reload.
 */
package org.PriteRex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps live listings, finished listings and purchase records in in-memory maps, all keyed by
 * auction id and kept in storage too, plus the listing limits read from the plugin config.
 */
public class AuctionManager {
    /**
     * Supplies the config, logger, scheduler and storage, plus the permission, blacklist,
     * anti-dupe and notification managers, each of which is checked for null before use.
     */
    private final PriteRex plugin;
    /**
     * Live listings by auction id. A listing counts as gone once it leaves this map, and
     * checkExpiry and completeAuction both rely on that.
     */
    private Map<String, Auction> auctions;
    /**
     * Holds both real sales, priced at their bid, and unsold listings held for their sellers,
     * priced at 0.0; getExpiredItems tells them apart by that price alone.
     */
    private Map<String, SoldItem> soldItems;
    /**
     * Purchase records by auction id, filled from storage at startup and extended by
     * completeAuction.
     */
    private Map<String, Transaction> transactions;
    /**
     * Time in milliseconds of each player's last successful listing. It is kept only in memory, so
     * it starts empty on every run.
     */
    private Map<UUID, Long> lastListingTime;
    /** Sellers whose stored held items were already read into soldItems during this run. */
    private final Set<String> sellersLoaded = new HashSet<>();
    private Set<Material> blacklistedMaterials;
    private double minPrice;
    private double maxPrice;
    private int cooldown;
    private String itemNameRegex;
    private boolean restrictCustomModelData;
    /**
     * World name to the UUIDs allowed to list there. An empty set, whether missing or holding only
     * invalid entries, leaves that world open to everyone.
     */
    private Map<String, Set<UUID>> allowedSellersByWorld;

    /**
     * Settings load first so that listings restored from storage are checked against the current
     * config when they expire.
     */
    public AuctionManager(PriteRex plugin) {
        this.plugin = plugin;
        this.auctions = new HashMap<>();
        this.soldItems = new HashMap<>();
        this.transactions = new HashMap<>();
        this.lastListingTime = new HashMap<>();
        loadConfigSettings();
        // The stored listings are live again, each with its expiry check.
        auctions.putAll(plugin.getStorageManager().loadAuctions());
        // A listing whose expiry has already passed gets a delay of zero or less, so its check
        // runs on the earliest tick the scheduler allows.
        auctions.values().forEach(auction -> scheduleExpiryCheck(auction.getId(), auction.getExpiryTime()));
        // Transactions are keyed by their own id, which completeAuction sets equal to the auction
        // id.
        plugin.getStorageManager().loadAllTransactions().forEach(transaction -> transactions.put(transaction.getId(), transaction));
    }

    /**
     * Called by the constructor and by reloadAuctions, and it replaces each setting wholesale, so
     * a reload drops anything that was removed from the config.
     */
    private void loadConfigSettings() {
        List<String> blacklistedMaterialNames = plugin.getConfig().getStringList("blacklistedMaterials");
        blacklistedMaterials = blacklistedMaterialNames.stream()
                .map(name -> {
                    try {
                        // Names are upper-cased first, so "diamond" in the config becomes DIAMOND.
                        // An unknown name is logged, mapped to null and then filtered out, so one
                        // typo does not block the other entries.
                        return Material.valueOf(name.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material in blacklistedMaterials: " + name);
                        return null;
                    }
                })
                .filter(material -> material != null)
                .collect(Collectors.toSet());
        // Defaults apply when a key is absent: prices from 1.0 to 1000000.0, and a cooldown of
        // 300.
        minPrice = plugin.getConfig().getDouble("minPrice", 1.0);
        maxPrice = plugin.getConfig().getDouble("maxPrice", 1000000.0);
        cooldown = plugin.getConfig().getInt("cooldown", 300);

        // Load item name regex and custom model data restriction
        itemNameRegex = plugin.getConfig().getString("itemNameRegex", ".*");
        // The regex default of ".*" accepts any ordinary single-line item name.
        restrictCustomModelData = plugin.getConfig().getBoolean("restrictCustomModelData", false);

        // Load per-world allowed sellers
        allowedSellersByWorld = new HashMap<>();
        ConfigurationSection worldsSection = plugin.getConfig().getConfigurationSection("worlds");
        if (worldsSection != null) {
            // Only top-level keys under "worlds" are read, and each one is treated as a world name
            // whose list sits at "<world>.allowed".
            for (String worldName : worldsSection.getKeys(false)) {
                List<String> allowedUUIDs = worldsSection.getStringList(worldName + ".allowed");
                Set<UUID> allowed = allowedUUIDs.stream()
                        .map(uuid -> {
                            try {
                                return UUID.fromString(uuid);
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("Invalid UUID in worlds." + worldName + ".allowed: " + uuid);
                                return null;
                            }
                        })
                        .filter(uuid -> uuid != null)
                        .collect(Collectors.toSet());
                // A malformed UUID is logged and skipped rather than failing the whole world
                // entry.
                allowedSellersByWorld.put(worldName, allowed);
            }
        }
    }

    /**
     * sellerId must be a UUID string, because UUID.fromString throws otherwise, and the seller
     * must be online. When a PermissionManager exists, its checks replace the local world,
     * blacklist, name and model-data checks; without one, the local config rules apply. The
     * anti-dupe check runs on both paths. Only after every check passes is the listing stored,
     * scheduled and recorded, and only then does the method return true.
     */
    public boolean addAuction(String sellerId, ItemStack item, double price, long expiryTime) {
        Player player = Bukkit.getPlayer(UUID.fromString(sellerId));
        if (player == null) {
            plugin.getLogger().warning("Player with ID " + sellerId + " not found when adding auction.");
            return false;
        }

        plugin.getLogger().info("Attempting to add auction for player " + player.getName() + " with item " + item.getType());

        // Use PermissionManager if available
        if (plugin.getPermissionManager() != null) {
            if (!plugin.getPermissionManager().canUseAuctionHouse(player)) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you don't have permission to use the auction house"));
                plugin.getLogger().info("Failed: Player doesn't have permission to use auction house.");
                return false;
            }
            // Check ItemBlacklistManager
            if (!plugin.getPermissionManager().canBypassItemRestrictions(player) &&
                plugin.getItemBlacklistManager() != null &&
                !plugin.getItemBlacklistManager().isItemAllowed(player, item)) {
                plugin.getLogger().info("Failed: Item blocked by ItemBlacklistManager.");
                return false;
            }
            // Both price bounds here can be bypassed per player through a permission, whereas the
            // fallback path below enforces them for everyone.
            if (price < minPrice && !plugin.getPermissionManager().canListBelowMinPrice(player)) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("price must be at least " + minPrice));
                plugin.getLogger().info("Failed: Price below minimum (" + price + " < " + minPrice + ").");
                return false;
            }
            if (price > maxPrice && !plugin.getPermissionManager().canExceedMaxPrice(player)) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("price cannot exceed " + maxPrice));
                plugin.getLogger().info("Failed: Price above maximum (" + price + " > " + maxPrice + ").");
                return false;
            }
        } else {
            // Fallback to local checks
            String worldName = player.getWorld().getName();
            // Lookup goes from the world's own entry, to the "default" entry, to an empty set. For
            // example, with only world_nether: [A], player B is refused in world_nether but may
            // list in "world".
            Set<UUID> allowedSellers = allowedSellersByWorld.getOrDefault(worldName, allowedSellersByWorld.getOrDefault("default", new HashSet<>()));
            plugin.getLogger().info("Checking world permissions for world " + worldName + ", allowed sellers: " + allowedSellers);
            if (!allowedSellers.isEmpty() && !allowedSellers.contains(player.getUniqueId())) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you are not allowed to list items in this world"));
                plugin.getLogger().info("Failed: Player not allowed to list in this world.");
                return false;
            }

            plugin.getLogger().info("Checking price: price=" + price + ", minPrice=" + minPrice + ", maxPrice=" + maxPrice);
            if (price < minPrice) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("price must be at least " + minPrice));
                plugin.getLogger().info("Failed: Price below minimum (" + price + " < " + minPrice + ").");
                return false;
            }
            if (price > maxPrice) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("price cannot exceed " + maxPrice));
                plugin.getLogger().info("Failed: Price above maximum (" + price + " > " + maxPrice + ").");
                return false;
            }

            plugin.getLogger().info("Checking if item " + item.getType() + " is blacklisted. Blacklisted materials: " + blacklistedMaterials);
            if (blacklistedMaterials.contains(item.getType())) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item cannot be listed in the auction house"));
                plugin.getLogger().info("Failed: Item is blacklisted.");
                return false;
            }

            // The display name wins over the material name, such as DIAMOND_SWORD. String.matches
            // needs the whole name to match, so the regex "[A-Za-z ]+" rejects DIAMOND_SWORD
            // because of its underscore.
            String itemName = item.getType().toString();
            if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                itemName = item.getItemMeta().getDisplayName();
            }
            plugin.getLogger().info("Checking item name '" + itemName + "' against regex '" + itemNameRegex + "'.");
            if (!itemName.matches(itemNameRegex)) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item's name is not allowed"));
                plugin.getLogger().info("Failed: Item name does not match regex.");
                return false;
            }

            plugin.getLogger().info("Checking custom model data: restrictCustomModelData=" + restrictCustomModelData + ", hasCustomModelData=" + (item.hasItemMeta() && item.getItemMeta().hasCustomModelData()));
            if (restrictCustomModelData && item.hasItemMeta() && item.getItemMeta().hasCustomModelData()) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("items with custom model data cannot be listed"));
                plugin.getLogger().info("Failed: Item has custom model data and restriction is enabled.");
                return false;
            }
        }

        // Check AntiDupeSystem
        if (plugin.getAntiDupeSystem() != null && !plugin.getAntiDupeSystem().isItemAllowed(player, item)) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item has been flagged as suspicious and cannot be listed"));
            plugin.getLogger().info("Failed: Item flagged by AntiDupeSystem.");
            return false;
        }

        // One timestamp serves as both the listing's creation time and the seller's last listing
        // time.
        long currentTime = System.currentTimeMillis();
        Auction auction = new Auction(UUID.randomUUID().toString(), item, price, sellerId, player.getName(), expiryTime, currentTime);
        String auctionId = auction.getId();
        // The map entry is added before the storage save and the expiry check, so the scheduled
        // task always finds the listing unless it has been bought or cancelled in the meantime.
        auctions.put(auctionId, auction);
        plugin.getStorageManager().saveAuction(auction);
        plugin.getLogger().info("Added auction with ID: " + auctionId + ", total auctions: " + auctions.size());
        scheduleExpiryCheck(auctionId, expiryTime);
        lastListingTime.put(player.getUniqueId(), currentTime);
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("successfully listed " + item.getType().toString().toLowerCase() + " for " + price));
        // Send notification
        if (plugin.getNotificationManager() != null) {
            plugin.getNotificationManager().sendAuctionCreatedNotification(player, auction);
        }
        return true;
    }

    /**
     * Only the original seller may cancel, and the item goes back through giveItem, so a full
     * inventory drops it instead of losing it.
     */
    public void cancelAuction(Player player, String auctionId) {
        Auction auction = auctions.get(auctionId);
        if (auction == null) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("auction not found"));
            plugin.getLogger().warning("Auction with ID " + auctionId + " not found in auctions map.");
            return;
        }
        if (!auction.getSellerId().equals(player.getUniqueId().toString())) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you are not the seller of this auction"));
            return;
        }
        // Remove the auction first
        auctions.remove(auctionId);
        plugin.getStorageManager().removeAuction(auctionId);
        plugin.getLogger().info("Removed auction with ID: " + auctionId);
        // Return the item to the player
        giveItem(player, auction.getItem());
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("auction cancelled item returned to your inventory"));
        // Reset the player's cooldown
        lastListingTime.remove(player.getUniqueId());
        plugin.getLogger().info("Reset cooldown for player " + player.getUniqueId() + " after canceling auction. Last listing time: " + lastListingTime.get(player.getUniqueId()));
    }

    /**
     * The seller's held expired items, kept with price 0.0. Those stored by an earlier run join
     * soldItems once a run, under their id, which is also their key there; after that, every
     * change reaches both.
     */
    public List<SoldItem> getExpiredItems(Player player) {
        String sellerId = player.getUniqueId().toString();
        // Set.add is true only the first time a seller asks during a run, so storage is read once
        // per seller. putIfAbsent keeps any newer in-memory entry with the same id.
        if (sellersLoaded.add(sellerId)) {
            plugin.getStorageManager().loadSoldItems(sellerId).forEach(soldItem -> soldItems.putIfAbsent(soldItem.getId(), soldItem));
        }
        // The result is a snapshot list, not a view of the map, so callers may remove entries from
        // soldItems while they loop over it.
        return soldItems.values().stream().filter(soldItem -> soldItem.getSellerUuid().equals(sellerId) && soldItem.getPrice() == 0.0).toList();
    }

    public void returnExpiredItems(Player player) {
        // Only the seller's expired listings are handed back, each once: it leaves soldItems and
        // storage. Sales stay recorded.
        getExpiredItems(player).forEach(soldItem -> claimExpiredItem(player, soldItem));
        // The message is sent even when the seller had nothing to reclaim.
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("expired items returned to your inventory"));
    }

    /** Hands a held item back to its seller and drops it from soldItems and storage. */
    public void claimExpiredItem(Player player, SoldItem soldItem) {
        giveItem(player, soldItem.getItem());
        // Removing by id from both the map and storage keeps a repeat claim from handing the item
        // out twice through these paths.
        soldItems.remove(soldItem.getId());
        plugin.getStorageManager().removeSoldItem(soldItem.getId());
    }

    /** Gives the item to the player; what a full inventory cannot take drops at their feet. */
    public void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit, and each one is dropped naturally at the
        // player's location.
        player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * Holds a listing that left the house unsold for its seller, as a SoldItem with price 0.0
     * under its auction id, also its own id, so the seller can reclaim it through
     * returnExpiredItems or the expired items view.
     */
    public void holdForSeller(Auction auction) {
        SoldItem held = new SoldItem(auction.getId(), auction.getItem(), 0.0, auction.getSellerId(), auction.getSellerName(), System.currentTimeMillis());
        // put replaces any entry under the same id, so a listing is held at most once.
        soldItems.put(auction.getId(), held);
        plugin.getStorageManager().saveSoldItem(held);
    }

    public void clearExpiredAuctions() {
        // Entries that are due are held for their sellers as checkExpiry does, but this sends no
        // notification and does not refresh the GUIs.
        auctions.entrySet().removeIf(entry -> {
            // An expiry equal to now counts as due here, which matches checkExpiry's test of
            // strictly greater than now for "not yet". Any task still scheduled for a removed
            // entry later finds nothing and does nothing.
            boolean expired = entry.getValue().getExpiryTime() <= System.currentTimeMillis();
            if (expired) {
                plugin.getStorageManager().removeAuction(entry.getKey());
                holdForSeller(entry.getValue());
                plugin.getLogger().info("Cleared expired auction with ID: " + entry.getKey());
            }
            return expired;
        });
    }

    /**
     * Repeats the local world, price, blacklist, name and model-data checks, then addAuction
     * checks again along its own path. The held item is cleared from the main hand only after the
     * listing succeeds.
     */
    public void listAdminAuction(Player player, double price, int count, String duration) {
        ItemStack item = player.getInventory().getItemInMainHand().clone();
        // An empty main hand reads as AIR, which this test catches.
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("hold an item to list"));
            return;
        }
        String worldName = player.getWorld().getName();
        Set<UUID> allowedSellers = allowedSellersByWorld.getOrDefault(worldName, allowedSellersByWorld.getOrDefault("default", new HashSet<>()));
        if (!allowedSellers.isEmpty() && !allowedSellers.contains(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you are not allowed to list items in this world"));
            return;
        }
        if (price < minPrice) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("price must be at least " + minPrice));
            return;
        }
        if (price > maxPrice) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("price cannot exceed " + maxPrice));
            return;
        }
        if (blacklistedMaterials.contains(item.getType())) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item cannot be listed in the auction house"));
            return;
        }
        String itemName = item.getType().toString();
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            itemName = item.getItemMeta().getDisplayName();
        }
        if (!itemName.matches(itemNameRegex)) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("this item's name is not allowed"));
            return;
        }
        if (restrictCustomModelData && item.hasItemMeta() && item.getItemMeta().hasCustomModelData()) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("items with custom model data cannot be listed"));
            return;
        }
        // The listed stack takes count as its amount, no matter how many items were held.
        item.setAmount(count);
        // A duration of "unlimited" never expires; otherwise it is in hours, so "24" gives now +
        // 24 × 3,600,000 = now + 86,400,000 ms. Text that is neither throws NumberFormatException.
        long expiryTime = "unlimited".equalsIgnoreCase(duration) ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(duration) * 60 * 60 * 1000;
        if (!addAuction(player.getUniqueId().toString(), item, price, expiryTime)) {
            return;
        }
        player.getInventory().setItemInMainHand(null);
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("listed " + count + "x " + item.getType().toString().toLowerCase() + " for " + price));
    }

    /**
     * Returns the live map itself, so changes made by a caller affect the auction house directly.
     */
    public Map<String, Auction> getAuctions() {
        return auctions;
    }

    public String getCurrentWorld(Player player) {
        return player.getWorld().getName();
    }

    /**
     * Bukkit delays are in server ticks of 50 ms each, so an expiry one hour away gives
     * 3,600,000 / 50 = 72,000 ticks. The delay is rounded up so the check lands at or after the
     * expiry.
     */
    private void scheduleExpiryCheck(String auctionId, long expiryTime) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> checkExpiry(auctionId), (expiryTime - System.currentTimeMillis() + 49) / 50);
    }

    private void checkExpiry(String auctionId) {
        // A null here means the listing was bought or cancelled before its check fired.
        Auction auction = auctions.get(auctionId);
        // The auction may already be gone because it was bought or cancelled. A task that fires
        // before expiryTime checks again later.
        if (auction != null && auction.getExpiryTime() > System.currentTimeMillis()) {
            scheduleExpiryCheck(auctionId, auction.getExpiryTime());
        } else if (auction != null) {
            // Follows the same removal order as clearExpiredAuctions, then also announces the
            // expiry, notifies, and refreshes any open GUIs.
            auctions.remove(auctionId);
            plugin.getStorageManager().removeAuction(auctionId);
            holdForSeller(auction);
            plugin.getServer().broadcastMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("auction expired " + auction.getItem().getType().toString().toLowerCase()));
            // Send notification
            if (plugin.getNotificationManager() != null) {
                plugin.getNotificationManager().sendAuctionExpiredNotification(auction);
            }
            if (plugin.getConfig().getBoolean("logging.auctionExpiration", true)) {
                plugin.getLogger().info("Auction for " + auction.getItem().getType() + " by " + auction.getSellerName() + " has expired");
            }
            plugin.getAuctionGUI().refreshAllOpenGUIs();
        }
    }

    /**
     * Map.remove returns the listing only once, so if two purchases race for the same id, only the
     * first pays the seller; the second gets the not-found message. This method deposits to the
     * seller and takes nothing from the buyer's balance.
     */
    public void completeAuction(String auctionId, Player buyer, double bid) {
        Auction auction = auctions.remove(auctionId);
        if (auction != null) {
            plugin.getStorageManager().removeAuction(auctionId);
            // Tax is the configured percentage of the bid, capped. With the defaults, a bid of
            // 1000 gives min(50, 100) = 50 and the seller gets 950; a bid of 5000 gives min(250,
            // 100) = 100 and the seller gets 4900.
            double tax = Math.min(plugin.getConfig().getDouble("taxPercent", 5.0) / 100.0 * bid, plugin.getConfig().getDouble("taxCap", 100.0));
            // The fee exemption is checked against the buyer's permissions, not the seller's.
            if (plugin.getPermissionManager() != null && plugin.getPermissionManager().canBypassFees(buyer)) {
                tax = 0.0;
            }
            double sellerAmount = bid - tax;
            // Using the offline player lets the seller be paid while not online.
            plugin.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(UUID.fromString(auction.getSellerId())), sellerAmount);
            SoldItem soldItem = new SoldItem(auctionId, auction.getItem(), bid, auction.getSellerId(), auction.getSellerName(), System.currentTimeMillis());
            // Sold items and transactions take the auction id as their own id and map key, the
            // key storage keeps them under too.
            soldItems.put(auctionId, soldItem);
            plugin.getStorageManager().saveSoldItem(soldItem);
            Transaction transaction = new Transaction(auctionId, auction.getItem(), bid, auction.getSellerId(), auction.getSellerName(), buyer.getUniqueId().toString(), buyer.getName(), System.currentTimeMillis());
            transactions.put(auctionId, transaction);
            plugin.getStorageManager().saveTransaction(transaction);
            plugin.logTransaction(buyer.getName() + " bought " + auction.getItem().getType() + " for " + bid + " from " + auction.getSellerName());
            // Send notification
            if (plugin.getNotificationManager() != null) {
                plugin.getNotificationManager().sendAuctionSoldNotification(transaction);
            }
            buyer.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("you successfully bought " + auction.getItem().getType().toString().toLowerCase() + " for " + bid));
            if (plugin.getConfig().getBoolean("logging.auctionPurchase", true)) {
                plugin.getLogger().info("Auction purchase: " + buyer.getName() + " bought " + auction.getItem().getType() + " for " + bid + " from " + auction.getSellerName());
            }
            plugin.getAuctionGUI().refreshAllOpenGUIs();
        } else {
            buyer.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("auction not found or already completed"));
        }
    }

    /**
     * The config is read first so that clearing due listings uses the current settings. Expiry
     * tasks that are already scheduled stay in place.
     */
    public void reloadAuctions() {
        loadConfigSettings();
        clearExpiredAuctions();
    }

    /**
     * Returns 0 for a player who has never listed this run or has just cancelled a listing.
     */
    public Long getLastListingTime(UUID playerId) {
        return lastListingTime.getOrDefault(playerId, 0L);
    }
    /**
     * The live transactions map, keyed by auction id.
     */
    public Map<String, Transaction> getTransactions() {
        return transactions;
    }

    /**
     * The live map of sales and held items together; tell the two apart by price, where 0.0 means
     * a held expired item.
     */
    public Map<String, SoldItem> getSoldItems() {
        return soldItems;
    }
}
