package org.PriteRex.recommendation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.PriteRex.Auction;
import org.PriteRex.PriteRex;
import org.PriteRex.Transaction;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Engine that generates personalized auction recommendations for players
 */
public class RecommendationEngine {
    private final PriteRex plugin;
    private final ConcurrentHashMap<UUID, List<RecommendedItem>> recommendationCache;
    private final ConcurrentHashMap<UUID, Long> cacheTimestamps;
    /**
     * Five minutes is 300000 ms. hasValidCache keeps an entry while its age is strictly below
     * this, and cleanupCache drops it once the age reaches it.
     */
    private final long CACHE_DURATION_MS = TimeUnit.MINUTES.toMillis(5); // Cache for 5 minutes

    public RecommendationEngine(PriteRex plugin) {
        this.plugin = plugin;
        this.recommendationCache = new ConcurrentHashMap<>();
        this.cacheTimestamps = new ConcurrentHashMap<>();

        // Schedule cache cleanup task, on the main thread, where the cache is read
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::cleanupCache, 1200L, 1200L);
    }

    /**
     * Generate personalized recommendations for a player
     *
     * @param player The player to generate recommendations for
     * @param limit Maximum number of recommendations to return
     * @return List of recommended auction items
     */
    public List<RecommendedItem> getRecommendations(Player player, int limit) {
        UUID playerId = player.getUniqueId();

        // Return cached recommendations if valid
        if (hasValidCache(playerId)) {
            // The cached list was built without a limit, so any limit gets its full count.
            return limitRecommendations(recommendationCache.get(playerId), limit);
        }

        // Generate new recommendations
        List<RecommendedItem> recommendations = generateRecommendations(player, Integer.MAX_VALUE);

        // Cache the results
        recommendationCache.put(playerId, recommendations);
        // hasValidCache needs both the list and this timestamp. clearCache and cleanupCache remove
        // both.
        cacheTimestamps.put(playerId, System.currentTimeMillis());

        return limitRecommendations(recommendations, limit);
    }

    /**
     * Generate recommendations based on player's purchase history and preferences
     */
    private List<RecommendedItem> generateRecommendations(Player player, int limit) {
        List<RecommendedItem> recommendations = new ArrayList<>();
        String playerUuid = player.getUniqueId().toString();

        // Get all active auctions and filter out the player's own listings
        Map<String, Auction> availableAuctions = new HashMap<>(plugin.getAuctionManager().getAuctions());
        
        // Filter out the player's own auctions
        availableAuctions.entrySet().removeIf(entry -> 
            entry.getValue().getSellerId().equals(playerUuid));

        // With no other listings this empty list is returned, and the caller caches it like any
        // result.
        if (availableAuctions.isEmpty()) {
            return recommendations; // No available auctions to recommend
        }

        // Get player's purchase history - get all transactions where player is the buyer
        Map<String, Transaction> transactions = plugin.getAuctionManager().getTransactions();
        List<Transaction> playerTransactions = new ArrayList<>();
        for (Transaction transaction : transactions.values()) {
            if (transaction.getBuyerUuid().equals(playerUuid)) {
                playerTransactions.add(transaction);
            }
        }

        // Calculate category preferences based on purchase history
        Map<Material, Integer> categoryPreferences = getCategoryPreferences(playerTransactions);

        // 1. Generate recommendations based on category preferences
        List<RecommendedItem> categoryBasedRecommendations =
                generateCategoryBasedRecommendations(availableAuctions, categoryPreferences, playerUuid);
        // Not capped here. Category matches can exceed the limit and are trimmed only after
        // sorting.
        recommendations.addAll(categoryBasedRecommendations);

        // 2. Add trending items if we don't have enough recommendations
        if (recommendations.size() < limit) {
            // Listings already recommended by category are not recommended again as trending.
            categoryBasedRecommendations.forEach(item -> availableAuctions.remove(item.getAuction().getId()));
            List<RecommendedItem> trending = generateTrendingRecommendations(
                    availableAuctions, playerUuid, limit - recommendations.size());
            recommendations.addAll(trending);
        }

        // Sort recommendations by score (highest first)
        recommendations.sort((a, b) -> Double.compare(b.getScore(), a.getScore()));

        return limitRecommendations(recommendations, limit);
    }

    /**
     * Generate recommendations based on category preferences from purchase history
     */
    private List<RecommendedItem> generateCategoryBasedRecommendations(
            Map<String, Auction> auctions,
            Map<Material, Integer> categoryPreferences,
            String playerUuid) {

        List<RecommendedItem> recommendations = new ArrayList<>();
        if (categoryPreferences.isEmpty()) return recommendations;

        for (Auction auction : auctions.values()) {
            Material material = auction.getItem().getType();

            // Skip if it's the player's own auction
            if (auction.getSellerId().equals(playerUuid)) {
                continue;
            }

            double score = 0;
            if (categoryPreferences.containsKey(material)) {
                // The score is the player's purchase count for this material; three past DIAMOND
                // purchases give every DIAMOND listing 3.0.
                score += categoryPreferences.get(material) * 1.0; // Higher weight for categories with more purchases
                String reason = "Based on your previous purchases";

                recommendations.add(new RecommendedItem(auction, score, reason));
            }
        }

        return recommendations;
    }

    /**
     * Generate trending recommendations from the most recently listed auctions
     */
    private List<RecommendedItem> generateTrendingRecommendations(
            Map<String, Auction> auctions,
            String playerUuid,
            int limit) {

        List<RecommendedItem> recommendations = new ArrayList<>();

        // Sort auctions by creation time, newest first
        List<Auction> sortedAuctions = auctions.values().stream()
                .filter(a -> !a.getSellerId().equals(playerUuid)) // Exclude player's own auctions
                .sorted(Comparator.comparingLong(Auction::getCreatedTime).reversed())
                .collect(Collectors.toList());

        // Take the most recent auctions as "trending"
        for (int i = 0; i < Math.min(limit, sortedAuctions.size()); i++) {
            Auction auction = sortedAuctions.get(i);
            double score = 0.5; // Base score for trending items
            String reason = "Recently listed item";

            recommendations.add(new RecommendedItem(auction, score, reason));
        }

        return recommendations;
    }

    /**
     * Calculate category preferences based on purchase history
     *
     * @param transactions List of player's past transactions
     * @return Map of Material to purchase count
     */
    private Map<Material, Integer> getCategoryPreferences(List<Transaction> transactions) {
        Map<Material, Integer> preferences = new HashMap<>();

        for (Transaction transaction : transactions) {
            ItemStack item = transaction.getItem();
            Material material = item.getType();
            // Purchases are counted per material only; the amount and price of the bought stack do
            // not change the weight.
            preferences.put(material, preferences.getOrDefault(material, 0) + 1);
        }

        return preferences;
    }

    /**
     * Limit the number of recommendations
     */
    private List<RecommendedItem> limitRecommendations(List<RecommendedItem> recommendations, int limit) {
        if (recommendations.size() <= limit) {
            return recommendations;
        }
        // subList is a view backed by the given list, so the result shares storage with the cached
        // list. limit must not be negative, since subList(0, -1) throws.
        return recommendations.subList(0, limit);
    }

    /**
     * Check if there's valid cached data for a player
     */
    private boolean hasValidCache(UUID playerId) {
        if (!recommendationCache.containsKey(playerId) || !cacheTimestamps.containsKey(playerId)) {
            return false;
        }

        long timestamp = cacheTimestamps.get(playerId);
        return System.currentTimeMillis() - timestamp < CACHE_DURATION_MS;
    }

    /**
     * Clear recommendation cache for a player
     */
    public void clearCache(UUID playerId) {
        recommendationCache.remove(playerId);
        cacheTimestamps.remove(playerId);
    }

    /**
     * Clean up expired cache entries
     */
    private void cleanupCache() {
        long now = System.currentTimeMillis();
        // Timestamps are removed first, and the second pass then drops every cached list that no
        // longer has a timestamp.
        cacheTimestamps.entrySet().removeIf(entry -> now - entry.getValue() >= CACHE_DURATION_MS);
        recommendationCache.keySet().removeIf(key -> !cacheTimestamps.containsKey(key));
    }
}
