package org.PriteRex.notification;

/**
 * Represents different types of notifications
 */
public enum NotificationType {
    /**
     * The first flag marks auction events and the second marks major ones. AUCTION_CREATED is the
     * only minor auction event, and INFO is the only type with neither flag.
     */
    AUCTION_CREATED(true, false),   // Auction-related
    AUCTION_EXPIRED(true, true),    // Auction-related
    AUCTION_SOLD(true, true),       // Auction-related
    AUCTION_PURCHASED(true, true),  // Auction-related
    INFO(false, false),             // System notification
    WARNING(false, true),           // System notification
    ERROR(false, true);             // System notification

    private final boolean isAuctionEvent;
    private final boolean isMajorNotification;

    NotificationType(boolean isAuctionEvent, boolean isMajorNotification) {
        this.isAuctionEvent = isAuctionEvent;
        this.isMajorNotification = isMajorNotification;
    }

    /**
     * Checks if this notification type is related to auction events
     * 
     * @return true if this is an auction-related notification
     */
    public boolean isAuctionEvent() {
        return isAuctionEvent;
    }

    /**
     * Checks if this is a major notification
     * 
     * @return true if this is a major notification
     */
    public boolean isMajorNotification() {
        return isMajorNotification;
    }

    /**
     * Checks if this is a minor notification type
     * 
     * @return true if this is not a major notification
     */
    public boolean isMinorNotification() {
        // This is always the negation of the major flag, so every type is exactly one of major or
        // minor.
        return !isMajorNotification;
    }
}
