/*
 * Holds one auction together with the score the engine ranks it by and the reason text the GUI
 * shows in its lore.
 */
package org.PriteRex.recommendation;

import org.PriteRex.Auction;

/**
 * Represents a recommended auction item with its recommendation score and reason
 */
public class RecommendedItem {
    private final Auction auction;
    private final double score;
    private final String reason;

    public RecommendedItem(Auction auction, double score, String reason) {
        this.auction = auction;
        this.score = score;
        this.reason = reason;
    }

    public Auction getAuction() {
        return auction;
    }

    public double getScore() {
        return score;
    }

    public String getReason() {
        return reason;
    }
}
