// The stand-in server's inventory: a chest-like view made by createInventory, or a player's own
// 36 slots with slot 0 as the main hand. getItem hands out the stored stack, as the real server's
// mirror stacks do, and setItem stores a copy.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int index) {
        return contents[index];
    }

    public void setItem(int index, ItemStack item) {
        contents[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null element fails here with a NullPointerException, where Bukkit's own
            // inventories reject it with an IllegalArgumentException.
            ItemStack item = items[i].clone();
            for (ItemStack slot : contents) {
                if (item.getAmount() > 0 && slot != null && slot.isSimilar(item) && slot.getAmount() < slot.getMaxStackSize()) {
                    int moved = Math.min(item.getAmount(), slot.getMaxStackSize() - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            while (item.getAmount() > 0 && firstEmpty() >= 0) {
                ItemStack part = item.clone();
                part.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                contents[firstEmpty()] = part;
                item.setAmount(item.getAmount() - part.getAmount());
            }
            if (item.getAmount() > 0) {
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) return i;
        }
        return -1;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * The main hand is fixed at slot 0 here; on a Bukkit server it is the hotbar slot the player
     * has selected.
     */
    public ItemStack getItemInMainHand() {
        return contents[0] == null ? new ItemStack(Material.AIR) : contents[0];
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
