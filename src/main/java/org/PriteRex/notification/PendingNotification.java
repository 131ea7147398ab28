/*
 * Holds one notification's type, text and creation time until the player can receive it. delivered
 * is the only mutable field, so a stored notification can be marked as shown through setDelivered
 * without being rebuilt.
 */
package org.PriteRex.notification;

/**
 * A notification kept for a player who was offline, delivered when they are next online.
 */
public class PendingNotification {
    private final NotificationType type;
    private final String message;
    private final long timestamp;
    private boolean delivered;

    public PendingNotification(NotificationType type, String message, long timestamp, boolean delivered) {
        this.type = type;
        this.message = message;
        this.timestamp = timestamp;
        this.delivered = delivered;
    }

    public NotificationType getType() { return type; }
    public String getMessage() { return message; }
    public long getTimestamp() { return timestamp; }
    public boolean isDelivered() { return delivered; }
    public void setDelivered(boolean delivered) { this.delivered = delivered; }
}
