// Stand-in for the MMOItems plugin's main class: it hands out the items registered under each Type.
package net.Indyuce.mmoitems;

import net.Indyuce.mmoitems.api.Type;

import org.bukkit.inventory.ItemStack;

public class MMOItems {
    private static final MMOItems instance = new MMOItems();

    public static MMOItems getInstance() {
        return instance;
    }

    public ItemStack getItem(Type type, String id) {
        return type.getItem(id);
    }
}
