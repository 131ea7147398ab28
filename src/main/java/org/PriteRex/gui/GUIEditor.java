/*
 * Lets a player with the yauction.admin permission rearrange and edit the items of one section of
 * the plugin's GUI config, using a chest view plus chat commands. openEditor builds the view from
 * config and records per-player state in five UUID-keyed maps. handleEditorClick routes clicks to
 * the bottom-row buttons, selection, move and swap, while handleEditCommand applies /ah editgui
 * subcommands to the item whose key is held in movingItemKeys. Every edit writes straight into the
 * object from getGuiConfig, and move, swap and done reopen the editor so the view is rebuilt from
 * that config. The permission is checked only in openEditor; the click and command handlers check
 * only the per-player state it leaves, and Save or Cancel clear that state and open the admin GUI.
 */
package org.PriteRex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.PriteRex.PriteRex;
import org.PriteRex.SmallFontConverter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIEditor {
    private final PriteRex plugin;
    /**
     * Per-player mode: "editor" while the chest view is in use, "item_editor" or "create_item"
     * while chat commands edit one item. A player with no entry is not editing, and
     * handleEditorClick and handleEditCommand return false for them.
     */
    private final Map<UUID, String> currentEditors = new HashMap<>();
    /**
     * Rebuilt from config on every openEditor; moves and swaps also patch it so a later scan by
     * key finds the item's new slot.
     */
    private final Map<UUID, Map<Integer, String>> editorSlotMap = new HashMap<>(); // player -> (slot -> item key)
    /**
     * Section path passed to openEditor; item paths are built from it as section + ".items." +
     * key, so every handler depends on this entry being present.
     */
    private final Map<UUID, String> editorSection = new HashMap<>();
    /**
     * Marked copy of the selected item; this class only checks whether an entry exists, using it
     * as the flag for move mode.
     */
    private final Map<UUID, ItemStack> movingItems = new HashMap<>();
    /**
     * Also holds the key being edited in item_editor and create_item modes, which is the key every
     * chat subcommand writes to.
     */
    private final Map<UUID, String> movingItemKeys = new HashMap<>(); // player -> selected item key

    public GUIEditor(PriteRex plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a chest view from the section's config and makes it the player's editor; any earlier
     * slot map, section and mode for the player are replaced, while an entry in movingItems is
     * left as it is.
     */
    public void openEditor(Player player, String section) {
        if (!player.hasPermission("yauction.admin")) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you don't have permission to access the gui editor"));
            return;
        }

        ConfigurationSection guiSection = plugin.getGuiConfig().getConfigurationSection(section);
        if (guiSection == null) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("invalid gui section: " + section));
            return;
        }

        // The configured title has its & colour codes translated; with no title the section name
        // itself is shown after the prefix.
        String title = ChatColor.DARK_PURPLE + "Editing: " +
                ChatColor.translateAlternateColorCodes('&', guiSection.getString("title", section));
        int rows = guiSection.getInt("rows", 6);

        // rows defaults to 6, so a section without rows gets 54 slots, and the bottom 9 of
        // whatever size results form the control row.
        Inventory inventory = Bukkit.createInventory(null, rows * 9, title);
        Map<Integer, String> slotMap = new HashMap<>();

        // Add existing items
        ConfigurationSection itemsSection = guiSection.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection != null) {
                    // The default of -1 marks a missing slot; entries without a slot or beyond the
                    // view size are left out of both the view and slotMap, so clicks never select
                    // them. When two entries share a slot, the one read later replaces the earlier
                    // in both.
                    int slot = itemSection.getInt("slot", -1);
                    if (slot >= 0 && slot < inventory.getSize()) {
                        ItemStack item = createEditorItem(itemSection, key);
                        inventory.setItem(slot, item);
                        slotMap.put(slot, key);
                    }
                }
            }
        }

        // Add editor controls at the bottom
        addEditorControls(inventory);

        // Reopening after a move, swap or done resets the mode to "editor", which is how a
        // chat-editing session returns to click handling.
        currentEditors.put(player.getUniqueId(), "editor");
        editorSlotMap.put(player.getUniqueId(), slotMap);
        editorSection.put(player.getUniqueId(), section);

        player.openInventory(inventory);
    }

    /**
     * Places four buttons in the last row at offsets 0, 2, 4 and 8 from its first slot;
     * handleControlClick matches the same offsets, so moving a button here means changing its case
     * there. For 6 rows lastRow is 45 and the buttons land on 45, 47, 49 and 53, overwriting any
     * config item drawn in those slots.
     */
    private void addEditorControls(Inventory inventory) {
        int size = inventory.getSize();
        int lastRow = size - 9;

        // Save button
        ItemStack saveButton = new ItemStack(Material.EMERALD_BLOCK);
        // getItemMeta may return null; then the button keeps its plain material with no name or
        // lore, though its slot still works as a control.
        ItemMeta saveMeta = saveButton.getItemMeta();
        if (saveMeta != null) {
            saveMeta.setDisplayName(ChatColor.GREEN + "Save Changes");
            saveMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Click to save all changes",
                    ChatColor.GRAY + "to the GUI configuration"
            ));
            saveButton.setItemMeta(saveMeta);
        }
        inventory.setItem(lastRow + 4, saveButton);

        // Cancel button
        ItemStack cancelButton = new ItemStack(Material.BARRIER);
        ItemMeta cancelMeta = cancelButton.getItemMeta();
        if (cancelMeta != null) {
            cancelMeta.setDisplayName(ChatColor.RED + "Cancel");
            cancelMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Click to discard changes",
                    ChatColor.GRAY + "and exit the editor"
            ));
            cancelButton.setItemMeta(cancelMeta);
        }
        inventory.setItem(lastRow + 8, cancelButton);

        // Add new item button
        ItemStack addButton = new ItemStack(Material.CHEST);
        ItemMeta addMeta = addButton.getItemMeta();
        if (addMeta != null) {
            addMeta.setDisplayName(ChatColor.BLUE + "Add New Item");
            addMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Click to add a new item",
                    ChatColor.GRAY + "to the GUI configuration"
            ));
            addButton.setItemMeta(addMeta);
        }
        inventory.setItem(lastRow, addButton);

        // Edit mode button
        ItemStack editButton = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta editMeta = editButton.getItemMeta();
        if (editMeta != null) {
            editMeta.setDisplayName(ChatColor.YELLOW + "Edit Properties");
            editMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "First click an item,",
                    ChatColor.GRAY + "then click here to edit",
                    ChatColor.GRAY + "its properties"
            ));
            editButton.setItemMeta(editMeta);
        }
        inventory.setItem(lastRow + 2, editButton);
    }

    /**
     * Renders one config entry as an editor icon: configured material, name and lore, followed by
     * a block of editor info, with the entry's key in brackets so the admin can tell which config
     * key a slot holds.
     */
    private ItemStack createEditorItem(ConfigurationSection config, String key) {
        String materialName = config.getString("material", "STONE");
        Material material;
        try {
            // Material names are matched upper-cased, so "diamond" resolves to DIAMOND; an unknown
            // name logs a warning and shows STONE, while the info lore still prints the name as
            // written in config.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material in GUI config: " + materialName);
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without meta nothing else can be set, so the bare material is returned with no name,
        // lore or key.
        if (meta == null) return item;

        // Set custom model data if present
        int customModelData = config.getInt("custom_model_data", 0);
        // Zero or negative values count as no model data, both here and in the info lore below.
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }

        // Set display name
        String name = config.getString("name");
        // The key follows the coloured name, e.g. name "&aBuy" with key buy gives a green "Buy"
        // followed by a dark gray " [buy]".
        if (name != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name) +
                    ChatColor.DARK_GRAY + " [" + key + "]");
        } else {
            meta.setDisplayName(ChatColor.GRAY + "[" + key + "]");
        }

        // Set lore with editor information
        List<String> lore = config.getStringList("lore");
        List<String> editorLore = new ArrayList<>();

        if (!lore.isEmpty()) {
            for (String line : lore) {
                editorLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            // A blank line separates configured lore from the editor block; with no lore the block
            // starts the list.
            editorLore.add("");
        }

        editorLore.add(ChatColor.DARK_GRAY + "--- Editor Info ---");
        editorLore.add(ChatColor.GRAY + "Material: " + ChatColor.YELLOW + materialName);
        // getInt without a default reads a missing slot as 0, though openEditor only calls this
        // for slots it found in range.
        editorLore.add(ChatColor.GRAY + "Slot: " + ChatColor.YELLOW + config.getInt("slot"));
        if (customModelData > 0) {
            editorLore.add(ChatColor.GRAY + "Custom Model Data: " + ChatColor.YELLOW + customModelData);
        }
        editorLore.add(ChatColor.GRAY + "Left-click: " + ChatColor.WHITE + "Select");
        editorLore.add(ChatColor.GRAY + "Right-click: " + ChatColor.WHITE + "Edit properties");

        meta.setLore(editorLore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Routes one click in the editor view by raw top-inventory slot and returns true when it
     * acted. False means the player has no editor mode, clicked a bottom-row slot without a
     * button, or clicked a slot with no item while nothing is selected. Only the presence of a
     * mode is checked, not which mode it is.
     */
    public boolean handleEditorClick(Player player, int slot, boolean isRightClick) {
        UUID playerId = player.getUniqueId();
        if (!currentEditors.containsKey(playerId)) return false;

        // Check if clicking on control buttons
        int size = player.getOpenInventory().getTopInventory().getSize();
        int lastRow = size - 9;

        if (slot >= lastRow) {
            return handleControlClick(player, slot, lastRow);
        }

        // Check if clicking on an item
        Map<Integer, String> slotMap = editorSlotMap.get(playerId);
        if (slotMap != null && slotMap.containsKey(slot)) {
            String itemKey = slotMap.get(slot);

            // Right-click edits the item without selecting it; left-click with nothing selected
            // selects it, and left-click with a selection swaps. Left-clicking the selected item
            // again takes the swap path with both keys equal, which rewrites its own slot, clears
            // the selection and reopens the view.
            if (isRightClick) {
                // Open property editor
                openItemEditor(player, itemKey);
                return true;
            } else {
                // Left click - select for movement
                if (movingItems.containsKey(playerId)) {
                    // Swap positions
                    swapItemPositions(player, slot);
                } else {
                    // Start moving this item
                    startMovingItem(player, slot, itemKey);
                }
                return true;
            }
        }

        // Empty slot click while in move mode
        if (movingItems.containsKey(playerId)) {
            // A slot above the control row that holds no item, clicked with a selection active,
            // receives the selected item.
            moveItemToSlot(player, slot);
            return true;
        }

        return false;
    }

    /**
     * controlSlot is the offset within the last row, matching the offsets used by
     * addEditorControls; any other offset returns false.
     */
    private boolean handleControlClick(Player player, int slot, int lastRow) {
        int controlSlot = slot - lastRow;

        switch (controlSlot) {
            case 0: // Add new item
                openNewItemCreator(player);
                return true;
            case 2: // Edit properties
                // The Edit button needs a prior left-click selection, whose key it reads from
                // movingItemKeys.
                if (movingItems.containsKey(player.getUniqueId())) {
                    String itemKey = movingItemKeys.get(player.getUniqueId());
                    openItemEditor(player, itemKey);
                } else {
                    player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("first select an item to edit"));
                }
                return true;
            case 4: // Save
                saveChanges(player);
                return true;
            case 8: // Cancel
                cancelEditing(player);
                return true;
            default:
                return false;
        }
    }

    /**
     * Marks the clicked item as selected by storing a marked clone and its key; when the slot is
     * empty nothing is stored and no message is sent. The clone is only stored, not placed in the
     * view, so the chat message tells the player what was selected.
     */
    private void startMovingItem(Player player, int slot, String itemKey) {
        UUID playerId = player.getUniqueId();
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);

        if (item != null) {
            // Create a copy with visual indication
            ItemStack clone = item.clone();
            ItemMeta meta = clone.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore();
                // getLore returns null for items without lore, so a fresh list is started before
                // the marker lines are added.
                if (lore == null) {
                    lore = new ArrayList<>();
                }
                lore.add("");
                lore.add(ChatColor.GREEN + "✓ Selected - Click a slot to move");
                meta.setLore(lore);
                clone.setItemMeta(meta);
            }

            movingItems.put(playerId, clone);
            movingItemKeys.put(playerId, itemKey);
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("selected item: " + itemKey + ". click a slot to move it"));
        }
    }

    /**
     * Swaps the slots of the selected item and the item in newSlot, in config and in the slot map,
     * then reopens the view. E.g. buy selected at 10 and sell clicked at 14: buy.slot becomes 14
     * and sell.slot becomes 10. When newSlot holds no item it hands off to moveItemToSlot.
     */
    private void swapItemPositions(Player player, int newSlot) {
        UUID playerId = player.getUniqueId();
        String section = editorSection.get(playerId);
        String movingItemKey = movingItemKeys.get(playerId);
        Map<Integer, String> slotMap = editorSlotMap.get(playerId);

        // Any missing piece of state ends the call silently, with the selection kept.
        if (section == null || movingItemKey == null || slotMap == null) return;

        // Find what's in the target slot
        String targetItemKey = slotMap.get(newSlot);
        if (targetItemKey == null) {
            // Target slot is empty, just move
            moveItemToSlot(player, newSlot);
            return;
        }

        // Get current slot of moving item
        int currentSlot = -1;
        // The selected key's current slot is found by scanning the map's values; -1 remains when
        // the key is no longer mapped, and the swap is dropped with the selection kept.
        for (Map.Entry<Integer, String> entry : slotMap.entrySet()) {
            if (entry.getValue().equals(movingItemKey)) {
                currentSlot = entry.getKey();
                break;
            }
        }

        if (currentSlot == -1) return;

        // Update config
        ConfigurationSection itemsSection = plugin.getGuiConfig().getConfigurationSection(section + ".items");
        if (itemsSection != null) {
            itemsSection.set(movingItemKey + ".slot", newSlot);
            itemsSection.set(targetItemKey + ".slot", currentSlot);
        }

        // Update local map
        slotMap.put(newSlot, movingItemKey);
        slotMap.put(currentSlot, targetItemKey);

        // Clear moving state
        movingItems.remove(playerId);
        movingItemKeys.remove(playerId);

        // Reopen inventory to show changes
        openEditor(player, section);
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("swapped positions of " + movingItemKey + " and " + targetItemKey));
    }

    /**
     * Moves the selected item to newSlot, writing the new slot to config, moving its entry in the
     * slot map and reopening the view. E.g. buy at 10 moved to empty slot 12: config buy.slot
     * becomes 12 and the map entry 10 -> buy becomes 12 -> buy.
     */
    private void moveItemToSlot(Player player, int newSlot) {
        UUID playerId = player.getUniqueId();
        String section = editorSection.get(playerId);
        String movingItemKey = movingItemKeys.get(playerId);

        // Unlike a swap, a missing slot map does not stop the move; the config is still updated.
        if (section == null || movingItemKey == null) return;

        // Update config
        ConfigurationSection itemsSection = plugin.getGuiConfig().getConfigurationSection(section + ".items");
        if (itemsSection != null) {
            itemsSection.set(movingItemKey + ".slot", newSlot);
        }

        // Update local map
        Map<Integer, String> slotMap = editorSlotMap.get(playerId);
        if (slotMap != null) {
            // Remove from old slot
            Iterator<Map.Entry<Integer, String>> it = slotMap.entrySet().iterator();
            // The iterator's remove drops the old entry during the scan; only the first entry with
            // the key is removed.
            while (it.hasNext()) {
                Map.Entry<Integer, String> entry = it.next();
                if (entry.getValue().equals(movingItemKey)) {
                    it.remove();
                    break;
                }
            }
            // Add to new slot
            slotMap.put(newSlot, movingItemKey);
        }

        // Clear moving state
        movingItems.remove(playerId);
        movingItemKeys.remove(playerId);

        // Reopen inventory to show changes
        openEditor(player, section);
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("moved " + movingItemKey + " to slot " + newSlot));
    }

    /**
     * Switches the player from the chest view to chat editing of one item: it shows the current
     * values and the subcommands, then sets mode item_editor and points movingItemKeys at the key
     * so handleEditCommand targets it. editorSection and the slot map stay in place, so done can
     * reopen the same section. A key with no config entry only sends an error and leaves the mode
     * unchanged.
     */
    private void openItemEditor(Player player, String itemKey) {
        UUID playerId = player.getUniqueId();
        String section = editorSection.get(playerId);
        if (section == null) return;

        ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
        if (itemSection == null) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("item not found in configuration"));
            return;
        }

        // Get current properties
        String material = itemSection.getString("material", "STONE");
        int customModelData = itemSection.getInt("custom_model_data", 0);
        // Missing values are shown as STONE, 0 and an empty name.
        String name = itemSection.getString("name", "");

        // The view is closed so the player can type commands; the per-player maps survive the
        // close.
        player.closeInventory();

        // Send editing instructions
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("editing item: " + itemKey));
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("current material: " + material));
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("custom model data: " + customModelData));
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("name: " + name));

        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("type in chat to edit:"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui material <material> - change material"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui modeldata <value> - change custom model data"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui name <text> - change display name"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui addlore <text> - add lore line"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui clearlore - clear all lore"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui done - save and return to editor"));

        currentEditors.put(playerId, "item_editor");
        movingItemKeys.put(playerId, itemKey);
    }

    /**
     * Creates a placeholder entry in the config right away, so chat edits have a section to write
     * to. Its key is "new_item_" plus the current time in milliseconds, with material STONE and
     * the first free slot. handleDone refuses to finish while the key still has that prefix.
     */
    private void openNewItemCreator(Player player) {
        UUID playerId = player.getUniqueId();
        String section = editorSection.get(playerId);
        if (section == null) return;

        player.closeInventory();
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("creating a new gui item"));

        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("type in chat to create:"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui newitem <key> - set item key (required)"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui material <material> - set material (required)"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui modeldata <value> - set custom model data"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui name <text> - set display name"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui addlore <text> - add lore line"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui clearlore - clear all lore"));
        player.sendMessage(ChatColor.WHITE + SmallFontConverter.toSmallFont("/ah editgui done - save and return to editor"));

        // create_item lets the newitem subcommand rename the placeholder; in any other mode
        // newitem does nothing.
        currentEditors.put(playerId, "create_item");

        // Initialize a new item in config
        ConfigurationSection itemsSection = plugin.getGuiConfig().getConfigurationSection(section + ".items");
        // The items section is created on demand so a section with no items can still receive its
        // first entry.
        if (itemsSection == null) {
            itemsSection = plugin.getGuiConfig().createSection(section + ".items");
        }

        String tempKey = "new_item_" + System.currentTimeMillis();
        ConfigurationSection tempItem = itemsSection.createSection(tempKey);
        tempItem.set("material", "STONE");
        // The first slot that no item of the layout holds.
        Map<Integer, String> slotMap = editorSlotMap.getOrDefault(playerId, Map.of());
        // With items mapped at 0, 1 and 3 the loop stops at 2; with no map stored, the empty
        // Map.of() yields 0.
        int slot = 0;
        while (slotMap.containsKey(slot)) slot++;
        tempItem.set("slot", slot);

        // From here every chat subcommand edits the placeholder, until newitem moves it to a
        // chosen key.
        movingItemKeys.put(playerId, tempKey);
    }

    /**
     * Applies one /ah editgui subcommand, with args[1] as its name and args from index 2 as its
     * value, to the item keyed in movingItemKeys. Returns false when the player has no mode,
     * section or key, so the caller can treat the command as not handled; bad input sends a
     * message instead. In editor mode with an item selected, the subcommands also work and edit
     * the selected item.
     */
    public boolean handleEditCommand(Player player, String[] args) {
        UUID playerId = player.getUniqueId();
        String editorMode = currentEditors.get(playerId);

        if (editorMode == null) return false;
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("invalid command format"));
            return true;
        }

        String section = editorSection.get(playerId);
        String itemKey = movingItemKeys.get(playerId);

        if (section == null || itemKey == null) return false;

        // Subcommand names are matched case-insensitively; values are passed on as typed.
        String subCommand = args[1].toLowerCase();

        switch (subCommand) {
            case "material":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("please specify a material"));
                    return true;
                }
                return handleMaterialChange(player, section, itemKey, args[2]);

            case "modeldata":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("please specify a value"));
                    return true;
                }
                return handleModelDataChange(player, section, itemKey, args[2]);

            case "name":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("please specify a name"));
                    return true;
                }
                // Name and lore keep every word after the subcommand: args editgui, name, &aBuy,
                // Now give "&aBuy Now". The & codes stay raw in config and are translated when the
                // icon is drawn.
                return handleNameChange(player, section, itemKey, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));

            case "addlore":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("please specify lore text"));
                    return true;
                }
                return handleAddLore(player, section, itemKey, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));

            case "clearlore":
                return handleClearLore(player, section, itemKey);

            case "newitem":
                // newitem is accepted without effect or message outside create_item or without a
                // key.
                if (editorMode.equals("create_item") && args.length >= 3) {
                    return handleNewItemKey(player, section, itemKey, args[2]);
                }
                return true;

            case "done":
                return handleDone(player, section, itemKey, editorMode);

            default:
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("unknown edit command: " + subCommand));
                return true;
        }
    }

    /**
     * The name is checked against Material before storing, and the enum name is stored, so
     * "diamond" is saved as DIAMOND. A missing item section returns false without a message.
     */
    private boolean handleMaterialChange(Player player, String section, String itemKey, String materialName) {
        try {
            Material material = Material.valueOf(materialName.toUpperCase());
            ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
            if (itemSection == null) return false;

            itemSection.set("material", material.name());
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("material set to " + material.name()));
            return true;
        } catch (IllegalArgumentException e) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("invalid material: " + materialName));
            return false;
        }
    }

    private boolean handleModelDataChange(Player player, String section, String itemKey, String valueStr) {
        try {
            // Any int is stored, including 0 or negatives; createEditorItem applies model data
            // only when it is above 0.
            int value = Integer.parseInt(valueStr);
            ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
            if (itemSection == null) return false;

            itemSection.set("custom_model_data", value);
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("custom model data set to " + value));
            return true;
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("invalid number: " + valueStr));
            return false;
        }
    }

    private boolean handleNameChange(Player player, String section, String itemKey, String name) {
        ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
        if (itemSection != null) {
            itemSection.set("name", name);
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("name set to: " + name));
            return true;
        }
        return false;
    }

    private boolean handleAddLore(Player player, String section, String itemKey, String loreLine) {
        ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
        if (itemSection != null) {
            // getStringList yields an empty list when lore is missing, so the first addlore starts
            // a one-line list, which is then written back under lore.
            List<String> lore = itemSection.getStringList("lore");
            lore.add(loreLine);
            itemSection.set("lore", lore);
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("added lore line: " + loreLine));
            return true;
        }
        return false;
    }

    private boolean handleClearLore(Player player, String section, String itemKey) {
        ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
        if (itemSection != null) {
            // An empty list is stored rather than removing the key, so the entry keeps a lore key
            // with no lines.
            itemSection.set("lore", new ArrayList<String>());
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("cleared all lore"));
            return true;
        }
        return false;
    }

    /**
     * Renames the placeholder by copying its values to newKey and deleting oldKey, then points
     * movingItemKeys at newKey so later subcommands and done use it. E.g. renaming to buy_button
     * moves the stored material and slot under buy_button.
     */
    private boolean handleNewItemKey(Player player, String section, String oldKey, String newKey) {
        // Config paths use dots as separators, so a dotted key would create nested sections; keys
        // with spaces are refused as well.
        if (newKey.contains(".") || newKey.contains(" ")) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("invalid key: cannot contain spaces or dots"));
            return false;
        }

        ConfigurationSection itemsSection = plugin.getGuiConfig().getConfigurationSection(section + ".items");
        if (itemsSection != null) {
            // An existing key is never overwritten; the placeholder stays as it is.
            if (itemsSection.contains(newKey)) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("an item with this key already exists"));
                return false;
            }

            // Copy old data to new key
            ConfigurationSection oldSection = itemsSection.getConfigurationSection(oldKey);
            if (oldSection != null) {
                ConfigurationSection newSection = itemsSection.createSection(newKey);
                // getKeys(true) lists every nested path; only leaf values are copied, and setting
                // a dotted leaf path recreates its parent sections under newSection.
                for (String key : oldSection.getKeys(true)) {
                    if (!oldSection.isConfigurationSection(key)) {
                        newSection.set(key, oldSection.get(key));
                    }
                }
                // Remove old section
                itemsSection.set(oldKey, null);

                movingItemKeys.put(player.getUniqueId(), newKey);
                player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("item key set to: " + newKey));
                return true;
            }
        }
        // False when the items section or the old entry is gone; the tracked key is left
        // unchanged.
        return false;
    }

    /**
     * Ends chat editing and returns to the chest view of the same section. In create_item mode it
     * first blocks a key that still has the placeholder prefix, and notes when the material is
     * still STONE. Edits remain only in the getGuiConfig object until Save calls saveGUIConfig.
     */
    private boolean handleDone(Player player, String section, String itemKey, String editorMode) {
        if (editorMode.equals("create_item")) {
            // Validate new item
            if (itemKey.startsWith("new_item_")) {
                player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("you must set an item key with /ah editgui newitem <key>"));
                return false;
            }

            ConfigurationSection itemSection = plugin.getGuiConfig().getConfigurationSection(section + ".items." + itemKey);
            if (itemSection != null) {
                if ("STONE".equals(itemSection.getString("material"))) {
                    player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("using default material: STONE"));
                }
            }
        }

        // editorSection and editorSlotMap stay; openEditor replaces the map and sets the mode back
        // to "editor".
        UUID playerId = player.getUniqueId();
        currentEditors.remove(playerId);
        movingItems.remove(playerId);
        movingItemKeys.remove(playerId);

        // Return to editor
        openEditor(player, section);
        player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("changes saved!"));
        return true;
    }

    /**
     * Writes through saveGUIConfig, reloads with loadGUIConfig, then clears all five maps for the
     * player and opens the admin GUI. Any exception is reported to the player and printed; steps
     * after the throwing call do not run, so after a failed save the editor state and view remain.
     */
    private void saveChanges(Player player) {
        try {
            plugin.getGUIManager().saveGUIConfig();
            player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("gui configuration saved!"));

            // Reload GUI config
            plugin.getGUIManager().loadGUIConfig();

            // Clear editor state
            UUID playerId = player.getUniqueId();
            currentEditors.remove(playerId);
            editorSlotMap.remove(playerId);
            editorSection.remove(playerId);
            movingItems.remove(playerId);
            movingItemKeys.remove(playerId);

            player.closeInventory();

            // Return to admin GUI
            plugin.getGUIManager().getAdminGUI().openAdminGUI(player);
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("error saving configuration: " + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Every move, swap and chat edit was written into getGuiConfig, and loadGUIConfig here runs
     * without a save first; the player's state is then cleared in full, as in saveChanges.
     */
    private void cancelEditing(Player player) {
        // Reload config to discard any changes
        plugin.getGUIManager().loadGUIConfig();

        // Clear editor state
        UUID playerId = player.getUniqueId();
        currentEditors.remove(playerId);
        editorSlotMap.remove(playerId);
        editorSection.remove(playerId);
        movingItems.remove(playerId);
        movingItemKeys.remove(playerId);

        player.closeInventory();
        player.sendMessage(ChatColor.YELLOW + SmallFontConverter.toSmallFont("editing cancelled, changes discarded"));

        // Return to admin GUI
        plugin.getGUIManager().getAdminGUI().openAdminGUI(player);
    }

    /**
     * True in any of the three modes, including while the chest view is closed for chat editing.
     */
    public boolean isEditing(UUID playerId) {
        return currentEditors.containsKey(playerId);
    }

    /**
     * Null when the player is not editing; otherwise one of "editor", "item_editor" or
     * "create_item".
     */
    public String getEditorMode(UUID playerId) {
        return currentEditors.get(playerId);
    }
}
