// Stand-in for the Bukkit API's Nameable: a block state or entity that may carry a custom name.
package org.bukkit;

public interface Nameable {
    String getCustomName();
}
