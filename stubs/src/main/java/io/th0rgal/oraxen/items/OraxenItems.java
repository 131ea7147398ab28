// Stand-in for Oraxen's OraxenItems: the items registered by id; a stack is recognised when it is
// similar to a registered one.
package io.th0rgal.oraxen.items;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class OraxenItems {
    private static final Map<String, ItemStack> items = new LinkedHashMap<>();

    /** Stand-in only: the stand-in server's `custom ox` console line. */
    public static void register(String id, ItemStack item) {
        items.put(id, item.clone());
    }

    public static ItemStack getItemById(String id) {
        ItemStack item = items.get(id);
        return item == null ? null : item.clone();
    }

    public static String getIdByItem(ItemStack item) {
        return items.entrySet().stream().filter(entry -> entry.getValue().isSimilar(item))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
