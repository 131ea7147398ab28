// The stand-in server's player. Its chat, titles, action bar and sounds become console lines;
// opening a view while another is open closes the old one first, as on a real server.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    /**
     * 36 slots only, where a Bukkit player inventory also has armour and off-hand slots, 41 in
     * all.
     */
    private final StandInInventory inventory = new StandInInventory(this, 36, "Inventory");
    private final Map<String, Boolean> permissions = new HashMap<>();
    /** The player's world; an item dropped there lies at the player's feet. */
    private final World world = new World() {
        public String getName() {
            return "world";
        }

        public Item dropItemNaturally(Location location, ItemStack item) {
            server.print("[" + name + " drop] ", item.getType() + " x" + item.getAmount());
            return () -> null;
        }
    };
    private boolean op;
    private boolean online;
    private InventoryView openView;

    StandInPlayer(StandInServer server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public Player getPlayer() {
        return online ? this : null;
    }

    public String getCustomName() {
        return null;
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] ", message);
    }

    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        // An operator holds every node not set for them, even one whose default is false or not
        // op, which a Bukkit server denies to operators.
        return set != null ? set : op || server.isPermittedByDefault(node);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView != null ? openView : new View(new StandInInventory(this, 5, "Crafting"), inventory);
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new View(top, inventory);
        server.print(name + " opened \"", openView.getTitle() + "\"");
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server.callEvent(new InventoryCloseEvent(this, view));
        }
    }

    boolean hasOpenView() {
        return openView != null;
    }

    public Location getLocation() {
        // Always this one fixed spot, whatever the player has done.
        return new Location(world, 0, 64, 0);
    }

    public World getWorld() {
        return world;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound's name is printed.
        server.print("[" + name + " sound] ", sound.name());
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade timings are ignored.
        server.print("[" + name + " title] ", title + " / " + subtitle);
    }

    /** The action bar line, as servers that offer it have it. */
    public void sendActionBar(String message) {
        server.print("[" + name + " actionbar] ", message);
    }

    private record View(Inventory top, Inventory bottom) implements InventoryView {
        public Inventory getTopInventory() {
            return top;
        }

        public Inventory getBottomInventory() {
            return bottom;
        }

        public String getTitle() {
            return top instanceof StandInInventory inventory ? inventory.getTitle() : "";
        }
    }
}
