// The stand-in server: it does the host's part for a Bukkit plugin and no more. It reads plugin.yml
// from the classpath, loads the stand-ins of the plugins PriteRex hooks, enables the plugin with
// plugins/<name> as its data folder, and then runs console lines (see shared/JOBS.md), one tick of
// the scheduler after each line. Output goes to standard output, one event a line, colours stripped.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import dev.lone.itemsadder.api.CustomStack;
import io.th0rgal.oraxen.items.OraxenItems;
import me.realized.tokenmanager.api.TokenManager;
import net.Indyuce.mmoitems.api.Type;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, ItemFactory {
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private final StandInEconomy economy = new StandInEconomy();
    private final PlayerPoints playerPoints = new PlayerPoints();
    private final TokenManager tokenManager = new TokenManager();
    private long currentTick;
    private long taskCount;
    private boolean stopped;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            print("[console] ", message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        // As a real server does, so threads that a plugin left running end too.
        System.exit(0);
    }

    /** Starts a server, with the plugin that plugin.yml on the classpath names enabled. */
    public static StandInServer start(PrintStream out) throws Exception {
        StandInServer server = new StandInServer(out);
        Bukkit.setServer(server);
        for (String name : List.of("Vault", "ItemsAdder", "Oraxen", "MMOItems")) {
            server.loadPlugin(new JavaPlugin() { }, name);
        }
        server.loadPlugin(server.playerPoints, "PlayerPoints");
        server.loadPlugin(server.tokenManager, "TokenManager");
        server.services.put(net.milkbowl.vault.economy.Economy.class,
                new RegisteredServiceProvider<>(net.milkbowl.vault.economy.Economy.class, server.economy, server.getPlugin("Vault")));
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<?, ?> declared = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        // Only the command names become commands; aliases listed in plugin.yml are not registered,
        // though a Bukkit server registers them too.
        for (Object command : declared.keySet()) {
            server.commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString(), plugin));
        }
        Map<?, ?> permissions = (Map<?, ?>) description.getOrDefault("permissions", Map.of());
        // Only "true" and "not op" later count as granting a node to non-operators; "notop" and
        // "!op", which Bukkit also reads as not op, do not.
        permissions.forEach((node, settings) -> server.permissionDefaults.put(node.toString(),
                String.valueOf(((Map<?, ?>) settings).get("default"))));
        server.loadPlugin(plugin, name);
        return server;
    }

    private void loadPlugin(JavaPlugin plugin, String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[log " + record.getLevel() + "] ", new SimpleFormatter().formatMessage(record) + thrown);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin.init(this, name, new File("plugins", name), logger);
        plugins.put(name, plugin);
        plugin.setEnabled(true);
    }

    /** Runs one console line, then one tick; returns what it printed. */
    public List<String> run(String line) {
        int from = lines.size();
        try {
            runLine(line.stripLeading());
        } catch (RuntimeException e) {
            print("[error] ", e.toString());
        }
        tick();
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    private void runLine(String line) throws RuntimeException {
        if (line.isBlank() || line.startsWith("#")) return;
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String who = line.substring(0, colon);
            String command = line.substring(colon + 2).trim();
            if (who.equals("console")) {
                dispatchCommand(console, command);
            } else {
                // The line goes straight to the command, with no PlayerCommandPreprocessEvent,
                // which a Bukkit server fires first for a command typed in chat.
                onlinePlayer(who).performCommand(command.startsWith("/") ? command.substring(1) : command);
            }
            return;
        }
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1) : "";
        switch (words[0]) {
            case "join" -> {
                StandInPlayer player = players.computeIfAbsent(playerId(words[1]), id -> new StandInPlayer(this, words[1], id));
                player.setOp(words.length > 2 && words[2].equals("op"));
                player.setOnline(true);
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                // No PlayerQuitEvent is fired, unlike a real quit; listeners see only the close of
                // an open view.
                StandInPlayer player = onlinePlayer(words[1]);
                player.closeInventory();
                player.setOnline(false);
            }
            case "perm" -> onlinePlayer(words[1]).setPermission(words[2].replaceFirst("^-", ""), !words[2].startsWith("-"));
            case "money" -> economy.setBalance(playerId(words[1]), Double.parseDouble(words[2]));
            case "points" -> playerPoints.getAPI().set(playerId(words[1]), Integer.parseInt(words[2]));
            case "tokens" -> tokenManager.setTokens(playerId(words[1]), Long.parseLong(words[2]));
            case "custom" -> {
                ItemStack item = item(words[3], 1, rest.replaceFirst("^\\S+ \\S+ ?", ""));
                String[] typeAndId = words[2].split(":", 2);
                switch (words[1]) {
                    case "ia" -> CustomStack.register(words[2], item);
                    case "ox" -> OraxenItems.register(words[2], item);
                    case "mmo" -> Type.register(typeAndId[0], typeAndId[1], item);
                    default -> print("[error] ", "unknown custom item plugin: " + words[1]);
                }
            }
            case "hold" -> {
                boolean counted = words.length > 3 && words[3].matches("\\d+");
                String name = rest.replaceFirst(counted ? "^\\S+ \\S+ ?" : "^\\S+ ?", "");
                onlinePlayer(words[1]).getInventory().setItemInMainHand(item(words[2], counted ? Integer.parseInt(words[3]) : 1, name));
            }
            case "fill" -> {
                StandInInventory inventory = (StandInInventory) onlinePlayer(words[1]).getInventory();
                while (inventory.firstEmpty() >= 0) {
                    inventory.setItem(inventory.firstEmpty(), item(words[2], 64, ""));
                }
            }
            case "tab" -> {
                StandInPlayer player = onlinePlayer(words[1]);
                print("[" + player.getName() + " tab] ", String.join(", ", tabComplete(player, rest.replaceFirst("^/", ""))));
            }
            case "click" -> click(onlinePlayer(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
            case "close" -> onlinePlayer(words[1]).closeInventory();
            case "sign", "chest" -> {
                boolean sign = words[0].equals("sign");
                BlockState state = sign ? (Sign) () -> new String[] {rest, "", "", ""} : (Container) () -> rest;
                Block block = new Block() {
                    public Material getType() {
                        return sign ? Material.OAK_SIGN : Material.CHEST;
                    }

                    public BlockState getState() {
                        return state;
                    }
                };
                callEvent(new PlayerInteractEvent(onlinePlayer(words[1]), Action.RIGHT_CLICK_BLOCK, block));
            }
            case "hit" -> callEvent(new EntityDamageByEntityEvent(onlinePlayer(words[1]), () -> rest));
            case "wait" -> {
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    sleep(50);
                    tick();
                }
            }
            case "show" -> show(onlinePlayer(words[1]));
            case "inv" -> {
                StandInPlayer player = onlinePlayer(words[1]);
                printSlots(player.getName() + " inv", player.getInventory());
                print("[" + player.getName() + " inv] ", "balance " + economy.format(economy.getBalance(player)));
            }
            case "stop" -> stop();
            default -> print("[error] ", "unknown console line: " + line);
        }
    }

    private static ItemStack item(String material, int amount, String displayName) {
        ItemStack item = new ItemStack(Material.valueOf(material.toUpperCase()), amount);
        if (!displayName.isEmpty()) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Left and right clicks both move the whole stack from the top inventory straight into the
     * player's inventory, as a shift-click would, where a real click puts the stack, or half of it
     * on a right click, on the cursor; a cancelled event moves nothing, and neither does a click
     * in the bottom inventory.
     */
    private void click(StandInPlayer player, int rawSlot, boolean right) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(player, view, rawSlot, right);
        ItemStack item = event.getCurrentItem();
        Inventory clicked = event.getClickedInventory();
        callEvent(event);
        if (!event.isCancelled() && item != null && clicked == view.getTopInventory() && clicked.getItem(event.getSlot()) == item) {
            clicked.setItem(event.getSlot(), null);
            player.getInventory().addItem(item);
            print(player.getName() + " took ", item.getType() + " x" + item.getAmount());
        }
    }

    private void show(StandInPlayer player) {
        if (!player.hasOpenView()) {
            print("[" + player.getName() + " view] ", "none");
            return;
        }
        InventoryView view = player.getOpenInventory();
        print("[" + player.getName() + " view] ", view.getTitle());
        printSlots(player.getName() + " view", view.getTopInventory());
    }

    private void printSlots(String label, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            StringBuilder text = new StringBuilder(slot + " " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            text.append(" \"").append(meta.hasDisplayName() ? meta.getDisplayName() : "").append('"');
            if (meta.hasLore()) {
                meta.getLore().forEach(lore -> text.append(" | ").append(lore));
            }
            print("[" + label + "] ", text.toString());
        }
    }

    private List<String> tabComplete(StandInPlayer player, String text) {
        String[] words = text.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Only the command's own tab completer is asked; Bukkit also tries an executor that is a
        // TabCompleter, and with no completions falls back to the names of online players, where
        // this gives an empty list.
        if (command == null || command.getTabCompleter() == null) return List.of();
        List<String> result = command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return result == null ? List.of() : result;
    }

    /** Stops the plugins, main plugin first; the end of input does the same. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> enabled = new ArrayList<>(plugins.values());
        for (int i = enabled.size() - 1; i >= 0; i--) {
            disablePlugin(enabled.get(i));
        }
    }

    void print(String prefix, String message) {
        for (String line : ChatColor.stripColor(String.valueOf(message)).split("\n", -1)) {
            lines.add(prefix + line);
            if (out != null) {
                out.println(prefix + line);
            }
        }
    }

    public List<String> getLines() {
        return lines;
    }

    public StandInEconomy getEconomy() {
        return economy;
    }

    private static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = players.get(playerId(name));
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Whether a player who is not an operator holds the node by plugin.yml's default. */
    boolean isPermittedByDefault(String node) {
        String def = permissionDefaults.getOrDefault(node, "op");
        return def.equals("true") || def.equals("not op");
    }

    boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // No plugin.yml permission of the command is tested first, unlike a Bukkit server.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                // The usage line is always "/" and the name; a usage text in plugin.yml, which
                // Bukkit prints with <command> filled in, is not read.
                sender.sendMessage("/" + command.getName());
            }
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            print("[log SEVERE] ", "Exception executing command '" + words[0] + "': " + e);
            e.printStackTrace();
        }
        return true;
    }

    void callEvent(Event event) {
        // Handlers run in registration order; EventPriority and ignoreCancelled on @EventHandler
        // are not read, where Bukkit sorts by priority and skips cancelled events for handlers
        // that ask to.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                print("[log SEVERE] ", "Could not pass event " + event.getClass().getSimpleName() + " to " + ((Plugin) handler[2]).getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }

    private void tick() {
        currentTick++;
        while (!tasks.isEmpty() && tasks.peek().due <= currentTick) {
            Task task = tasks.poll();
            if (task.cancelled) continue;
            if (task.period > 0) {
                task.due = currentTick + task.period;
                tasks.add(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                print("[log WARNING] ", "Task of " + task.plugin.getName() + " generated an exception: " + e);
                e.printStackTrace();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period, taskCount++);
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask, Comparable<Task> {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final long order;
        private long due;
        private boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long due, long period, long order) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.order = order;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }

    // Server

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.get(id);
        if (player != null) return player;
        return new OfflinePlayer() {
            public UUID getUniqueId() {
                return id;
            }

            public String getName() {
                return null;
            }

            public boolean isOnline() {
                return false;
            }

            public Player getPlayer() {
                return null;
            }
        };
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    /**
     * Any size is accepted; Bukkit refuses sizes that are not a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    public ItemFactory getItemFactory() {
        return this;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public int broadcastMessage(String message) {
        // One line is printed, and no player's sendMessage is called.
        print("[broadcast] ", message);
        return getOnlinePlayers().size();
    }

    // PluginManager

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers handler methods declared non-public
        // in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Object[] {listener, method, plugin});
            }
        }
    }

    /**
     * Registered services stay in place; Bukkit's disablePlugin unregisters them as well.
     */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin) {
            javaPlugin.setEnabled(false);
        }
        handlers.removeIf(handler -> handler[2] == plugin);
        tasks.removeIf(task -> task.plugin == plugin);
    }

    // ServicesManager

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // BukkitScheduler: asynchronous tasks run on the same thread, in the same ticks.

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    // ItemFactory

    public ItemMeta getItemMeta(Material material) {
        // Every other material gets the same plain meta, where Bukkit gives material-specific
        // kinds such as skull or leather armour meta.
        return material == Material.AIR ? null : new StandInItemMeta();
    }
}
