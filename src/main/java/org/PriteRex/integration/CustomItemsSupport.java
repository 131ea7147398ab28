/*
 * Resolves item IDs to ItemStacks and ItemStacks back to IDs across ItemsAdder, Oraxen and
 * MMOItems, calling each plugin's API only through reflection, so there is no compile-time
 * dependency on them. The constructor fixes which integrations are active. getCustomItem sends a
 * prefixed ID to one integration, or tries ItemsAdder then Oraxen for a bare ID. getCustomItemId
 * builds prefixed IDs ("ia:", "ox:", "mmo:") that getCustomItem accepts again. Every reflective
 * Method lookup goes through getCachedMethod, which shares one cache across the integrations.
 */
package org.PriteRex.integration;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class CustomItemsSupport {
    private final JavaPlugin plugin;
    private final Logger logger;
    private final boolean itemsAdderEnabled;
    private final boolean oraxenEnabled;
    private final boolean mmoItemsEnabled;
    /**
     * Keyed by class name, method name and parameter type names. It is filled only by
     * getCachedMethod and never cleared, so a Method stays cached for the life of this object.
     */
    private final Map<String, Method> reflectionCache = new HashMap<>();

    public CustomItemsSupport(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        // Check for available plugins
        this.itemsAdderEnabled = checkPlugin("ItemsAdder") &&
                plugin.getConfig().getBoolean("custom-items.itemsadder", true);

        // As for ItemsAdder above, each flag needs the plugin present and enabled at the moment
        // this constructor runs, and its config switch not set to false (an absent key counts as
        // true). The flags are final, so a plugin enabled later stays off until a new instance is
        // made.
        this.oraxenEnabled = checkPlugin("Oraxen") &&
                plugin.getConfig().getBoolean("custom-items.oraxen", true);

        this.mmoItemsEnabled = checkPlugin("MMOItems") &&
                plugin.getConfig().getBoolean("custom-items.mmoitems", true);

        // Log enabled integrations
        if (itemsAdderEnabled) logger.info("ItemsAdder support enabled");
        if (oraxenEnabled) logger.info("Oraxen support enabled");
        if (mmoItemsEnabled) logger.info("MMOItems support enabled");
    }

    /**
     * Looks the plugin up by its registered name; a plugin that is installed but disabled counts
     * as absent.
     */
    private boolean checkPlugin(String pluginName) {
        Plugin targetPlugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return targetPlugin != null && targetPlugin.isEnabled();
    }

    /**
     * Gets a custom item by its ID
     * @param customItemId The ID of the custom item (format: "namespace:id" or just "id")
     * @return ItemStack if found, null otherwise
     */
    public ItemStack getCustomItem(String customItemId) {
        // Null and empty IDs return null without touching any integration.
        if (customItemId == null || customItemId.isEmpty()) {
            return null;
        }

        // Try to parse namespace:id format
        if (customItemId.contains(":")) {
            // Splits on every colon, so "mmo:sword:CUTLASS" gives type "sword" and id "CUTLASS".
            // The Oraxen case passes only parts[1], so any text after a second colon is dropped.
            // ItemsAdder gets all of the text after the prefix, as its ids are namespaced
            // ("ia:mypack:ruby", the form getCustomItemId gives).
            String[] parts = customItemId.split(":", -1);
            // Only the prefix is lower-cased, so "IA:..." and "ia:..." pick the same branch while
            // the rest of the ID keeps its case.
            String prefix = parts[0].toLowerCase();

            // An unknown prefix matches no case and returns null, so a colon ID such as
            // "minecraft:stone" is not retried as a bare ID. A known prefix whose integration is
            // disabled also returns null.
            switch (prefix) {
                case "ia":
                case "itemsadder":
                    if (itemsAdderEnabled) return getItemsAdderItem(customItemId.substring(prefix.length() + 1));
                    break;
                case "ox":
                case "oraxen":
                    if (oraxenEnabled) return getOraxenItem(parts[1]);
                    break;
                case "mmo":
                case "mmoitems":
                    // MMOItems needs both a type and an id, so "mmo:SWORD" with only two parts
                    // logs a warning and returns null; parts after the third are ignored.
                    if (mmoItemsEnabled && parts.length >= 3) {
                        return getMMOItem(parts[1], parts[2]);
                    } else if (mmoItemsEnabled) {
                        logger.warning("Invalid MMOItems ID format: " + customItemId);
                    }
                    break;
            }
        } else {
            // Try all enabled systems
            ItemStack item = null;

            // A bare ID tries ItemsAdder first, then Oraxen, and returns the first non-null item;
            // MMOItems is never tried here since it needs a type.
            if (itemsAdderEnabled) {
                item = getItemsAdderItem(customItemId);
                if (item != null) return item;
            }

            if (oraxenEnabled) {
                item = getOraxenItem(customItemId);
                if (item != null) return item;
            }
        }

        return null;
    }

    /**
     * Gets the identifier of a custom item
     * @param item The item to check
     * @return The item's custom ID, or null if it's not a custom item
     */
    public String getCustomItemId(ItemStack item) {
        // Null and air stacks are never custom items, so no integration is queried for them.
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }

        String customId = null;

        // Check ItemsAdder
        if (itemsAdderEnabled) {
            // Integrations are checked in a fixed order and the first match wins, so an item
            // recognised by more than one plugin gets its ItemsAdder ID. The prefixes added here
            // are the ones getCustomItem routes on, so a returned ID can be passed back to it.
            customId = getItemsAdderItemId(item);
            if (customId != null) return "ia:" + customId;
        }

        // Check Oraxen
        if (oraxenEnabled) {
            customId = getOraxenItemId(item);
            if (customId != null) return "ox:" + customId;
        }

        // Check MMOItems
        if (mmoItemsEnabled) {
            customId = getMMOItemId(item);
            if (customId != null) return customId; // MMOItems already returns with prefix
        }

        return null;
    }

    /**
     * Checks if an item is a custom item
     * @param item The item to check
     * @return true if the item is a custom item
     */
    public boolean isCustomItem(ItemStack item) {
        // Runs the full lookup of getCustomItemId, so it costs the same reflective calls.
        return getCustomItemId(item) != null;
    }

    //===============================================
    // ItemsAdder integration using reflection
    //===============================================

    private ItemStack getItemsAdderItem(String itemId) {
        try {
            // Class.forName runs on every call. When the plugin's classes are absent, the
            // ClassNotFoundException is swallowed without logging and null is returned; errors
            // thrown inside the plugin arrive wrapped by invoke and are logged.
            Class<?> iaClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method getInstance = getCachedMethod(iaClass, "getInstance", String.class);

            Object customStack = getInstance.invoke(null, itemId);
            if (customStack == null) return null;

            // The getter is looked up on the runtime class of the returned object, so each
            // concrete class gets its own cache entry.
            Method getItemStack = getCachedMethod(customStack.getClass(), "getItemStack");
            return (ItemStack) getItemStack.invoke(customStack);
        } catch (Exception e) {
            if (!(e instanceof ClassNotFoundException)) {
                logger.log(Level.WARNING, "Error getting ItemsAdder item: " + itemId, e);
            }
            return null;
        }
    }

    private String getItemsAdderItemId(ItemStack item) {
        try {
            Class<?> iaClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method byItemStack = getCachedMethod(iaClass, "byItemStack", ItemStack.class);

            Object customStack = byItemStack.invoke(null, item);
            if (customStack == null) return null;

            Method getNamespacedID = getCachedMethod(customStack.getClass(), "getNamespacedID");
            return (String) getNamespacedID.invoke(customStack);
        } catch (Exception e) {
            if (!(e instanceof ClassNotFoundException)) {
                // Failures while identifying an item are logged at FINE, while the lookups by ID
                // log at WARNING.
                logger.log(Level.FINE, "Error checking if item is from ItemsAdder", e);
            }
            return null;
        }
    }

    //===============================================
    // Oraxen integration using reflection
    //===============================================

    private ItemStack getOraxenItem(String itemId) {
        try {
            Class<?> oraxenClass = Class.forName("io.th0rgal.oraxen.items.OraxenItems");
            Method getItemById = getCachedMethod(oraxenClass, "getItemById", String.class);

            // Casting null gives null, so an unknown Oraxen ID returns null with no log; a
            // ClassCastException from an unexpected return type is logged and also yields null.
            return (ItemStack) getItemById.invoke(null, itemId);
        } catch (Exception e) {
            if (!(e instanceof ClassNotFoundException)) {
                logger.log(Level.WARNING, "Error getting Oraxen item: " + itemId, e);
            }
            return null;
        }
    }

    private String getOraxenItemId(ItemStack item) {
        try {
            Class<?> oraxenClass = Class.forName("io.th0rgal.oraxen.items.OraxenItems");
            Method getIdByItem = getCachedMethod(oraxenClass, "getIdByItem", ItemStack.class);

            return (String) getIdByItem.invoke(null, item);
        } catch (Exception e) {
            if (!(e instanceof ClassNotFoundException)) {
                logger.log(Level.FINE, "Error checking if item is from Oraxen", e);
            }
            return null;
        }
    }

    //===============================================
    // MMOItems integration using reflection
    //===============================================

    private ItemStack getMMOItem(String type, String id) {
        try {
            // Fails early if MMOItems classes are not present
            Class.forName("net.Indyuce.mmoitems.api.ItemTier");
            Class<?> mmoTypeClass = Class.forName("net.Indyuce.mmoitems.api.Type");

            Method valueOf = getCachedMethod(mmoTypeClass, "valueOf", String.class);
            // Only the type is upper-cased before Type.valueOf, so "mmo:sword:CUTLASS" looks up
            // type SWORD with id "CUTLASS" passed unchanged.
            Object mmoType = valueOf.invoke(null, type.toUpperCase());

            if (mmoType == null) return null;

            Class<?> mmoItemsClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
            Method getInstance = getCachedMethod(mmoItemsClass, "getInstance");
            Object instance = getInstance.invoke(null);

            // getItem is resolved on the class of the object getInstance returned, with the Type
            // class as its first parameter type.
            Method getItem = getCachedMethod(instance.getClass(), "getItem", mmoTypeClass, String.class);
            return (ItemStack) getItem.invoke(instance, mmoType, id);
        } catch (Exception e) {
            if (!(e instanceof ClassNotFoundException)) {
                logger.log(Level.WARNING, "Error getting MMOItem: " + type + ":" + id, e);
            }
            return null;
        }
    }

    private String getMMOItemId(ItemStack item) {
        try {
            Class<?> itemStatsClass = Class.forName("net.Indyuce.mmoitems.api.ItemStats");
            Method hasType = getCachedMethod(itemStatsClass, "hasType", ItemStack.class);

            // The Boolean is unboxed, so a null result would throw, land in the catch and give
            // null.
            boolean isMMOItem = (Boolean) hasType.invoke(null, item);
            if (!isMMOItem) return null;

            Class<?> mmoTypeClass = Class.forName("net.Indyuce.mmoitems.api.Type");
            Method getItemType = getCachedMethod(mmoTypeClass, "get", ItemStack.class);

            Object type = getItemType.invoke(null, item);
            if (type == null) return null;

            Method getID = getCachedMethod(mmoTypeClass, "getID", ItemStack.class);

            String id = (String) getID.invoke(null, item);

            Method getId = getCachedMethod(type.getClass(), "getId");

            String typeId = (String) getId.invoke(type);
            // Built in the same three-part form that getCustomItem splits: type id "SWORD" and id
            // "CUTLASS" give "mmo:SWORD:CUTLASS".
            return "mmo:" + typeId + ":" + id;
        } catch (Exception e) {
            if (!(e instanceof ClassNotFoundException)) {
                logger.log(Level.FINE, "Error checking if item is from MMOItems", e);
            }
            return null;
        }
    }

    /**
     * Looks up a public method, caching it by class, name and parameter types
     */
    private Method getCachedMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        // For getInstance(String) on CustomStack, the key is
        // "dev.lone.itemsadder.api.CustomStack#getInstance:java.lang.String". Parameter types are
        // part of the key, so overloads do not collide.
        String cacheKey = clazz.getName() + "#" + methodName;
        for (Class<?> paramType : parameterTypes) {
            cacheKey += ":" + paramType.getName();
        }

        Method method = reflectionCache.get(cacheKey);
        if (method == null) {
            // getMethod finds only public methods, including inherited ones. If none matches, it
            // throws NoSuchMethodException before anything is cached, so a later call looks again.
            method = clazz.getMethod(methodName, parameterTypes);
            reflectionCache.put(cacheKey, method);
        }

        return method;
    }
}
