// Stand-in for MMOItems' ItemStats: whether a stack is one of the registered MMOItems items.
package net.Indyuce.mmoitems.api;

import org.bukkit.inventory.ItemStack;

public class ItemStats {
    public static boolean hasType(ItemStack item) {
        return Type.get(item) != null;
    }
}
