/*
 * Keeps every auction, transaction and sold item in memory and mirrors each collection to its own
 * JSON file in a "data" folder under the plugin's data folder. initialize must run before the
 * other calls: it creates any missing file holding an empty collection and then loads all three
 * files, replacing the empty collections set up by the constructor. Each change updates the
 * in-memory collection first and then rewrites that collection's whole file, so a boolean result
 * reports the file write. Reads come from memory only.
 */
package org.PriteRex.storage.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.PriteRex.Auction;
import org.PriteRex.SoldItem;
import org.PriteRex.Transaction;
import org.PriteRex.storage.StorageProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Storage provider sử dụng JSON files để lưu trữ
 */
public class JSONStorageProvider implements StorageProvider {
    
    private final JavaPlugin plugin;
    private final Gson gson;
    private final File dataFolder;
    private final File auctionsFile;
    private final File transactionsFile;
    private final File soldItemsFile;
    
    /**
     * These start empty and are replaced by whatever loadFromFiles parses; every save serializes
     * the current object whole.
     */
    private Map<String, Auction> auctions;
    private List<Transaction> transactions;
    private List<SoldItem> soldItems;
    
    public JSONStorageProvider(JavaPlugin plugin) {
        this.plugin = plugin;
        // serializeNulls writes null fields as explicit JSON nulls instead of leaving them out.
        this.gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        
        this.dataFolder = new File(plugin.getDataFolder(), "data");
        if (!dataFolder.exists()) {
            // The mkdirs result is not checked; if the folder still cannot be made, createNewFile
            // in initialize throws IOException and initialize returns false.
            dataFolder.mkdirs();
        }
        
        this.auctionsFile = new File(dataFolder, "auctions.json");
        this.transactionsFile = new File(dataFolder, "transactions.json");
        this.soldItemsFile = new File(dataFolder, "solditems.json");
        
        auctions = new HashMap<>();
        transactions = new ArrayList<>();
        soldItems = new ArrayList<>();
    }
    
    @Override
    public boolean initialize() {
        try {
            // Tạo các file nếu chưa tồn tại
            if (!auctionsFile.exists()) {
                auctionsFile.createNewFile();
                // A new file is filled with {} or [] so its length is above zero and it parses
                // back to an empty collection.
                saveJsonToFile(auctionsFile, new HashMap<String, Auction>());
            }
            
            if (!transactionsFile.exists()) {
                transactionsFile.createNewFile();
                saveJsonToFile(transactionsFile, new ArrayList<Transaction>());
            }
            
            if (!soldItemsFile.exists()) {
                soldItemsFile.createNewFile();
                saveJsonToFile(soldItemsFile, new ArrayList<SoldItem>());
            }
            
            // Tải dữ liệu từ file
            loadFromFiles();
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to initialize JSON storage: " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public boolean saveAuction(Auction auction) {
        // put replaces any auction already stored under the same ID, so saving one auction twice
        // keeps a single entry.
        auctions.put(auction.getId(), auction);
        return saveAuctions();
    }
    
    @Override
    public boolean removeAuction(String auctionId) {
        auctions.remove(auctionId);
        // The file is rewritten and its result returned even when no auction had this ID.
        return saveAuctions();
    }
    
    @Override
    public Map<String, Auction> loadAuctions() {
        // Returns a new map so callers cannot add or remove entries in the stored map; the Auction
        // objects inside are the same instances.
        return new HashMap<>(auctions);
    }
    
    @Override
    public boolean saveTransaction(Transaction transaction) {
        // A transaction with the same ID is replaced, as in the other providers.
        transactions.removeIf(t -> t.getId().equals(transaction.getId()));
        // Adding after the removal moves a replaced transaction to the end of the list.
        transactions.add(transaction);
        return saveTransactions();
    }
    
    @Override
    public List<Transaction> loadTransactions(String playerId) {
        // A transaction is returned once when the player is seller or buyer, including when the
        // player is both.
        return transactions.stream()
                .filter(t -> t.getSellerUuid().equals(playerId) || t.getBuyerUuid().equals(playerId))
                .collect(Collectors.toList());
    }
    
    @Override
    public List<Transaction> loadAllTransactions() {
        return new ArrayList<>(transactions);
    }
    
    @Override
    public boolean saveSoldItem(SoldItem soldItem) {
        // No ID check is made here, so saving the same sold item twice stores two entries.
        soldItems.add(soldItem);
        return saveSoldItems();
    }
    
    @Override
    public List<SoldItem> loadSoldItems(String playerId) {
        return soldItems.stream()
                .filter(s -> s.getSellerUuid().equals(playerId))
                .collect(Collectors.toList());
    }
    
    @Override
    public boolean removeSoldItem(String soldItemId) {
        // removeIf drops every entry with this ID; when none matched, the file is left untouched
        // and false is returned.
        boolean removed = soldItems.removeIf(s -> s.getId().equals(soldItemId));
        if (removed) {
            return saveSoldItems();
        }
        return false;
    }
    
    @Override
    public void close() {
        // Đảm bảo lưu dữ liệu trước khi đóng
        saveAuctions();
        // Each write runs on its own, so one failed file does not stop the others; failures are
        // only logged.
        saveTransactions();
        saveSoldItems();
    }
    
    @Override
    public int cleanupExpiredAuctions() {
        int count = 0;
        // Only auctions whose expiry is strictly before now are removed: with expiry 1000, a time
        // of 1001 removes it and a time of 1000 keeps it.
        long currentTime = System.currentTimeMillis();
        
        // IDs are collected first so the map is not changed while its values are being streamed.
        List<String> expiredIds = auctions.values().stream()
                .filter(a -> a.getExpiryTime() < currentTime)
                .map(Auction::getId)
                .collect(Collectors.toList());
        
        for (String id : expiredIds) {
            auctions.remove(id);
            count++;
        }
        
        // The file is rewritten only if something was removed, and the count is returned whether
        // or not that write succeeds.
        if (count > 0) {
            saveAuctions();
        }
        
        return count;
    }
    
    private void loadFromFiles() {
        try {
            // Tải auctions
            if (auctionsFile.length() > 0) {
                Type auctionMapType = new TypeToken<Map<String, Auction>>(){}.getType();
                try (FileReader reader = new FileReader(auctionsFile)) {
                    auctions = gson.fromJson(reader, auctionMapType);
                }
                // Gson yields null for content such as a bare JSON null, so an empty collection is
                // used instead.
                if (auctions == null) auctions = new HashMap<>();
            }
            
            // Tải transactions
            if (transactionsFile.length() > 0) {
                Type transactionListType = new TypeToken<List<Transaction>>(){}.getType();
                try (FileReader reader = new FileReader(transactionsFile)) {
                    transactions = gson.fromJson(reader, transactionListType);
                }
                if (transactions == null) transactions = new ArrayList<>();
            }
            
            // Tải sold items
            if (soldItemsFile.length() > 0) {
                Type soldItemListType = new TypeToken<List<SoldItem>>(){}.getType();
                try (FileReader reader = new FileReader(soldItemsFile)) {
                    soldItems = gson.fromJson(reader, soldItemListType);
                }
                if (soldItems == null) soldItems = new ArrayList<>();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load data from JSON files: " + e.getMessage());
        }
    }
    
    private boolean saveAuctions() {
        return saveJsonToFile(auctionsFile, auctions);
    }
    
    private boolean saveTransactions() {
        return saveJsonToFile(transactionsFile, transactions);
    }
    
    private boolean saveSoldItems() {
        return saveJsonToFile(soldItemsFile, soldItems);
    }
    
    private boolean saveJsonToFile(File file, Object object) {
        // FileWriter empties the file before Gson writes the new content.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(object, writer);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save data to " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }
}
