// Stand-in for the Bukkit API's Material: a subset of the item and block types, with the block,
// edible and durability facts that PriteRex's category filters and item rules read.
package org.bukkit;

/**
 * Holds far fewer constants than Bukkit's Material, so getMaterial gives null for many names that
 * resolve on a real server, such as NETHERITE_INGOT.
 */
public enum Material {
    AIR('B', 0), STONE('B', 0), DIRT('B', 0), COBBLESTONE('B', 0), OAK_LOG('B', 0), OAK_PLANKS('B', 0), GLASS('B', 0), BRICKS('B', 0),
    OBSIDIAN('B', 0), CHEST('B', 0), SHULKER_BOX('B', 0), WHITE_SHULKER_BOX('B', 0), BLACK_SHULKER_BOX('B', 0), RED_SHULKER_BOX('B', 0),
    DISPENSER('B', 0), DROPPER('B', 0), HOPPER('B', 0), FURNACE('B', 0), ENCHANTING_TABLE('B', 0), BREWING_STAND('B', 0), ANVIL('B', 0),
    OAK_SIGN('B', 0), EMERALD_BLOCK('B', 0), DIAMOND_BLOCK('B', 0), GOLD_BLOCK('B', 0), IRON_BLOCK('B', 0), TNT('B', 0),
    GRAY_STAINED_GLASS_PANE('B', 0), BLACK_STAINED_GLASS_PANE('B', 0), GREEN_STAINED_GLASS_PANE('B', 0),
    RED_STAINED_GLASS_PANE('B', 0),
    DIAMOND('I', 0), EMERALD('I', 0), GOLD_INGOT('I', 0), IRON_INGOT('I', 0), COAL('I', 0), STICK('I', 0), FEATHER('I', 0),
    ARROW('I', 0), BOOK('I', 0), WRITABLE_BOOK('I', 0), COMPASS('I', 0), ENDER_PEARL('I', 0), RED_DYE('I', 0), LIME_DYE('I', 0),
    GRAY_DYE('I', 0), PAPER('I', 0), NAME_TAG('I', 0), BARRIER('B', 0), POTION('I', 0), SPLASH_POTION('I', 0),
    LINGERING_POTION('I', 0), APPLE('F', 0), BREAD('F', 0), COOKED_BEEF('F', 0), GOLDEN_APPLE('F', 0),
    WOODEN_SWORD('I', 59), STONE_SWORD('I', 131), IRON_SWORD('I', 250), GOLDEN_SWORD('I', 32), DIAMOND_SWORD('I', 1561),
    NETHERITE_SWORD('I', 2031), WOODEN_PICKAXE('I', 59), STONE_PICKAXE('I', 131), IRON_PICKAXE('I', 250),
    DIAMOND_PICKAXE('I', 1561), IRON_AXE('I', 250), DIAMOND_AXE('I', 1561), IRON_SHOVEL('I', 250), DIAMOND_SHOVEL('I', 1561),
    IRON_HOE('I', 250), DIAMOND_HOE('I', 1561), BOW('I', 384), CROSSBOW('I', 465), TRIDENT('I', 250),
    LEATHER_HELMET('I', 55), LEATHER_CHESTPLATE('I', 80), LEATHER_LEGGINGS('I', 75), LEATHER_BOOTS('I', 65),
    IRON_HELMET('I', 165), IRON_CHESTPLATE('I', 240), IRON_LEGGINGS('I', 225), IRON_BOOTS('I', 195),
    DIAMOND_HELMET('I', 363), DIAMOND_CHESTPLATE('I', 528), DIAMOND_LEGGINGS('I', 495), DIAMOND_BOOTS('I', 429);

    private final char kind;
    private final short maxDurability;

    Material(char kind, int maxDurability) {
        this.kind = kind;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isBlock() {
        return kind == 'B';
    }

    public boolean isEdible() {
        return kind == 'F';
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
