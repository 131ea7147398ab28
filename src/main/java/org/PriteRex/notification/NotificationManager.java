/*
 * Delivers auction events to players as chat lines, action bars, titles and sounds, each channel
 * switched by config that loadConfig reads once at construction. Immediate sends go through
 * sendNotification, which first checks the player's per-type preference. Expired and sold events
 * for offline sellers can be kept as one pending notification per player. A repeating main-thread
 * task, started in the constructor, delivers that notification when the player is next online and
 * later discards it. shutdown cancels that task.
 */
package org.PriteRex.notification;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.PriteRex.Auction;
import org.PriteRex.SmallFontConverter;
import org.PriteRex.Transaction;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class NotificationManager {
    private final JavaPlugin plugin;
    /**
     * Per-player switches by notification type. A type with no entry counts as enabled; only an
     * explicit false suppresses it in sendNotification.
     */
    private final Map<UUID, Map<NotificationType, Boolean>> playerPreferences;
    /**
     * Holds at most one entry per player, so a later put for the same player replaces one not yet
     * delivered.
     */
    private final Map<UUID, PendingNotification> pendingNotifications;
    /**
     * Keyed by the config key. playNotificationSound looks up type.name(), so only keys that spell
     * a NotificationType constant exactly ever play.
     */
    private final Map<String, SoundSettings> notificationSounds;
    private BukkitTask notificationTask;
    private boolean useActionBar;
    private boolean useChatMessages;
    private boolean useTitle;
    private boolean useSound;
    /**
     * Decides whether messages for offline sellers are stored for later or dropped.
     */
    private boolean storePendingNotifications;

    public NotificationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The delivery task reads these maps on the main thread, between other callers' updates.
        this.playerPreferences = new ConcurrentHashMap<>();
        this.pendingNotifications = new ConcurrentHashMap<>();
        // Written only in loadConfig, which runs before the delivery task starts.
        this.notificationSounds = new HashMap<>();

        // Load config settings
        loadConfig();

        // Start the notification delivery task
        startNotificationTask();
    }

    private void loadConfig() {
        ConfigurationSection notifConfig = plugin.getConfig().getConfigurationSection("notifications");
        // With no notifications section, every channel is on and four default sounds are set. When
        // the section exists these defaults are not added, so only types listed under sounds play
        // a sound.
        if (notifConfig == null) {
            // Default settings if config not found
            useActionBar = true;
            useChatMessages = true;
            useTitle = true;
            useSound = true;
            storePendingNotifications = true;

            // Default sounds
            notificationSounds.put(NotificationType.AUCTION_CREATED.name(),
                    new SoundSettings(Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f));
            notificationSounds.put(NotificationType.AUCTION_EXPIRED.name(),
                    new SoundSettings(Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f));
            notificationSounds.put(NotificationType.AUCTION_SOLD.name(),
                    new SoundSettings(Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f));
            notificationSounds.put(NotificationType.AUCTION_PURCHASED.name(),
                    new SoundSettings(Sound.ENTITY_VILLAGER_YES, 1.0f, 1.0f));
            return;
        }

        // Load general settings
        useActionBar = notifConfig.getBoolean("useActionBar", true);
        useChatMessages = notifConfig.getBoolean("useChatMessages", true);
        useTitle = notifConfig.getBoolean("useTitle", true);
        useSound = notifConfig.getBoolean("useSound", true);
        storePendingNotifications = notifConfig.getBoolean("storePendingNotifications", true);

        // Load sound settings
        ConfigurationSection soundsSection = notifConfig.getConfigurationSection("sounds");
        if (soundsSection != null) {
            // getKeys(false) gives only the direct children, one per notification type; volume and
            // pitch default to 1.0 when absent.
            for (String key : soundsSection.getKeys(false)) {
                try {
                    // Get sound settings
                    String soundName = soundsSection.getString(key + ".sound");
                    float volume = (float) soundsSection.getDouble(key + ".volume", 1.0);
                    float pitch = (float) soundsSection.getDouble(key + ".pitch", 1.0);

                    // Convert old sound names to new format if needed
                    Sound sound;
                    try {
                        sound = Sound.valueOf(soundName);
                    } catch (IllegalArgumentException e) {
                        // Try to handle old sound names from previous versions
                        sound = convertLegacySound(soundName);
                        if (sound == null) {
                            plugin.getLogger().warning("Invalid sound name in notifications config: " + soundName);
                            // An unknown name skips just this entry and leaves the other sounds
                            // loaded.
                            continue;
                        }
                    }

                    notificationSounds.put(key, new SoundSettings(sound, volume, pitch));
                } catch (Exception e) {
                    // Any other failure in one entry is reported, and the loop goes on with the
                    // next key.
                    plugin.getLogger().warning("Error loading sound for notification type " + key + ": " + e.getMessage());
                }
            }
        }
    }

    private void startNotificationTask() {
        // Cancel existing task if running
        if (notificationTask != null) {
            // Cancelling first keeps a second call from leaving two timers running.
            notificationTask.cancel();
        }

        // Create a new task to deliver pending notifications, on the main thread, where the server
        // API that sends them may be used
        notificationTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::deliverPendingNotifications,
                100L, // 5 seconds delay
                600L  // 30 seconds interval
        );
    }

    /**
     * Runs on the server thread every 600 ticks. Only players online at that moment are checked,
     * so a notification for someone offline waits for a later run.
     */
    private void deliverPendingNotifications() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            PendingNotification pending = pendingNotifications.get(playerId);

            // Pending delivery uses chat, title and sound but never the action bar. Prefix and
            // message are colour-translated together here, since the stored text still holds '&'
            // codes.
            if (pending != null && !pending.isDelivered()) {
                String message = pending.getMessage();
                NotificationType type = pending.getType();

                if (useChatMessages) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            plugin.getConfig().getString("prefix", "&7[&6PriteRex&7] ") + message));
                }

                if (useTitle && type.isMajorNotification()) {
                    sendTitle(player, type, ChatColor.translateAlternateColorCodes('&', message));
                }

                if (useSound) {
                    playNotificationSound(player, type);
                }

                // Marking the entry delivered rather than removing it keeps it until it is old
                // enough; meanwhile hasPendingNotifications reports false.
                pending.setDelivered(true);
            }

            // Remove old delivered notifications
            if (pending != null && pending.isDelivered() &&
                    System.currentTimeMillis() - pending.getTimestamp() > 300000) { // 5 minutes
                // Age counts from the stored timestamp, not from delivery. An entry stored at t=0
                // and delivered at t=30s is removed on the first run after t=300s in which that
                // player is online.
                pendingNotifications.remove(playerId);
            }
        }
    }

    /**
     * Sends a notification when an auction is successfully created
     * @param player The player who created the auction
     * @param auction The auction that was created
     */
    public void sendAuctionCreatedNotification(Player player, Auction auction) {
        // A null player returns before the creation log line too, so the event is neither shown
        // nor logged.
        if (player == null) return;

        String message = "&aYou have listed &f" + formatItemName(auction.getItem()) +
                "&a for &f" + formatPrice(auction.getPrice());

        sendNotification(player, NotificationType.AUCTION_CREATED, message);

        // Logged unless logging.auctionCreation is set to false.
        if (plugin.getConfig().getBoolean("logging.auctionCreation", true)) {
            plugin.getLogger().info(player.getName() + " created an auction for " +
                    formatItemName(auction.getItem()) + " priced at " + formatPrice(auction.getPrice()));
        }
    }

    /**
     * Sends a notification when an auction expires
     * @param auction The auction that expired
     */
    public void sendAuctionExpiredNotification(Auction auction) {
        // UUID.fromString throws IllegalArgumentException for a malformed seller id, and nothing
        // here catches it.
        OfflinePlayer seller = Bukkit.getOfflinePlayer(UUID.fromString(auction.getSellerId()));
        String message = "&cYour auction for &f" + formatItemName(auction.getItem()) +
                "&c has expired. Visit the auction house to retrieve it.";

        Player onlineSeller = seller.getPlayer();
        // An online seller is told at once and nothing is stored. Otherwise a pending entry
        // replaces any earlier one for the same seller, or the message is dropped when storing is
        // off.
        if (onlineSeller != null && onlineSeller.isOnline()) {
            sendNotification(onlineSeller, NotificationType.AUCTION_EXPIRED, message);
        } else if (storePendingNotifications) {
            PendingNotification notification = new PendingNotification(
                    NotificationType.AUCTION_EXPIRED,
                    message,
                    System.currentTimeMillis(),
                    false
            );
            pendingNotifications.put(seller.getUniqueId(), notification);
        }
    }

    /**
     * Sends notifications when an auction is sold
     * @param transaction The completed transaction
     */
    public void sendAuctionSoldNotification(Transaction transaction) {
        // Notify seller
        OfflinePlayer seller = Bukkit.getOfflinePlayer(UUID.fromString(transaction.getSellerUuid()));
        String sellerMessage = "&aYour auction for &f" + formatItemName(transaction.getItem()) +
                "&a was sold to &f" + transaction.getBuyerName() +
                "&a for &f" + formatPrice(transaction.getPrice());

        Player onlineSeller = seller.getPlayer();
        if (onlineSeller != null && onlineSeller.isOnline()) {
            sendNotification(onlineSeller, NotificationType.AUCTION_SOLD, sellerMessage);
        } else if (storePendingNotifications) {
            PendingNotification notification = new PendingNotification(
                    NotificationType.AUCTION_SOLD,
                    sellerMessage,
                    System.currentTimeMillis(),
                    false
            );
            pendingNotifications.put(seller.getUniqueId(), notification);
        }

        // Also notify buyer
        OfflinePlayer buyer = Bukkit.getOfflinePlayer(UUID.fromString(transaction.getBuyerUuid()));
        String buyerMessage = "&aYou purchased &f" + formatItemName(transaction.getItem()) +
                "&a from &f" + transaction.getSellerName() +
                "&a for &f" + formatPrice(transaction.getPrice());

        // An offline buyer gets nothing stored, so the purchase message is seen only if the buyer
        // is online now.
        Player onlineBuyer = buyer.getPlayer();
        if (onlineBuyer != null && onlineBuyer.isOnline()) {
            sendNotification(onlineBuyer, NotificationType.AUCTION_PURCHASED, buyerMessage);
        }
    }

    /**
     * Send a custom notification to a player
     * @param player The player to notify
     * @param type The type of notification
     * @param message The message to send
     */
    public void sendNotification(Player player, NotificationType type, String message) {
        if (player == null) return;

        UUID playerId = player.getUniqueId();

        // Check if player has disabled this type of notification
        Map<NotificationType, Boolean> prefs = playerPreferences.getOrDefault(playerId, new HashMap<>());
        // getOrDefault hands back a throwaway empty map for players without preferences, so
        // nothing is stored; only a stored false blocks the send.
        if (prefs.containsKey(type) && !prefs.get(type)) {
            return;
        }

        // Process the message to add color codes
        message = ChatColor.translateAlternateColorCodes('&', message);

        // Send via chat if enabled
        if (useChatMessages) {
            String prefix = plugin.getConfig().getString("prefix", "&7[&6PriteRex&7] ");
            // The message's codes were converted above, so this pass converts those in the prefix.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + message));
        }

        // Send via actionbar if enabled
        if (useActionBar && type.isMinorNotification()) {
            // The action bar is used only for minor types and titles only for major ones, as
            // NotificationType classifies them; a sound plays for any type that has configured
            // settings.
            sendActionBar(player, message);
        }

        // Send via title if enabled
        if (useTitle && type.isMajorNotification()) {
            sendTitle(player, type, message);
        }

        // Play sound if enabled
        if (useSound) {
            playNotificationSound(player, type);
        }
    }

    /**
     * A custom display name is returned as is. Otherwise the material name is used: DIAMOND_SWORD
     * becomes "diamond sword" before SmallFontConverter.capitalizeWords.
     */
    private String formatItemName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }

        return SmallFontConverter.capitalizeWords(item.getType().toString().replace("_", " ").toLowerCase());
    }

    private String formatPrice(double price) {
        // Always two decimals, so 1234.5 gives "1234.50", with no grouping. String.format without
        // a Locale uses the default locale, so the decimal separator can differ.
        return String.format("%.2f", price);
    }

    private void playNotificationSound(Player player, NotificationType type) {
        SoundSettings settings = notificationSounds.get(type.name());
        // Types with no configured sound play nothing.
        if (settings != null) {
            player.playSound(player.getLocation(), settings.getSound(), settings.getVolume(), settings.getPitch());
        }
    }

    private void sendTitle(Player player, NotificationType type, String message) {
        String title = "";
        String subtitle = "";

        // Every type gets the message as subtitle; only the title text and colour differ, and
        // default covers types not listed.
        switch (type) {
            case AUCTION_CREATED:
                title = ChatColor.GREEN + "Auction Created";
                subtitle = message;
                break;
            case AUCTION_SOLD:
                title = ChatColor.GOLD + "Auction Sold!";
                subtitle = message;
                break;
            case AUCTION_PURCHASED:
                title = ChatColor.AQUA + "Item Purchased";
                subtitle = message;
                break;
            case AUCTION_EXPIRED:
                title = ChatColor.RED + "Auction Expired";
                subtitle = message;
                break;
            default:
                title = ChatColor.YELLOW + "Auction House";
                subtitle = message;
                break;
        }

        try {
            // The five-argument sendTitle takes fade-in, stay and fade-out in ticks (10, 70, 20).
            // A server API without it throws NoSuchMethodError, an Error that the outer catch
            // (Exception) would not catch, hence this inner catch.
            try {
                // Try newer API first
                player.sendTitle(title, subtitle, 10, 70, 20);
            } catch (NoSuchMethodError e) {
                // Fall back to the two-argument sendTitle via reflection
                try {
                    // If the two-argument method is also missing or fails, title and subtitle are
                    // sent as two chat lines.
                    player.getClass().getMethod("sendTitle", String.class, String.class).invoke(player, title, subtitle);
                } catch (Exception ex) {
                    // Simplest fallback is to just send as messages
                    player.sendMessage(title);
                    player.sendMessage(subtitle);
                }
            }
        } catch (Exception e) {
            player.sendMessage(title);
            player.sendMessage(subtitle);
        }
    }

    private void sendActionBar(Player player, String message) {
        // sendActionBar(String) is looked up by reflection on the runtime player class. Any
        // failure goes to the packet route, and a failure there to a plain chat line.
        try {
            // Try newer API first
            player.getClass().getMethod("sendActionBar", String.class).invoke(player, message);
        } catch (Exception e) {
            // Fallback to alternative packet method
            try {
                sendActionBarLegacy(player, message);
            } catch (Exception ex) {
                // Final fallback is chat message
                player.sendMessage(message);
            }
        }
    }

    private void sendActionBarLegacy(Player player, String message) {
        try {
            // Takes the version segment of the server package, e.g.
            // "org.bukkit.craftbukkit.v1_8_R3" split on dots gives "v1_8_R3" at index 3. Any
            // failure in this method is thrown on, so that the caller falls back to chat.
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." +
                    Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".entity.CraftPlayer");

            // Get the CraftPlayer instance
            Object craftPlayer = craftPlayerClass.cast(player);

            // Prepare the packet handler
            Object handle = craftPlayerClass.getMethod("getHandle").invoke(craftPlayer);
            // getField needs a public field named playerConnection on the handle's class; a
            // missing one throws and ends in the chat fallback.
            Object playerConnection = handle.getClass().getField("playerConnection").get(handle);

            // Create the chat component
            Class<?> chatComponentTextClass = Class.forName("net.minecraft.server." +
                    Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".ChatComponentText");
            // The component is built from the already colour-translated message.
            Object chatComponentText = chatComponentTextClass.getConstructor(String.class).newInstance(message);

            // Create the packet
            Class<?> packetPlayOutChatClass = Class.forName("net.minecraft.server." +
                    Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".PacketPlayOutChat");

            Object packet;
            try {
                // Newer constructor with ChatMessageType
                Class<?> chatMessageTypeClass = Class.forName("net.minecraft.server." +
                        Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".ChatMessageType");
                Object chatMessageType = chatMessageTypeClass.getMethod("valueOf", String.class).invoke(null, "GAME_INFO");
                // The constructor's first parameter type is taken as ChatComponentText's
                // superclass. If this lookup fails, the byte-based constructor is tried; if that
                // fails too, the exception reaches the outer catch.
                packet = packetPlayOutChatClass.getConstructor(chatComponentTextClass.getSuperclass(), chatMessageTypeClass)
                        .newInstance(chatComponentText, chatMessageType);
            } catch (Exception e) {
                // Older constructor with byte
                packet = packetPlayOutChatClass.getConstructor(chatComponentTextClass.getSuperclass(), byte.class)
                        .newInstance(chatComponentText, (byte) 2); // 2 is for action bar
            }

            // Send the packet
            playerConnection.getClass().getMethod("sendPacket", Class.forName("net.minecraft.server." +
                    Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".Packet"))
                    .invoke(playerConnection, packet);

        } catch (Exception e) {
            // The cause is kept, and sendActionBar catches this exception to send the message as
            // chat instead.
            throw new IllegalStateException("No action bar packet on this server", e);
        }
    }

    /**
     * Called only from loadConfig when Sound.valueOf rejects a configured name; the lookup map is
     * rebuilt on every call.
     */
    private Sound convertLegacySound(String legacyName) {
        // Maps old sound names to new Sound enum
        Map<String, String> legacySoundMap = new HashMap<>();
        legacySoundMap.put("LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
        legacySoundMap.put("ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP");
        legacySoundMap.put("CLICK", "UI_BUTTON_CLICK");
        legacySoundMap.put("EXPLODE", "ENTITY_GENERIC_EXPLODE");
        legacySoundMap.put("VILLAGER_YES", "ENTITY_VILLAGER_YES");
        legacySoundMap.put("VILLAGER_NO", "ENTITY_VILLAGER_NO");

        // Names are upper-cased, so "level_up" maps to ENTITY_PLAYER_LEVELUP. A name not in the
        // map is tried as its upper-cased self, so "ambient_cave" becomes AMBIENT_CAVE.
        String newName = legacySoundMap.getOrDefault(legacyName.toUpperCase(), legacyName.toUpperCase());

        try {
            return Sound.valueOf(newName);
        } catch (IllegalArgumentException e) {
            // Try some common minecraft sound patterns
            if (newName.startsWith("NOTE_")) {
                try {
                    // Drops the five-character "NOTE_" prefix, so NOTE_PLING is tried as
                    // BLOCK_NOTE_BLOCK_PLING. A null return makes loadConfig skip the entry.
                    return Sound.valueOf("BLOCK_NOTE_BLOCK_" + newName.substring(5));
                } catch (IllegalArgumentException ignored) {

                }
            }
            return null;
        }
    }

    /**
     * Set player preference for a notification type
     */
    public void setPlayerPreference(UUID playerId, NotificationType type, boolean enabled) {
        // Creates the player's inner map on first use; a later call for the same type overwrites
        // the earlier value.
        Map<NotificationType, Boolean> prefs = playerPreferences.computeIfAbsent(playerId, k -> new HashMap<>());
        prefs.put(type, enabled);
    }

    /**
     * Get player preference for a notification type
     */
    public Boolean getPlayerPreference(UUID playerId, NotificationType type) {
        Map<NotificationType, Boolean> prefs = playerPreferences.get(playerId);
        // Returns null, not true, when no preference was stored, though sendNotification treats
        // that case as enabled.
        return prefs != null ? prefs.get(type) : null;
    }

    /**
     * Check if player has any pending notifications
     */
    public boolean hasPendingNotifications(UUID playerId) {
        PendingNotification pending = pendingNotifications.get(playerId);
        // Delivered entries awaiting removal count as none pending.
        return pending != null && !pending.isDelivered();
    }

    /**
     * Shutdown the notification manager
     */
    public void shutdown() {
        // Stops future delivery runs; it does not clear the preference or pending maps.
        if (notificationTask != null) {
            notificationTask.cancel();
        }
    }
}
