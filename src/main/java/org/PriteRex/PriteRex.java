/*
 * Runs the auction plugin's startup and shutdown, and sends player interactions to the auction
 * GUI. onEnable makes sure the data folder and config exist and merges default values into the
 * config. It prints the startup block, starts an update check whose result is printed 60 ticks
 * later, and connects to Vault's economy. Only when that connection succeeds does it build the
 * managers and register the ah command, its tab completer and this class as an event listener.
 * Other classes reach the managers through the getters here. Sign, named-container and
 * named-entity interactions open the auction house, and clicks in auction inventories go to the
 * GUI's click handler.
 */
package org.PriteRex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.PriteRex.economy.EconomyManager;
import org.PriteRex.gui.GUIManager;
import org.PriteRex.integration.CustomItemsSupport;
import org.PriteRex.notification.NotificationManager;
import org.PriteRex.recommendation.RecommendationEngine;
import org.PriteRex.recommendation.RecommendationGUI;
import org.PriteRex.storage.StorageManager;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

/**
 * Acts as both the plugin and its own event listener; it registers itself only at the end of a
 * successful onEnable.
 */
public class PriteRex extends JavaPlugin implements Listener {
    /**
     * Set only by setupEconomy; it stays null when Vault or an economy provider is missing.
     */
    private Economy economy;
    private AuctionManager auctionManager;
    private AuctionGUI auctionGUI;
    /**
     * Built in the constructor and handed out as the same live map by getListingCooldowns, so
     * every caller shares its entries; this class never reads or writes them itself.
     */
    private Map<String, Long> listingCooldowns;
    private Updater updater;
    /**
     * Passed to the Updater and printed both in the info block and in the latest-version message.
     */
    private static final String CURRENT_VERSION = "v1.0";
    /**
     * Given to the Updater and printed as the download location when a newer version is reported.
     */
    private static final String VERSION_CHECK_URL = "https://updates.example/resources/auctionhouse/";
    private PermissionManager permissionManager;
    private ItemBlacklistManager itemBlacklistManager;
    private AntiDupeSystem antiDupeSystem;
    private NotificationManager notificationManager;
    private CustomItemsSupport customItemsSupport;
    private GUIManager guiManager;
    /**
     * Remains null until setGuiConfig is called; nothing in this class assigns it.
     */
    private FileConfiguration guiConfig;
    private RecommendationEngine recommendationEngine;
    private RecommendationGUI recommendationGUI;
    private StorageManager storageManager;
    private EconomyManager economyManager;

    /**
     * The cooldown map is created here rather than in onEnable, so getListingCooldowns returns a
     * map even when onEnable stops early.
     */
    public PriteRex() {
        this.listingCooldowns = new HashMap<>();
    }

    /**
     * Order matters: the config must be loaded before anything reads it, and the economy must be
     * found before any manager is built.
     */
    @Override
    public void onEnable() {
        // Create plugin directory if it doesn't exist
        if (!getDataFolder().exists()) {
            // The result of mkdirs is ignored; saveResource below needs the folder to exist.
            getDataFolder().mkdirs();
        }

        // Save default config only if it doesn't exist yet
        try {
            // The bundled config.yml is copied only when none exists, so edits an admin has made
            // are never overwritten.
            if (!new File(getDataFolder(), "config.yml").exists()) {
                saveResource("config.yml", false);
                getLogger().info("Created default config.yml");
            }
            // Re-reading from disk loads a file that was just copied before the defaults are
            // merged in and saved back.
            reloadConfig();
            loadConfigDefaults();
        } catch (Exception e) {
            getLogger().severe("Error loading configuration: " + e.getMessage());
            e.printStackTrace();
        }

        // This prefix is hard-coded rather than read from the config and is used only for the
        // missing-economy error below.
        String prefix = ChatColor.translateAlternateColorCodes('&', "&7[&6PriteRex&7] ");
        // Every console line is passed through translateAlternateColorCodes, so '&' codes are
        // turned into colour codes before printing.
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551                                                          \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551              \u25ba  AZ AUCTION HOUSE  \u25ba                    \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551                                                          \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551    \u2588\u2588\u2557    \u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2557  \u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2588\u2588\u2557  \u2588\u2588\u2588\u2557   \u2588\u2588\u2557     \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551    \u2588\u2588\u2551    \u2588\u2588\u2551 \u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d \u2588\u2588\u2551  \u2588\u2588\u2551 \u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2557  \u2588\u2588\u2551     \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551    \u2588\u2588\u2551 \u2588\u2557 \u2588\u2588\u2551    \u2588\u2588\u2551    \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551 \u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d \u2588\u2588\u2554\u2588\u2588\u2557 \u2588\u2588\u2551     \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551    \u2588\u2588\u2551\u2588\u2588\u2588\u2557\u2588\u2588\u2551    \u2588\u2588\u2551    \u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551 \u2588\u2588\u2554\u2550\u2550\u2550\u255d  \u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2588\u2588\u2551     \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551    \u255a\u2588\u2588\u2588\u2554\u2588\u2588\u2588\u2554\u255d    \u2588\u2588\u2551    \u2588\u2588\u2551  \u2588\u2588\u2551 \u2588\u2588\u2551      \u2588\u2588\u2551 \u255a\u2588\u2588\u2588\u2588\u2551     \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551     \u255a\u2550\u2550\u255d\u255a\u2550\u2550\u255d     \u255a\u2550\u255d    \u255a\u2550\u255d  \u255a\u2550\u255d \u255a\u2550\u255d      \u255a\u2550\u255d  \u255a\u2550\u2550\u2550\u255d     \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551                                                          \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551                      \u25ba LOADING \u25ba                       \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u2551                                                          \u2551"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&6    \u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"));
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1[]=====[&bEnabling PriteRex&1]=====[]"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1| &eInformation:"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fName: &6PriteRex"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fDeveloper: &aExampleDev"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fVersion: &2" + CURRENT_VERSION));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fCopyright: &3\u00a9 2025 ExampleDev. All rights reserved."));

        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1| &eSupport:"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fDiscord ID: &6exampledev"));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fDiscord Link: &9&nhttps://chat.example/invite"));

        // Initialize updater and check for updates
        updater = new Updater(this, CURRENT_VERSION, VERSION_CHECK_URL);
        // Only starts the check; the result is read later by the scheduled task.
        updater.checkForUpdates();
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1| &eUpdate:"));
        
        // Report the update check result after a short delay
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (updater.isUpdateAvailable()) {
                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &cA new version is available: &e" + updater.getLatestVersion()));
                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &fDownload it at: &9&n" + VERSION_CHECK_URL));
            } else {
                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &aYou are running the latest version: &e" + CURRENT_VERSION));
            }
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1|   &f&lThank You For Using It!"));
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&1[]================================[]"));
        }, 60L); // 3 seconds delay
        
        // On failure the method returns before any manager is built, so every manager field stays
        // null; onDisable null-checks for this reason.
        if (!setupEconomy()) {
            getLogger().severe(ChatColor.translateAlternateColorCodes('&', prefix + "&cVault and an economy plugin are required!"));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize managers
        this.permissionManager = new PermissionManager(this);
        this.itemBlacklistManager = new ItemBlacklistManager(this);
        this.antiDupeSystem = new AntiDupeSystem(this);
        this.notificationManager = new NotificationManager(this);
        this.customItemsSupport = new CustomItemsSupport(this);
        this.storageManager = new StorageManager(this);
        this.economyManager = new EconomyManager(this);
        this.auctionManager = new AuctionManager(this);
        this.auctionGUI = new AuctionGUI(this, auctionManager);
        this.guiManager = new GUIManager(this);
        this.recommendationEngine = new RecommendationEngine(this);
        this.recommendationGUI = new RecommendationGUI(this, recommendationEngine);
        
        // The ah command has to be declared in the plugin description, since getCommand returns
        // null for an undeclared command.
        getCommand("ah").setExecutor(new AuctionCommand(this, auctionManager, auctionGUI));
        getCommand("ah").setTabCompleter(new AuctionTabCompleter(this));
        // Listeners are registered last, so no handler runs before auctionGUI and the other
        // managers exist.
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // Unlike onEnable's message, this prefix comes from the config, with the same hard-coded
        // fallback.
        String prefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix", "&7[&6PriteRex&7] "));
        // Both checks cover the case where onEnable returned early and never created these
        // managers.
        if (notificationManager != null) {
            notificationManager.shutdown();
        }
        if (storageManager != null) {
            storageManager.closeAll();
        }
        getLogger().info(ChatColor.translateAlternateColorCodes('&', prefix + "&cDisabled!"));
    }

    /**
     * Returns false if Vault is not installed, if no Economy service is registered, or if the
     * registration has no provider.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        economy = rsp.getProvider();
        return economy != null;
    }

    public Economy getEconomy() {
        return economy;
    }

    public AuctionManager getAuctionManager() {
        return auctionManager;
    }

    public AuctionGUI getAuctionGUI() {
        return auctionGUI;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers are seen by everyone.
     */
    public Map<String, Long> getListingCooldowns() {
        return listingCooldowns;
    }
    
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }
    
    public ItemBlacklistManager getItemBlacklistManager() {
        return itemBlacklistManager;
    }
    
    public AntiDupeSystem getAntiDupeSystem() {
        return antiDupeSystem;
    }
    
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
    
    public CustomItemsSupport getCustomItemsSupport() {
        return customItemsSupport;
    }
    
    public GUIManager getGUIManager() {
        return guiManager;
    }
    
    public FileConfiguration getGuiConfig() {
        return guiConfig;
    }
    
    public void setGuiConfig(FileConfiguration guiConfig) {
        this.guiConfig = guiConfig;
    }
    
    public StorageManager getStorageManager() {
        return storageManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public RecommendationEngine getRecommendationEngine() {
        return recommendationEngine;
    }
    
    public RecommendationGUI getRecommendationGUI() {
        return recommendationGUI;
    }

    /**
     * The prefix is read and translated on every call, so changes after a config reload show up at
     * once.
     */
    public String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix", "&7[&6PriteRex&7] "));
    }

    /**
     * Opens the file in append mode for each call, so every line is flushed and closed right away.
     * The path is relative to the server's working directory rather than built from getDataFolder.
     * If the write fails, the error is logged and the message still goes to the console with its
     * colours stripped.
     */
    public void logTransaction(String message) {
        try (FileWriter writer = new FileWriter("plugins/PriteRex/transactions.log", true)) {
            writer.write("[" + new Date() + "] " + message + "\n");
        } catch (IOException e) {
            getLogger().severe("Failed to log transaction: " + e.getMessage());
        }
        getLogger().info(ChatColor.stripColor(message));
    }

    /**
     * addDefault only registers fallback values; copyDefaults(true) then copies each missing key
     * into the live config and saveConfig writes it back. Keys already present keep their values,
     * and only absent keys are added.
     */
    public void loadConfigDefaults() {
        // Basic settings
        getConfig().addDefault("prefix", "&7[&6PriteRex&7] ");
        getConfig().addDefault("flatFee", 0.0);
        getConfig().addDefault("percentFee", 0.0);
        getConfig().addDefault("maxFee", 1000.0);
        getConfig().addDefault("minPrice", 1.0);
        getConfig().addDefault("maxPrice", 1000000.0);
        getConfig().addDefault("taxPercent", 5.0);
        getConfig().addDefault("taxCap", 100.0);
        getConfig().addDefault("cooldown", 300);
        getConfig().addDefault("backCommand", "");
        getConfig().addDefault("sortBy", "chrono");
        getConfig().addDefault("itemNameRegex", ".*");
        getConfig().addDefault("restrictCustomModelData", false);
        
        // World settings
        getConfig().addDefault("worlds.default.allowed", new ArrayList<String>());
        
        // Blacklisted items
        List<String> defaultBlacklistedItems = Arrays.asList(
            "STONE", "DIAMOND_SWORD", "LEATHER_BOOTS", "WOODEN_PICKAXE", 
            "ENDER_PEARL", "DIAMOND_CHESTPLATE", "OBSIDIAN"
        );
        // The default list applies only when the key is absent; an existing list, even an empty
        // one, is kept as it is.
        getConfig().addDefault("blacklistedMaterials", defaultBlacklistedItems);
        
        // Blacklisted players
        getConfig().addDefault("blacklistedPlayers", new ArrayList<String>());
        
        // Recommendation engine settings
        getConfig().addDefault("recommendation.enabled", true);
        getConfig().addDefault("recommendation.title", "&6&lRecommended For You");
        getConfig().addDefault("recommendation.rows", 4);
        getConfig().addDefault("recommendation.cacheDurationMinutes", 5);
        getConfig().addDefault("recommendation.maxItems", 36);
        
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored and are not cancelled.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        // Every click in a view whose top inventory is an auction inventory is cancelled,
        // including clicks in the player's own inventory below it. Items can therefore move only
        // through what handleInventoryClick does. It gets the raw slot, which only the top
        // inventory's slots match, so a click below acts on nothing.
        if (event.getInventory().getHolder() instanceof AuctionInventoryHolder) {
            auctionGUI.handleInventoryClick(player, event.getInventory(), event.getRawSlot(), event.getCurrentItem(), event.getCursor());
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; all other actions leave the event untouched.
        Player player = event.getPlayer();
        
        // Check for auction blocks interaction
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block block = event.getClickedBlock();
            
            if (block != null) {
                BlockState state = block.getState();
                
                // Check for signs
                if (state instanceof Sign) {
                    Sign sign = (Sign) state;
                    // Sign.getLines returns the sign's raw lines, and the first line is compared
                    // as-is without stripping colour.
                    String[] lines = sign.getLines();
                    
                    // The match ignores case: "[auction]" opens the GUI, while a first line that
                    // still holds a colour code does not match.
                    if (lines.length > 0 && lines[0].equalsIgnoreCase("[Auction]")) {
                        // Every entry point opens page 0 with the sortBy value from the config,
                        // falling back to "chrono".
                        auctionGUI.openAuctionHouse(player, 0, getConfig().getString("sortBy", "chrono"));
                        event.setCancelled(true);
                    }
                }
                
                // Check for chests or other nameable blocks with custom names
                else if (isAuctionBlock(block.getType()) && state instanceof Nameable) {
                    Nameable container = (Nameable) state;
                    String customName = container.getCustomName();
                    
                    // Colour is stripped before comparing, so a chest named in gold as "Auction
                    // House" or written as "auction house" matches.
                    if (customName != null && ChatColor.stripColor(customName).equalsIgnoreCase("Auction House")) {
                        auctionGUI.openAuctionHouse(player, 0, getConfig().getString("sortBy", "chrono"));
                        event.setCancelled(true);
                    }
                }
            }
        }
    }
    
    /**
     * Only logs that notifications are pending; nothing here delivers them.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Check for pending notifications
        if (notificationManager != null && notificationManager.hasPendingNotifications(player.getUniqueId())) {
            getLogger().info("Player " + player.getName() + " has pending notifications");
        }
    }
    
    /**
     * Only direct player hits count: for an arrow the damager is the projectile, not the player
     * who shot it.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Check if an entity is the auction house entity
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            Entity entity = event.getEntity();
            
            // A hit on an entity whose colour-stripped name is "Auction House" opens the GUI, and
            // cancelling stops the entity from taking damage.
            if (entity.getCustomName() != null && 
                ChatColor.stripColor(entity.getCustomName()).equalsIgnoreCase("Auction House")) {
                auctionGUI.openAuctionHouse(player, 0, getConfig().getString("sortBy", "chrono"));
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * Checks against a fixed set of eight Material constants. Only the undyed SHULKER_BOX constant
     * is in the set; dyed shulker boxes are separate Material values.
     */
    private boolean isAuctionBlock(Material material) {
        // List of block types that can be used as auction blocks
        return material == Material.CHEST || 
               material == Material.SHULKER_BOX || 
               material == Material.DISPENSER || 
               material == Material.DROPPER || 
               material == Material.HOPPER || 
               material == Material.FURNACE || 
               material == Material.ENCHANTING_TABLE || 
               material == Material.BREWING_STAND;
    }

    /**
     * Builds the suggestions for the ah command from how many arguments have been typed and the
     * player's permissions.
     */
    private class AuctionTabCompleter implements TabCompleter {
        private final PriteRex plugin;
        public AuctionTabCompleter(PriteRex plugin) { this.plugin = plugin; }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Senders that are not players, such as the console, get no suggestions.
            if (!(sender instanceof Player)) return new ArrayList<>();
            Player player = (Player) sender;
            List<String> completions = new ArrayList<>();

            // The first argument is matched by prefix, ignoring case. For example, "re" typed by a
            // player with priterex.use gives return, recommend, recommendations and rec, and
            // priterex.admin adds reload.
            if (args.length == 1) {
                List<String> subcommands = new ArrayList<>();
                if (player.hasPermission("priterex.use")) {
                    subcommands.addAll(Arrays.asList("help", "sell", "cancel", "return", "clear", "search", "history", "recommend", "recommendations", "rec"));
                }
                if (player.hasPermission("priterex.admin")) {
                    subcommands.addAll(Arrays.asList("list", "blacklist", "reload", "admin"));
                }
                StringUtil.copyPartialMatches(args[0], subcommands, completions);
            } else if (args.length == 2) {
                // Suggests the ids of auctions whose seller id equals the player's UUID as a
                // string. These are not filtered by what has been typed.
                if (args[0].equalsIgnoreCase("cancel") && player.hasPermission("priterex.use")) {
                    List<Auction> playerAuctions = plugin.getAuctionManager().getAuctions().values().stream()
                            .filter(a -> a.getSellerId() != null && a.getSellerId().equals(player.getUniqueId().toString()))
                            .toList();
                    // Each suggestion is the auction id that /ah cancel takes.
                    completions = playerAuctions.stream()
                            .map(Auction::getId)
                            .toList();
                } else if (args[0].equalsIgnoreCase("sell")) {
                    // Placeholders such as this one are shown whatever has been typed; the sell
                    // branches check no permission.
                    completions.add("<price>");
                } else if (args[0].equalsIgnoreCase("search") && player.hasPermission("priterex.use")) {
                    completions.add("<term>");
                } else if (args[0].equalsIgnoreCase("list") && player.hasPermission("priterex.admin")) {
                    completions.add("<price>");
                } else if (args[0].equalsIgnoreCase("blacklist") && player.hasPermission("priterex.admin")) {
                    completions.addAll(Arrays.asList("add", "remove"));
                }
            } else if (args.length == 3) {
                if (args[0].equalsIgnoreCase("sell")) {
                    completions.add("<duration>");
                } else if (args[0].equalsIgnoreCase("list") && player.hasPermission("priterex.admin")) {
                    completions.add("<count>");
                } else if (args[0].equalsIgnoreCase("blacklist") && player.hasPermission("priterex.admin")) {
                    // Suggests every online player's name, with no filtering by the typed text.
                    completions = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
                }
            } else if (args.length == 4 && args[0].equalsIgnoreCase("list") && player.hasPermission("priterex.admin")) {
                completions.add("unlimited");
            }
            // Any argument count or subcommand not handled above returns an empty list.
            return completions;
        }
    }
}
