// Stand-in for the Bukkit API's ItemMeta: name, lore, model data, unbreakable, enchantments and NBT text.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean isUnbreakable();

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    /** The meta as the server's NBT text. */
    String getAsString();

    ItemMeta clone();
}
