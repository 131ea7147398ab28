// Stand-in for the Bukkit API's Sign.
package org.bukkit.block;

public interface Sign extends BlockState {
    String[] getLines();
}
