// Stand-in for the Bukkit API's Enchantment.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public abstract String getName();

    public abstract int getMaxLevel();
}
