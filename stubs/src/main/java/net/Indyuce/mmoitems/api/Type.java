// Stand-in for MMOItems' item Type: the types known, each with the items registered under it; a
// stack is recognised when it is similar to a registered one.
package net.Indyuce.mmoitems.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;

public class Type {
    private static final Map<String, Type> types = new LinkedHashMap<>();
    private final String id;
    private final Map<String, ItemStack> items = new LinkedHashMap<>();

    private Type(String id) {
        this.id = id;
    }

    /** Stand-in only: the stand-in server's `custom mmo` console line; an unknown type is added. */
    public static void register(String typeId, String itemId, ItemStack item) {
        types.computeIfAbsent(typeId, Type::new).items.put(itemId, item.clone());
    }

    /** Null for a type that is not known. */
    public static Type valueOf(String id) {
        return types.get(id);
    }

    public static Type get(ItemStack item) {
        return types.values().stream().filter(type -> type.idOf(item) != null).findFirst().orElse(null);
    }

    public static String getID(ItemStack item) {
        return types.values().stream().map(type -> type.idOf(item)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public String getId() {
        return id;
    }

    /** Stand-in only: a copy of the item registered under this type with the id, for MMOItems.getItem. */
    public ItemStack getItem(String itemId) {
        ItemStack item = items.get(itemId);
        return item == null ? null : item.clone();
    }

    private String idOf(ItemStack item) {
        return items.entrySet().stream().filter(entry -> entry.getValue().isSimilar(item))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
