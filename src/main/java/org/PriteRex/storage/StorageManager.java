package org.PriteRex.storage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.PriteRex.Auction;
import org.PriteRex.SoldItem;
import org.PriteRex.Transaction;
import org.PriteRex.storage.impl.JSONStorageProvider;
import org.PriteRex.storage.impl.MySQLStorageProvider;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Quản lý việc lưu trữ và tải dữ liệu
 */
public class StorageManager {
    private final JavaPlugin plugin;
    private StorageProvider activeProvider;
    private final Map<String, StorageProvider> availableProviders = new HashMap<>();
    private final String storageType;
    /**
     * A single thread runs every mirror task, so writes to the secondary providers happen one at a
     * time, in the order they were submitted.
     */
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();
    private boolean syncEnabled;
    
    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        
        // Lấy cấu hình lưu trữ
        ConfigurationSection storageConfig = plugin.getConfig().getConfigurationSection("storage");
        // Without a storage section, the plugin uses JSON with syncing off.
        if (storageConfig == null) {
            this.storageType = "json";
            this.syncEnabled = false;
        } else {
            // The type is lowercased so that any capitalization matches the keys "json" and
            // "mysql".
            this.storageType = storageConfig.getString("type", "json").toLowerCase();
            this.syncEnabled = storageConfig.getBoolean("sync.enabled", false);
        }
        
        // Khởi tạo các provider
        initializeProviders();
    }
    
    /**
     * Khởi tạo các storage provider
     */
    private void initializeProviders() {
        // JSON Provider (luôn được khởi tạo để đảm bảo luôn có ít nhất một provider)
        JSONStorageProvider jsonProvider = new JSONStorageProvider(plugin);
        // JSON is tried first whatever type is configured, so it is normally there as a fallback.
        // If it fails and MySQL is not set up, no provider is active.
        if (jsonProvider.initialize()) {
            availableProviders.put("json", jsonProvider);
            plugin.getLogger().info("JSON storage provider initialized successfully.");
        } else {
            plugin.getLogger().severe("Failed to initialize JSON storage provider!");
        }
        
        // MySQL Provider (nếu được cấu hình)
        ConfigurationSection mysqlConfig = plugin.getConfig().getConfigurationSection("storage.mysql");
        // MySQL is tried only when its section exists and its enabled flag is true. If the
        // connection fails, MySQL is simply left out of the map.
        if (mysqlConfig != null && plugin.getConfig().getBoolean("storage.mysql.enabled", false)) {
            MySQLStorageProvider mysqlProvider = new MySQLStorageProvider(plugin, mysqlConfig);
            if (mysqlProvider.initialize()) {
                availableProviders.put("mysql", mysqlProvider);
                plugin.getLogger().info("MySQL storage provider initialized successfully.");
            } else {
                plugin.getLogger().severe("Failed to initialize MySQL storage provider!");
            }
        }
        
        // Thiết lập provider chính
        if (availableProviders.containsKey(storageType)) {
            this.activeProvider = availableProviders.get(storageType);
            plugin.getLogger().info("Using " + storageType + " as the primary storage provider.");
        } else if (!availableProviders.isEmpty()) {
            // Sử dụng provider đầu tiên có sẵn nếu type được cấu hình không có
            String firstKey = availableProviders.keySet().iterator().next();
            this.activeProvider = availableProviders.get(firstKey);
            plugin.getLogger().warning("Requested storage type '" + storageType + "' not available. Falling back to " + firstKey + ".");
        } else {
            // With no active provider, every save and remove returns false and every load returns
            // an empty collection.
            plugin.getLogger().severe("No storage providers available! Plugin functionality will be severely limited.");
        }
    }
    
    /**
     * Lưu auction vào provider chính và đồng bộ nếu cần
     * @param auction Auction cần lưu
     * @return true nếu lưu thành công
     */
    public boolean saveAuction(Auction auction) {
        if (activeProvider == null) return false;
        
        // Đồng bộ với các provider khác nếu syncEnabled
        if (syncEnabled) {
            // The mirror task is queued before the primary save and does not wait for it, so a
            // secondary can be written even when the primary save fails. Exceptions are logged per
            // provider, a false return from a secondary is ignored, and only the primary's result
            // reaches the caller.
            CompletableFuture.runAsync(() -> {
                for (StorageProvider provider : availableProviders.values()) {
                    if (provider != activeProvider) {
                        try {
                            provider.saveAuction(auction);
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Error syncing auction to " + provider.getClass().getSimpleName(), e);
                        }
                    }
                }
            }, asyncExecutor);
        }
        
        // Lưu vào provider chính
        return activeProvider.saveAuction(auction);
    }
    
    /**
     * Xóa auction từ provider chính và đồng bộ nếu cần
     * @param auctionId ID của auction cần xóa
     * @return true nếu xóa thành công
     */
    public boolean removeAuction(String auctionId) {
        if (activeProvider == null) return false;
        
        // Đồng bộ với các provider khác nếu syncEnabled
        if (syncEnabled) {
            CompletableFuture.runAsync(() -> {
                for (StorageProvider provider : availableProviders.values()) {
                    if (provider != activeProvider) {
                        try {
                            provider.removeAuction(auctionId);
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Error syncing auction removal to " + provider.getClass().getSimpleName(), e);
                        }
                    }
                }
            }, asyncExecutor);
        }
        
        // Xóa từ provider chính
        return activeProvider.removeAuction(auctionId);
    }
    
    /**
     * Tải tất cả auctions từ provider chính
     * @return Map chứa các auction
     */
    public Map<String, Auction> loadAuctions() {
        return activeProvider != null ? activeProvider.loadAuctions() : new HashMap<>();
    }
    
    /**
     * Lưu transaction vào provider chính và đồng bộ nếu cần
     * @param transaction Transaction cần lưu
     * @return true nếu lưu thành công
     */
    public boolean saveTransaction(Transaction transaction) {
        if (activeProvider == null) return false;
        
        // Đồng bộ với các provider khác nếu syncEnabled
        if (syncEnabled) {
            // Transactions are mirrored the same way; each provider keeps one entry per ID.
            CompletableFuture.runAsync(() -> {
                for (StorageProvider provider : availableProviders.values()) {
                    if (provider != activeProvider) {
                        try {
                            provider.saveTransaction(transaction);
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Error syncing transaction to " + provider.getClass().getSimpleName(), e);
                        }
                    }
                }
            }, asyncExecutor);
        }
        
        // Lưu vào provider chính
        return activeProvider.saveTransaction(transaction);
    }
    
    /**
     * Tải transactions từ provider chính
     * @param playerId UUID của người chơi cần lọc
     * @return Danh sách transactions
     */
    public List<Transaction> loadTransactions(String playerId) {
        return activeProvider != null ? activeProvider.loadTransactions(playerId) : List.of();
    }
    
    /**
     * Tải tất cả transactions từ provider chính
     * @return Danh sách tất cả transactions
     */
    public List<Transaction> loadAllTransactions() {
        return activeProvider != null ? activeProvider.loadAllTransactions() : List.of();
    }
    
    /**
     * Lưu sold item vào provider chính và đồng bộ nếu cần
     * @param soldItem SoldItem cần lưu
     * @return true nếu lưu thành công
     */
    public boolean saveSoldItem(SoldItem soldItem) {
        if (activeProvider == null) return false;
        
        // Đồng bộ với các provider khác nếu syncEnabled
        if (syncEnabled) {
            CompletableFuture.runAsync(() -> {
                for (StorageProvider provider : availableProviders.values()) {
                    if (provider != activeProvider) {
                        try {
                            provider.saveSoldItem(soldItem);
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Error syncing sold item to " + provider.getClass().getSimpleName(), e);
                        }
                    }
                }
            }, asyncExecutor);
        }
        
        // Lưu vào provider chính
        return activeProvider.saveSoldItem(soldItem);
    }
    
    /**
     * Tải sold items cho một người bán cụ thể
     * @param playerId UUID của người bán
     * @return Danh sách sold items
     */
    public List<SoldItem> loadSoldItems(String playerId) {
        return activeProvider != null ? activeProvider.loadSoldItems(playerId) : List.of();
    }
    
    /**
     * Xóa sold item từ provider chính và đồng bộ nếu cần
     * @param soldItemId ID của sold item cần xóa
     * @return true nếu xóa thành công
     */
    public boolean removeSoldItem(String soldItemId) {
        if (activeProvider == null) return false;
        
        // Đồng bộ với các provider khác nếu syncEnabled
        if (syncEnabled) {
            CompletableFuture.runAsync(() -> {
                for (StorageProvider provider : availableProviders.values()) {
                    if (provider != activeProvider) {
                        try {
                            provider.removeSoldItem(soldItemId);
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Error syncing sold item removal to " + provider.getClass().getSimpleName(), e);
                        }
                    }
                }
            }, asyncExecutor);
        }
        
        // Xóa từ provider chính
        return activeProvider.removeSoldItem(soldItemId);
    }
    
    /**
     * Dọn dẹp các auction đã hết hạn
     * @return Số auction đã bị xóa
     */
    public int cleanupExpiredAuctions() {
        if (activeProvider == null) return 0;
        
        if (syncEnabled) {
            // Each secondary removes expired auctions from its own data using its own clock. The
            // count returned is only the primary's.
            CompletableFuture.runAsync(() -> {
                for (StorageProvider provider : availableProviders.values()) {
                    if (provider != activeProvider) {
                        try {
                            provider.cleanupExpiredAuctions();
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Error syncing auction cleanup to " + provider.getClass().getSimpleName(), e);
                        }
                    }
                }
            }, asyncExecutor);
        }
        
        return activeProvider.cleanupExpiredAuctions();
    }
    
    /**
     * Đồng bộ tất cả dữ liệu giữa các provider
     * @return true nếu đồng bộ thành công
     */
    public boolean syncAllData() {
        // Nothing is copied while syncing is off, even if secondary providers exist.
        if (!syncEnabled || activeProvider == null) return false;
        
        // This runs on the caller's thread, unlike the per-write mirroring. Only auctions and
        // transactions are copied; sold items are not. The first exception stops all remaining
        // copies, leaves the secondaries partly updated, and returns false.
        try {
            // Tải tất cả dữ liệu từ provider chính
            Map<String, Auction> auctions = activeProvider.loadAuctions();
            List<Transaction> transactions = activeProvider.loadAllTransactions();
            
            // Đồng bộ với các provider khác
            for (StorageProvider provider : availableProviders.values()) {
                if (provider != activeProvider) {
                    // Đồng bộ auctions
                    for (Auction auction : auctions.values()) {
                        provider.saveAuction(auction);
                    }
                    
                    // Đồng bộ transactions
                    for (Transaction transaction : transactions) {
                        // Each provider replaces a transaction with the same ID, so a repeated
                        // full sync adds no copies.
                        provider.saveTransaction(transaction);
                    }
                }
            }
            
            plugin.getLogger().info("Data synchronization completed successfully.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error during data synchronization", e);
            return false;
        }
    }
    
    /**
     * Đóng tất cả kết nối storage
     */
    public void closeAll() {
        // Mirror tasks already queued finish before the providers close, and the thread ends.
        asyncExecutor.shutdown();
        try {
            asyncExecutor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Every provider is closed even if an earlier one throws. For JSON, closing rewrites all
        // three files.
        for (StorageProvider provider : availableProviders.values()) {
            try {
                provider.close();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error closing storage provider", e);
            }
        }
    }
    
    /**
     * Lấy storage provider chính đang sử dụng
     * @return Storage provider đang được sử dụng
     */
    public StorageProvider getActiveProvider() {
        return activeProvider;
    }
    
    /**
     * Lấy loại storage đang sử dụng
     * @return Loại storage (json, mysql, etc.)
     */
    public String getStorageType() {
        // This is the configured type, which can differ from the active provider after a fallback.
        return storageType;
    }
    
    /**
     * Kiểm tra xem tính năng đồng bộ có được bật hay không
     * @return true nếu đồng bộ được bật
     */
    public boolean isSyncEnabled() {
        return syncEnabled;
    }
    
    /**
     * Bật/tắt đồng bộ giữa các storage providers
     * @param syncEnabled true để bật, false để tắt
     */
    public void setSyncEnabled(boolean syncEnabled) {
        // The change applies to writes made after this call; mirror tasks already queued still
        // run.
        this.syncEnabled = syncEnabled;
    }
}
