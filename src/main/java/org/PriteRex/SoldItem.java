package org.PriteRex;

import org.bukkit.inventory.ItemStack;

/**
 * A listing that left the auction house and is held for its seller: a sale, or with price 0.0 an
 * expiry whose item the seller can take back.
 */
public class SoldItem {
    private final String id;
    private final ItemStack item;
    private final double price;
    private final String sellerUuid;
    private final String sellerName;
    private final long timestamp;

    public SoldItem(String id, ItemStack item, double price, String sellerUuid, String sellerName, long timestamp) {
        this.id = id;
        this.item = item;
        this.price = price;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.timestamp = timestamp;
    }

    public String getId() { return id; }
    public ItemStack getItem() { return item; }
    public double getPrice() { return price; }
    public String getSellerUuid() { return sellerUuid; }
}
