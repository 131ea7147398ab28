/*
 * Keeps auctions, transactions and sold items in three MySQL tables, one row per object keyed by
 * its ID. Every read and write goes through the update and query helpers, which share a single
 * connection from getConnection that is reopened whenever it is missing or stale. Both helpers log
 * an SQLException and turn it into a value, -1 from update and an empty list from query, so public
 * methods report failure as false, 0 or an empty collection instead of throwing. initialize must
 * run before the first load or save, since it creates the tables.
 */
package org.PriteRex.storage.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.PriteRex.Auction;
import org.PriteRex.SoldItem;
import org.PriteRex.Transaction;
import org.PriteRex.storage.StorageProvider;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Storage provider that keeps data in MySQL tables
 */
public class MySQLStorageProvider implements StorageProvider {
    
    /**
     * Each object is stored whole as Gson JSON in the data column; the other columns exist only
     * for lookups. Reading back through Gson bypasses the constructors, as with JSON storage.
     */
    private final JavaPlugin plugin;
    private final Gson gson;
    private final String url;
    private final String username;
    private final String password;
    
    private Connection connection;
    
    public MySQLStorageProvider(JavaPlugin plugin, ConfigurationSection config) {
        this.plugin = plugin;
        this.gson = new GsonBuilder().serializeNulls().create();
        
        String host = config.getString("host", "localhost");
        int port = config.getInt("port", 3306);
        String database = config.getString("database", "priterex");
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        this.username = config.getString("username", "root");
        this.password = config.getString("password", "");
    }
    
    @Override
    public boolean initialize() {
        // Connecting happens inside the try, so an unreachable server is logged and returns false
        // just like a failed CREATE.
        try (Statement statement = getConnection().createStatement()) {
            // IF NOT EXISTS makes startup repeatable, leaving existing tables and their rows as
            // they are. The key columns cap IDs at 64 characters.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS priterex_auctions ("
                    + "id VARCHAR(64) PRIMARY KEY, seller_id VARCHAR(64) NOT NULL, "
                    + "expiry_time BIGINT NOT NULL, data LONGTEXT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS priterex_transactions ("
                    + "id VARCHAR(64) PRIMARY KEY, seller_uuid VARCHAR(64), buyer_uuid VARCHAR(64), "
                    + "data LONGTEXT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS priterex_sold_items ("
                    + "id VARCHAR(64) PRIMARY KEY, seller_uuid VARCHAR(64), data LONGTEXT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize MySQL storage: " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public boolean saveAuction(Auction auction) {
        // Upsert on the primary key: a new ID inserts, and a known one overwrites the lookup
        // columns and the JSON. MySQL reports 1, 2 or 0 affected rows for an insert, a change or
        // identical data, so any count from 0 up means success and only the -1 of a caught error
        // fails.
        return update("Failed to save auction",
                "INSERT INTO priterex_auctions (id, seller_id, expiry_time, data) VALUES (?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE seller_id = VALUES(seller_id), "
                        + "expiry_time = VALUES(expiry_time), data = VALUES(data)",
                auction.getId(), auction.getSellerId(), auction.getExpiryTime(), gson.toJson(auction)) >= 0;
    }
    
    @Override
    public boolean removeAuction(String auctionId) {
        // Like JSON storage, this succeeds even when no row had this ID.
        return update("Failed to remove auction",
                "DELETE FROM priterex_auctions WHERE id = ?", auctionId) >= 0;
    }
    
    @Override
    public Map<String, Auction> loadAuctions() {
        // Keyed by the ID inside each parsed object; with one row per ID, no entry is overwritten.
        Map<String, Auction> auctions = new HashMap<>();
        for (Auction auction : query("Failed to load auctions",
                "SELECT data FROM priterex_auctions", Auction.class)) {
            auctions.put(auction.getId(), auction);
        }
        return auctions;
    }
    
    @Override
    public boolean saveTransaction(Transaction transaction) {
        return update("Failed to save transaction",
                "INSERT INTO priterex_transactions (id, seller_uuid, buyer_uuid, data) VALUES (?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE seller_uuid = VALUES(seller_uuid), "
                        + "buyer_uuid = VALUES(buyer_uuid), data = VALUES(data)",
                transaction.getId(), transaction.getSellerUuid(), transaction.getBuyerUuid(),
                gson.toJson(transaction)) >= 0;
    }
    
    @Override
    public List<Transaction> loadTransactions(String playerId) {
        // The same ID fills both placeholders, so a player's sales and purchases come back
        // together, and a row where they are both seller and buyer matches once.
        return query("Failed to load transactions",
                "SELECT data FROM priterex_transactions WHERE seller_uuid = ? OR buyer_uuid = ?",
                Transaction.class, playerId, playerId);
    }
    
    @Override
    public List<Transaction> loadAllTransactions() {
        return query("Failed to load transactions",
                "SELECT data FROM priterex_transactions", Transaction.class);
    }
    
    @Override
    public boolean saveSoldItem(SoldItem soldItem) {
        return update("Failed to save sold item",
                "INSERT INTO priterex_sold_items (id, seller_uuid, data) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE seller_uuid = VALUES(seller_uuid), data = VALUES(data)",
                soldItem.getId(), soldItem.getSellerUuid(), gson.toJson(soldItem)) >= 0;
    }
    
    @Override
    public List<SoldItem> loadSoldItems(String playerId) {
        return query("Failed to load sold items",
                "SELECT data FROM priterex_sold_items WHERE seller_uuid = ?", SoldItem.class, playerId);
    }
    
    @Override
    public boolean removeSoldItem(String soldItemId) {
        // Like JSON storage, false is returned when no row had this ID.
        return update("Failed to remove sold item",
                "DELETE FROM priterex_sold_items WHERE id = ?", soldItemId) > 0;
    }
    
    @Override
    public void close() {
        try {
            // Only an open connection is closed; a later getConnection call would open a fresh
            // one.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close MySQL connection: " + e.getMessage());
        }
    }
    
    @Override
    public int cleanupExpiredAuctions() {
        // An auction whose expiry equals the current time is kept, as with JSON storage.
        int count = update("Failed to clean up expired auctions",
                "DELETE FROM priterex_auctions WHERE expiry_time < ?", System.currentTimeMillis());
        // update returns -1 on error, so clamping reports a failed cleanup as 0 removed auctions
        // instead of a negative count.
        return Math.max(count, 0);
    }
    
    /**
     * Returns the shared connection, opening a new one when it is missing, closed or not valid.
     */
    private synchronized Connection getConnection() throws SQLException {
        // The null test comes first so a missing connection never reaches isClosed. isValid pings
        // the server with a two-second timeout, which catches a connection the server dropped that
        // still reports itself open. synchronized stops two threads from running this check and
        // reconnecting at the same time.
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            connection = DriverManager.getConnection(url, username, password);
        }
        return connection;
    }
    
    /**
     * Runs an update statement and returns the affected row count, or -1 after logging an error.
     */
    private int update(String errorMessage, String sql, Object... params) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] binds the first placeholder;
                // setObject lets long times and strings share one varargs array.
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe(errorMessage + ": " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Runs a query selecting the data column and parses each row, or returns an empty list after
     * logging an error.
     */
    private <T> List<T> query(String errorMessage, String sql, Class<T> type, String... params) {
        List<T> results = new ArrayList<>();
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Only String parameters arrive here, since every filtered query binds a player
                // ID.
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row is parsed into a new object, so one load returns objects that are
                    // not shared with any earlier load.
                    results.add(gson.fromJson(resultSet.getString("data"), type));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(errorMessage + ": " + e.getMessage());
            // Rows parsed before the error are dropped, so callers get either every row or none.
            return new ArrayList<>();
        }
        return results;
    }
}
