/*
 * Marks inventories as auction screens, tagging each with a screen name such as Auction House,
 * which getGuiType returns.
 */
package org.PriteRex;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

class AuctionInventoryHolder implements InventoryHolder {
    private final String guiType;
    public AuctionInventoryHolder(String guiType) {
        this.guiType = guiType;
    }
    public String getGuiType() {
        return guiType;
    }
    @Override
    public Inventory getInventory() {
        return null;
    }
}
