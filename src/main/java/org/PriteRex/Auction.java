/*
 * Holds one auction listing as a value that can't be changed after construction. The short
 * constructor makes a random UUID id, stamps the creation time as now and leaves the seller name
 * null, then hands off to the full constructor, which checks every argument before storing it. The
 * item is cloned both when stored and when read, so callers never share the stored stack. An
 * expiry of Long.MAX_VALUE means the listing has no time limit, and isExpired relies on that same
 * value.
 */
package org.PriteRex;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Auction {
    private final String id;
    private final String sellerId;
    private final String sellerName;
    private final ItemStack item;
    private final double price;
    private final long expiryTime;
    private final long createdTime;
    
    public Auction(String sellerId, ItemStack item, double price, long expiryTime) {
        this(UUID.randomUUID().toString(), item, price, sellerId, null, expiryTime, System.currentTimeMillis());
    }
    
    public Auction(String id, ItemStack item, double price, String sellerId, String sellerName, long expiryTime, long createdTime) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Auction ID cannot be null or empty");
        }
        if (sellerId == null || sellerId.isEmpty()) {
            throw new IllegalArgumentException("Seller ID cannot be null or empty");
        }
        if (item == null || item.getType() == Material.AIR) {
            throw new IllegalArgumentException("Item cannot be null or AIR");
        }
        if (price < 0) {
            throw new IllegalArgumentException("Price cannot be negative");
        }
        // The expiry must be strictly later than the current clock unless it is Long.MAX_VALUE;
        // createdTime is not checked at all.
        if (expiryTime <= System.currentTimeMillis() && expiryTime != Long.MAX_VALUE) {
            throw new IllegalArgumentException("Expiry time must be in the future (or Long.MAX_VALUE for unlimited)");
        }
        
        this.id = id;
        this.sellerId = sellerId;
        // Listings built through the short constructor always arrive here with a null name and so
        // always end up as "Unknown".
        this.sellerName = sellerName != null ? sellerName : "Unknown";
        this.item = item.clone(); // Clone to prevent modification
        this.price = price;
        this.expiryTime = expiryTime;
        this.createdTime = createdTime;
    }
    
    public String getId() {
        return id;
    }
    
    public String getSellerId() {
        return sellerId;
    }
    
    public String getSellerName() {
        return sellerName;
    }
    
    public ItemStack getItem() {
        return item.clone(); // Return a clone to prevent modification
    }
    
    public double getPrice() {
        return price;
    }
    
    public long getExpiryTime() {
        return expiryTime;
    }
    
    public long getCreatedTime() {
        return createdTime;
    }
    
    /**
     * The comparison is strict, so at exactly expiryTime the listing still counts as live; it only
     * expires one millisecond later.
     */
    public boolean isExpired() {
        return expiryTime != Long.MAX_VALUE && System.currentTimeMillis() > expiryTime;
    }
}
