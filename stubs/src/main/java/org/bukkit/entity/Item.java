// Stand-in for the Bukkit API's Item: a dropped item stack lying in the world.
package org.bukkit.entity;

public interface Item extends Entity {
}
