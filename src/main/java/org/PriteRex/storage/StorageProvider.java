package org.PriteRex.storage;

import java.util.List;
import java.util.Map;

import org.PriteRex.Auction;
import org.PriteRex.SoldItem;
import org.PriteRex.Transaction;

/**
 * Interface để cung cấp các phương thức lưu trữ dữ liệu
 */
public interface StorageProvider {
    
    /**
     * Khởi tạo storage provider
     * @return true nếu khởi tạo thành công
     */
    boolean initialize();
    
    /**
     * Lưu một đấu giá vào storage
     * @param auction Auction cần lưu
     * @return true nếu lưu thành công
     */
    boolean saveAuction(Auction auction);
    
    /**
     * Xóa một đấu giá khỏi storage
     * @param auctionId ID của auction cần xóa
     * @return true nếu xóa thành công
     */
    boolean removeAuction(String auctionId);
    
    /**
     * Tải tất cả auctions từ storage
     * @return Map chứa các auction với ID là key
     */
    Map<String, Auction> loadAuctions();
    
    /**
     * Lưu một transaction vào storage
     * @param transaction Transaction cần lưu
     * @return true nếu lưu thành công
     */
    boolean saveTransaction(Transaction transaction);
    
    /**
     * Tải transactions từ storage
     * @param playerId UUID của người chơi cần lọc
     * @return Danh sách transactions
     */
    List<Transaction> loadTransactions(String playerId);
    
    /**
     * Tải tất cả transactions từ storage
     * @return Danh sách tất cả transactions
     */
    List<Transaction> loadAllTransactions();
    
    /**
     * Lưu một sold item vào storage
     * @param soldItem SoldItem cần lưu
     * @return true nếu lưu thành công
     */
    boolean saveSoldItem(SoldItem soldItem);
    
    /**
     * Tải sold items cho một người bán cụ thể
     * @param playerId UUID của người bán
     * @return Danh sách sold items
     */
    List<SoldItem> loadSoldItems(String playerId);
    
    /**
     * Xóa một sold item khỏi storage
     * @param soldItemId ID của sold item cần xóa
     * @return true nếu xóa thành công
     */
    boolean removeSoldItem(String soldItemId);
    
    /**
     * Đóng storage provider và giải phóng tài nguyên
     */
    void close();
    
    /**
     * Dọn dẹp các auction đã hết hạn
     * @return Số auction đã bị xóa
     */
    int cleanupExpiredAuctions();
}
