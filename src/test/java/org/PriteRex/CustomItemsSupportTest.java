/*
 * Registers one custom item under each of three prefixes, then checks that CustomItemsSupport
 * finds each one by its prefixed ID and reads that same ID back from the returned stack.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.PriteRex.integration.CustomItemsSupport;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CustomItemsSupportTest extends StandInTest {
    @Test
    void customItemsAreFoundByIdAndIdsFromItems() {
        run("custom ia mypack:ruby DIAMOND Ruby", "custom ox onyx COAL Onyx", "custom mmo SWORD:CUTLASS IRON_SWORD Cutlass");
        CustomItemsSupport items = plugin().getCustomItemsSupport();
        Map.of("ia:mypack:ruby", "Ruby", "ox:onyx", "Onyx", "mmo:SWORD:CUTLASS", "Cutlass").forEach((id, name) -> {
            ItemStack item = items.getCustomItem(id);
            assertEquals(name, item.getItemMeta().getDisplayName(), id);
            assertEquals(id, items.getCustomItemId(item));
        });
        // Unknown IDs give null, both for a simple ID and for a two-part one under the same
        // prefix, and a plain diamond is not custom.
        assertNull(items.getCustomItem("ox:unknown"));
        assertNull(items.getCustomItem("mmo:SWORD:UNKNOWN"));
        assertFalse(items.isCustomItem(new ItemStack(Material.DIAMOND)));
    }
}
