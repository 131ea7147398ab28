/*
 * Handles the /ah command for players by routing the first argument to a subcommand. Each branch
 * checks a permission, parses its arguments and then hands the work to AuctionManager, AuctionGUI
 * or the plugin's GUI manager. After a listing is added, cancelled, cleared or created by an
 * admin, the branch calls refreshAllOpenGUIs so open inventories show the change. Every path
 * returns true, so Bukkit never prints the command's registered usage text; bad input is either
 * reported by a message or ignored without one.
 */
package org.PriteRex;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionCommand implements CommandExecutor {
    private final PriteRex plugin;
    private final AuctionManager auctionManager;
    private final AuctionGUI auctionGUI;
    
    public AuctionCommand(PriteRex plugin, AuctionManager auctionManager, AuctionGUI auctionGUI) {
        this.plugin = plugin;
        this.auctionManager = auctionManager;
        this.auctionGUI = auctionGUI;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders are turned away, because every branch below needs a
        // Player for inventory, economy or GUI calls.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        Player player = (Player) sender;
        String prefix = plugin.getPrefix();
        
        // A bare /ah opens page 0 of the auction house, sorted by the configured sortBy value or
        // "chrono" when none is set.
        if (args.length == 0) {
            // Open the auction house GUI
            auctionGUI.openAuctionHouse(player, 0, plugin.getConfig().getString("sortBy", "chrono"));
            return true;
        }

        // The first argument is lower-cased, so "SELL" and "sell" reach the same branch; the
        // aliases under "recommend" also rely on this.
        switch (args[0].toLowerCase()) {
            case "sell":
                if (!player.hasPermission("priterex.use")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission!");
                    return true;
                }
                // Exactly two values must follow "sell": the price and the duration in whole
                // hours.
                if (args.length != 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /ah sell <price> <duration>");
                    return true;
                }
                // One catch below covers both parses, so a bad price and a bad duration give the
                // same error.
                try {
                    double price = Double.parseDouble(args[1]);
                    int durationHours = Integer.parseInt(args[2]);
                    // Both bounds are inclusive and are read from the config on each call, with
                    // defaults of 1.0 and 1000000.0.
                    if (price < plugin.getConfig().getDouble("minPrice", 1.0) ||
                        price > plugin.getConfig().getDouble("maxPrice", 1000000.0)) {
                        player.sendMessage(ChatColor.RED + "Price must be between " + plugin.getConfig().getDouble("minPrice", 1.0) + " and " + plugin.getConfig().getDouble("maxPrice", 1000000.0) + "!");
                        return true;
                    }
                    if (durationHours <= 0) {
                        player.sendMessage(ChatColor.RED + "Duration must be greater than 0 hours!");
                        return true;
                    }
                    
                    ItemStack item = player.getInventory().getItemInMainHand();
                    // The held item must also pass the GUI's own isValidItem check, not just be
                    // non-air.
                    if (item == null || item.getType() == Material.AIR || !auctionGUI.isValidItem(item)) {
                        player.sendMessage(ChatColor.RED + "Hold a valid item to sell!");
                        return true;
                    }
                    
                    // Check cooldown
                    long currentTime = System.currentTimeMillis();
                    // A player with no earlier listing gets 0 as the last time, so the elapsed
                    // time equals the current epoch millis and always clears the cooldown.
                    // Example: with cooldown 300 the limit is 300000 ms; a listing made 120500 ms
                    // ago leaves 179500 ms, which integer division shows as 179 seconds.
                    Long lastTime = auctionManager.getLastListingTime(player.getUniqueId());
                    int cooldown = plugin.getConfig().getInt("cooldown", 300);
                    long cooldownMillis = cooldown * 1000;
                    long timeSinceLastListing = currentTime - (lastTime != null ? lastTime : 0);
                    
                    if (timeSinceLastListing < cooldownMillis) {
                        long timeLeft = (cooldownMillis - timeSinceLastListing) / 1000;
                        player.sendMessage(ChatColor.RED + "You are on cooldown! Please wait " + timeLeft + " seconds before listing another item.");
                        return true;
                    }
                    
                    // Charge listing fee
                    double fee = auctionGUI.calculateListingFee(price);
                    // The fee is checked before the auction is created, and withdrawn and the hand
                    // cleared only once the listing is accepted.
                    if (plugin.getEconomy().has(player, fee)) {
                        // Create auction
                        long expiryTime = System.currentTimeMillis() + (durationHours * 60L * 60 * 1000);
                        // The expiry is now plus the hours in milliseconds, with 60L making the
                        // product a long; 24 hours adds 86,400,000. A clone is passed so the
                        // stored listing is not the stack still in the hand. If addAuction returns
                        // false, the command stops here, so no fee is withdrawn and the hand keeps
                        // the item.
                        if (!auctionManager.addAuction(player.getUniqueId().toString(), item.clone(), price, expiryTime)) {
                            return true;
                        }
                        
                        // Deduct fee
                        plugin.getEconomy().withdrawPlayer(player, fee);
                        
                        // Remove item from inventory
                        player.getInventory().setItemInMainHand(null);
                        
                        player.sendMessage(ChatColor.GREEN + "Item listed successfully for " + price + " currency for " + durationHours + " hours!");
                        // Every online player sees the listing announcement, and the transaction
                        // log records the fee as well.
                        plugin.getServer().broadcastMessage(ChatColor.YELLOW + player.getName() + " listed " + item.getType() + " for " + price + "!");
                        plugin.logTransaction(player.getName() + " listed " + item.getType() + " for " + price + " with fee " + fee);
                        
                        // Refresh all open GUIs
                        auctionGUI.refreshAllOpenGUIs();
                    } else {
                        player.sendMessage(ChatColor.RED + "Insufficient funds for fee: " + fee + "!");
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Invalid price or duration! Use numbers (e.g., /ah sell 100 24)");
                }
                break;
            case "cancel":
                // Only a permitted player with exactly one id argument cancels a listing; any
                // other form, including one without priterex.use, opens the player's own listings
                // GUI at page 0 instead.
                if (player.hasPermission("priterex.use") && args.length == 2) {
                    auctionManager.cancelAuction(player, args[1]);
                    // Refresh all open GUIs
                    auctionGUI.refreshAllOpenGUIs();
                    break;
                }
                auctionGUI.openPlayerListingsGUI(player, 0);
                break;
            case "return":
                if (!player.hasPermission("priterex.use")) {
                    return true;
                }
                // Expired items are handed back by the manager, which works with the player
                // directly.
                auctionManager.returnExpiredItems(player);
                break;
            case "clear":
                if (!player.hasPermission("priterex.admin")) {
                    return true;
                }
                // Admins only; a player without priterex.admin gets no message.
                auctionManager.clearExpiredAuctions();
                player.sendMessage(ChatColor.GREEN + "Expired auctions cleared!");
                // Refresh all open GUIs
                auctionGUI.refreshAllOpenGUIs();
                break;
            case "search":
                if (!player.hasPermission("priterex.use")) {
                    return true;
                }
                // Exactly one search term is accepted, so a multi-word search is dropped without
                // any reply.
                if (args.length != 2) {
                    return true;
                }
                // Open search results in a new GUI
                auctionGUI.openSearchResults(player, args[1], 0, plugin.getConfig().getString("sortBy", "chrono"));
                break;
            case "history":
                if (!player.hasPermission("priterex.use")) {
                    return true;
                }
                // Permitted players get only a notice here; no history is looked up.
                player.sendMessage(ChatColor.YELLOW + "History feature not implemented yet!");
                break;
            case "list":
                // Without admin rights or a price the branch ends without any reply.
                if (!player.hasPermission("priterex.admin") || args.length < 2) {
                    break;
                }
                try {
                    double price = Double.parseDouble(args[1]);
                    // The count defaults to 1, and the duration string is count × 24 unless a
                    // fourth argument is "unlimited". Example: "/ah list 500 3" passes count 3 and
                    // duration "72"; "/ah list 500 3 unlimited" passes "unlimited".
                    int count = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                    String duration = args.length > 3 && args[3].equalsIgnoreCase("unlimited") ? "unlimited"
                            : String.valueOf(count * 24);
                    auctionManager.listAdminAuction(player, price, count, duration);
                    // Refresh all open GUIs
                    auctionGUI.refreshAllOpenGUIs();
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Invalid price or count!");
                }
                break;
            case "blacklist":
                if (!player.hasPermission("priterex.admin")) {
                    return true;
                }
                if (args.length != 3) {
                    return true;
                }
                // Both actions rewrite the whole worlds.default.blacklist list and save the config
                // to disk. Add does not check for duplicates; remove drops only the first matching
                // entry. Any second argument other than add or remove does nothing and sends no
                // reply.
                if (args[1].equalsIgnoreCase("add")) {
                    List<String> blacklist = plugin.getConfig().getStringList("worlds.default.blacklist");
                    blacklist.add(args[2]);
                    plugin.getConfig().set("worlds.default.blacklist", blacklist);
                    plugin.saveConfig();
                    player.sendMessage(ChatColor.GREEN + "Added " + args[2] + " to blacklist!");
                } else if (args[1].equalsIgnoreCase("remove")) {
                    List<String> blacklist = plugin.getConfig().getStringList("worlds.default.blacklist");
                    blacklist.remove(args[2]);
                    plugin.getConfig().set("worlds.default.blacklist", blacklist);
                    plugin.saveConfig();
                    player.sendMessage(ChatColor.GREEN + "Removed " + args[2] + " from blacklist!");
                }
                break;
            case "reload":
                if (!player.hasPermission("priterex.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to reload!");
                    return true;
                }
                // The config is reloaded first so the auction reload and the GUI config load that
                // follow read the new values. Only this branch checks the GUI manager for null;
                // the admin and editgui branches call it directly.
                plugin.reloadConfig();
                auctionManager.reloadAuctions();
                // Also reload GUI configuration
                if (plugin.getGUIManager() != null) {
                    plugin.getGUIManager().loadGUIConfig();
                }
                player.sendMessage(ChatColor.GREEN + "Auction House configuration reloaded!");
                break;
                
            case "admin":
                // Open the admin GUI
                if (player.hasPermission("priterex.admin")) {
                    plugin.getGUIManager().openAdminGUI(player);
                } else {
                    player.sendMessage(ChatColor.RED + prefix + "You don't have permission to access the admin panel!");
                }
                break;
                
            case "editgui":
                if (player.hasPermission("priterex.admin")) {
                    // The whole argument array, "editgui" included, is passed on, and the editor
                    // decides what it means; a false return gets the shared error message.
                    if (plugin.getGUIManager().getGUIEditor().handleEditCommand(player, args)) {
                        // Command was handled
                    } else {
                        player.sendMessage(ChatColor.RED + "Invalid edit command or you are not in edit mode!");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + prefix + "You don't have permission to edit the GUI configuration!");
                }
                break;
            
            // Three spellings lead to the same recommendations branch.
            case "recommend":
            case "recommendations":
            case "rec":
                if (!player.hasPermission("priterex.use")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission!");
                    return true;
                }
                
                // Check if recommendations are enabled
                if (!plugin.getConfig().getBoolean("recommendation.enabled", true)) {
                    player.sendMessage(ChatColor.RED + SmallFontConverter.toSmallFont("recommendations are not enabled on this server"));
                    return true;
                }
                
                // Open recommendations GUI
                plugin.getRecommendationGUI().openRecommendationGUI(player);
                player.sendMessage(ChatColor.GREEN + SmallFontConverter.toSmallFont("showing you personalized auction recommendations"));
                break;
            
            case "help":
                if (player.hasPermission("priterex.use")) {
                    sendHelpMessage(player);
                } else {
                    player.sendMessage(ChatColor.RED + "You do not have permission!");
                }
                break;
            
            // Any subcommand not matched above gets a pointer to /ah help.
            default:
                player.sendMessage(ChatColor.RED + "Unknown command! Use /ah help for available commands.");
                break;
        }
        return true;
    }
    
    /**
     * The header and footer are always sent, and each section only when its permission is held.
     * Because the help branch already requires priterex.use, the admin section shows only to
     * players who hold both permissions.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.GOLD + "=== " + ChatColor.DARK_GREEN + "PriteRex Help" + ChatColor.GOLD + " ===");
        
        // Basic Commands
        if (player.hasPermission("priterex.use")) {
            player.sendMessage(ChatColor.YELLOW + "\n--- " + ChatColor.AQUA + "Auction House Commands" + ChatColor.YELLOW + " ---");
            player.sendMessage(ChatColor.YELLOW + "/ah " + ChatColor.GREEN + "- Open Auction House");
            player.sendMessage(ChatColor.YELLOW + "/ah sell " + ChatColor.GREEN + "<price> <duration> - List an item for sale");
            player.sendMessage(ChatColor.YELLOW + "/ah cancel " + ChatColor.GREEN + "[id] - Cancel your auction");
            player.sendMessage(ChatColor.YELLOW + "/ah return " + ChatColor.GREEN + "- Claim expired items");
            player.sendMessage(ChatColor.YELLOW + "/ah clear " + ChatColor.GREEN + "- Clear expired auctions (admin)");
            player.sendMessage(ChatColor.YELLOW + "/ah search " + ChatColor.GREEN + "<term> - Search auctions");
            player.sendMessage(ChatColor.YELLOW + "/ah history " + ChatColor.GREEN + "- View transaction history");
            player.sendMessage(ChatColor.YELLOW + "/ah recommend " + ChatColor.GREEN + "- View personalized recommendations");
        }
        
        // Admin Commands
        if (player.hasPermission("priterex.admin")) {
            player.sendMessage(ChatColor.YELLOW + "\n--- " + ChatColor.RED + "Admin Commands" + ChatColor.YELLOW + " ---");
            player.sendMessage(ChatColor.RED + "/ah admin " + ChatColor.GREEN + "- Open the admin GUI panel");
            player.sendMessage(ChatColor.RED + "/ah list " + ChatColor.GREEN + "<price> <count> [unlimited] - List admin auction");
            player.sendMessage(ChatColor.RED + "/ah blacklist add/remove " + ChatColor.GREEN + "<player> - Manage blacklist");
            player.sendMessage(ChatColor.RED + "/ah reload " + ChatColor.GREEN + "- Reload configuration");
            player.sendMessage(ChatColor.RED + "/ah editgui " + ChatColor.GREEN + "- Edit GUI when in editor mode");
            player.sendMessage(ChatColor.RED + "/ah editgui material <material> " + ChatColor.GREEN + "- Change item material");
            player.sendMessage(ChatColor.RED + "/ah editgui modeldata <value> " + ChatColor.GREEN + "- Set custom model data");
            player.sendMessage(ChatColor.RED + "/ah editgui name <text> " + ChatColor.GREEN + "- Set item display name");
        }
        
        player.sendMessage(ChatColor.GOLD + "===============================");
    }
}
