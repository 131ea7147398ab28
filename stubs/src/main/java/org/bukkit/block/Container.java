// Stand-in for the Bukkit API's Container, a block that holds items and may carry a custom name.
package org.bukkit.block;

import org.bukkit.Nameable;

public interface Container extends BlockState, Nameable {
}
