// Stand-in for the Bukkit API's Container, a block that holds items and may carry a custom name.
package org.bukkit.block;

public interface Container extends BlockState {
    String getCustomName();
}
