/*
 * Holds one completed sale: its id, the item, the price, the seller and buyer as UUID strings with
 * names, and a timestamp. Every field is final and set only by the constructor, and the getters
 * return the stored references unchanged.
 */
package org.PriteRex;

import org.bukkit.inventory.ItemStack;

public class Transaction {
    private final String id;
    private final ItemStack item;
    private final double price;
    private final String sellerUuid;
    private final String sellerName;
    private final String buyerUuid;
    private final String buyerName;
    private final long timestamp;

    /**
     * Arguments are stored as given in this order, with no checks, so null or mismatched values
     * pass through to the getters.
     */
    public Transaction(String id, ItemStack item, double price, String sellerUuid, String sellerName,
                       String buyerUuid, String buyerName, long timestamp) {
        this.id = id;
        this.item = item;
        this.price = price;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        this.timestamp = timestamp;
    }

    public String getId() { return id; }
    public ItemStack getItem() { return item; }
    public double getPrice() { return price; }
    public String getSellerUuid() { return sellerUuid; }
    public String getSellerName() { return sellerName; }
    public String getBuyerUuid() { return buyerUuid; }
    public String getBuyerName() { return buyerName; }
    public long getTimestamp() { return timestamp; }
}
