// Stand-in for ItemsAdder's CustomStack: the items registered by namespaced id; a stack is recognised
// when it is similar to a registered one.
package dev.lone.itemsadder.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class CustomStack {
    private static final Map<String, CustomStack> stacks = new LinkedHashMap<>();
    private final String namespacedId;
    private final ItemStack item;

    private CustomStack(String namespacedId, ItemStack item) {
        this.namespacedId = namespacedId;
        this.item = item.clone();
    }

    /** Stand-in only: the stand-in server's `custom ia` console line. */
    public static void register(String namespacedId, ItemStack item) {
        stacks.put(namespacedId, new CustomStack(namespacedId, item));
    }

    public static CustomStack getInstance(String namespacedId) {
        return stacks.get(namespacedId);
    }

    public static CustomStack byItemStack(ItemStack item) {
        return stacks.values().stream().filter(stack -> stack.item.isSimilar(item)).findFirst().orElse(null);
    }

    public ItemStack getItemStack() {
        return item.clone();
    }

    public String getNamespacedID() {
        return namespacedId;
    }
}
