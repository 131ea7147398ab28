/*
 * Runs listings through server restarts, expiry, sale notices and admin commands, and checks both
 * what players see and what storage holds. Most tests go through listThenRestartExpiringIn. It has
 * sellers list items, stops the server, rewrites every expiry stored in auctions.json to one
 * moment measured from now, and restarts so the plugin loads the changed file. The tests then let
 * server time pass, or reload, and inspect the chat, view, inventory and storage output.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Listings kept in JSON across restarts, their expiry, notifications and the admin commands. */
class ListingLifecycleTest extends StandInTest {
    /**
     * This is the same relative plugins/ tree that StandInTest deletes before each test, so each
     * test begins with no stored listings.
     */
    private static final Path AUCTIONS = Path.of("plugins/PriteRex/data/auctions.json");

    @Override
    protected void beforeStart() throws IOException {
        // Written before start, so the plugin reads this cooldown on its first enable, before
        // several sells happen in a row.
        writeConfig("cooldown: 0\n");
    }

    /**
     * Each "NAME MATERIAL" listing is held and sold by NAME; then the server stops, every stored
     * expiry moves to a moment from now and the server restarts.
     */
    private void listThenRestartExpiringIn(long millis, String... listings) throws Exception {
        for (String listing : listings) {
            String name = listing.split(" ")[0];
            // "Alice DIAMOND", for example, joins Alice, puts a DIAMOND in her hand and sells it
            // for 10.
            run("join " + name, "hold " + listing, name + ": /ah sell 10 1");
        }
        // The server is stopped before the file is edited, so the restart loads the edited
        // expiries.
        server.stop();
        long expiry = System.currentTimeMillis() + millis;
        // Every "expiryTime": number is replaced with one absolute epoch-millisecond value; with
        // millis 1000 every listing expires one second after this line runs. The pattern depends
        // on the JSON having exactly one space after the colon.
        Files.writeString(AUCTIONS, Files.readString(AUCTIONS).replaceAll("\"expiryTime\": \\d+", "\"expiryTime\": " + expiry));
        restart();
        // Both players join again after the restart, so tests can act as either one.
        run("join Alice", "join Bob");
    }

    @Test
    void listingIsThereAgainAfterRestart() throws Exception {
        run("join Alice", "hold Alice DIAMOND", "Alice: /ah sell 10 1");
        // The tab completion of /ah cancel prints Alice's listing id, which is kept to compare
        // after the restart.
        String id = run("tab Alice /ah cancel ");
        restart();
        // Reading back one listing from storage shows that the sell was persisted before the stop.
        assertEquals(1, plugin().getStorageManager().loadAuctions().size());
        assertTrue(run("join Bob", "Bob: /ah", "show Bob").contains("[Bob view] 10 DIAMOND x1"));
        // Matching completion text after the restart shows the listing kept its id.
        assertEquals(id, run("join Alice", "tab Alice /ah cancel "));
        // Removes the "[Alice tab] " prefix and the trailing newline to leave the bare id.
        run("Alice: /ah cancel " + id.replace("[Alice tab] ", "").trim());
        restart();
        // An empty map after cancelling and restarting shows the cancel reached storage and not
        // only memory.
        assertTrue(plugin().getAuctionManager().getAuctions().isEmpty());
    }

    @Test
    void expiredListingIsHeldForItsSellerAndClaimedOnceFromTheExpiredView() throws Exception {
        // Both listings expire one second after the restart, and "wait 30" lets the server run
        // past that point.
        listThenRestartExpiringIn(1000, "Alice DIAMOND", "Bob IRON_INGOT");
        run("wait 30");
        // The assertions below show that click 47 leads to Alice's expired view, which lists only
        // her own DIAMOND.
        String shown = run("Alice: /ah", "click Alice 47", "show Alice");
        assertTrue(shown.contains("[Alice view] 10 DIAMOND x1 \"\" | ᴘʀɪᴄᴇ 0.0 | ᴇxᴘɪʀᴇᴅ | ᴄʟɪᴄᴋ ᴛᴏ ᴄʟᴀɪᴍ"), shown);
        assertFalse(shown.contains("IRON_INGOT"), shown);
        assertTrue(run("click Alice 10", "inv Alice").contains("[Alice inv] 0 DIAMOND x1"));
        assertFalse(run("show Alice").contains("DIAMOND"));
        // "x1" rather than "x2" shows that /ah return gives nothing more for an item already
        // claimed from the view.
        assertTrue(run("Alice: /ah return", "inv Alice").contains("[Alice inv] 0 DIAMOND x1"));
        assertTrue(run("Bob: /ah return", "inv Bob").contains("[Bob inv] 0 IRON_INGOT x1"));
    }

    @Test
    void reloadHoldsDueListingsForTheirSellersAndAFullInventoryGetsThemAtItsFeet() throws Exception {
        listThenRestartExpiringIn(1000, "Alice DIAMOND");
        // Sleeping past the one-second expiry means the listing is already due when /ah reload
        // runs.
        Thread.sleep(1100);
        // Filling Alice's inventory with DIRT leaves no room, so the return below has to drop the
        // diamond.
        run("join Root op", "Root: /ah reload", "fill Alice DIRT");
        assertTrue(run("Alice: /ah return").contains("[Alice drop] DIAMOND x1"));
    }

    @Test
    void listingThatExpiresWhileRunningGoesBackToItsSeller() throws Exception {
        listThenRestartExpiringIn(1000, "Alice DIAMOND");
        String expired = run("wait 30");
        assertTrue(expired.contains("[broadcast] ᴀᴜᴄᴛɪᴏɴ ᴇxᴘɪʀᴇᴅ ᴅɪᴀᴍᴏɴᴅ"), expired);
        assertTrue(expired.contains("[Alice title] Auction Expired / Your auction for Diamond has expired."), expired);
        // Once it expires, the listing is gone from stored auctions while it stays held for Alice.
        assertTrue(plugin().getStorageManager().loadAuctions().isEmpty());
        restart();
        // After one restart the held item can still be returned.
        assertTrue(run("join Alice", "Alice: /ah return", "inv Alice").contains("[Alice inv] 0 DIAMOND x1"));
        restart();
        // A second restart brings nothing back, so the return was persisted.
        assertFalse(run("join Alice", "Alice: /ah return", "inv Alice").contains("DIAMOND"));
    }

    @Test
    void offlineSellerIsToldOfTheSaleOnReturnAndKeepsTheMoney() {
        // Alice leaves before her item is bought, so any notice has to wait until she joins again.
        run("join Alice", "join Bob", "money Bob 100", "hold Alice DIAMOND", "Alice: /ah sell 10 1", "quit Alice");
        String sold = run("Bob: /ah", "click Bob 10", "click Bob 15");
        // No line for Alice while she is offline.
        assertFalse(sold.contains("[Alice]"), sold);
        // Rejoining and letting the server run delivers both the chat line and the title.
        String delivered = run("join Alice", "wait 100");
        assertTrue(delivered.contains("[Alice] [PriteRex] Your auction for Diamond was sold to Bob for 10.00"), delivered);
        assertTrue(delivered.contains("[Alice title] Auction Sold! / Your auction for Diamond was sold to Bob for 10.00"), delivered);
        String returned = run("Alice: /ah return", "inv Alice");
        assertFalse(returned.contains("DIAMOND"), returned);
        // This test gives Alice no money, so $9.50 from a 10.00 sale is 0.50 less than the price.
        assertTrue(returned.contains("balance $9.50"), returned);
    }

    @Test
    void adminListsClearsBlacklistsAndReloads() throws Exception {
        run("join Root op", "join Alice");
        // With an empty hand, /ah list only answers with the hold-an-item message.
        assertTrue(run("Root: /ah list 100").contains("ʜᴏʟᴅ ᴀɴ ɪᴛᴇᴍ ᴛᴏ ʟɪsᴛ"));
        // A listing that addAuction refuses leaves the held item in the hand.
        run("hold Alice DIAMOND 1 Gem", "Alice: /ah sell 10 1", "hold Root DIAMOND 1 Gem");
        // Root holds the same DIAMOND named "Gem" that Alice already listed; the refused listing
        // leaves it in inventory slot 0.
        assertTrue(run("Root: /ah list 10 1", "inv Root").contains("[Root inv] 0 DIAMOND x1 \"Gem\""));
        // Root holds 9 emeralds, and "list 100 3" lists 3 of them at 100.
        assertTrue(run("hold Root EMERALD 9", "Root: /ah list 100 3").contains("ʟɪsᴛᴇᴅ ₃x ᴇᴍᴇʀᴀʟᴅ ғᴏʀ ₁₀₀.₀"));
        assertTrue(run("hold Root GOLD_INGOT", "Root: /ah list 100 1 unlimited").contains("ʟɪsᴛᴇᴅ ₁x ɢᴏʟᴅ_ɪɴɢᴏᴛ"));
        // The "unlimited" listing is stored with Long.MAX_VALUE as its expiry.
        assertTrue(plugin().getAuctionManager().getAuctions().values().stream().anyMatch(a -> a.getExpiryTime() == Long.MAX_VALUE));
        assertTrue(run("Root: /ah clear").contains("Expired auctions cleared!"));
        // Clearing removes no live listing: Alice's Gem diamond, the emeralds and the gold ingot
        // remain.
        assertEquals(3, plugin().getAuctionManager().getAuctions().size());
        run("Root: /ah blacklist add Griefer");
        // The blacklisted name is written to config.yml as a YAML list entry.
        assertTrue(Files.readString(Path.of("plugins/PriteRex/config.yml")).contains("- Griefer"));
        run("Root: /ah blacklist remove Griefer");
        assertFalse(Files.readString(Path.of("plugins/PriteRex/config.yml")).contains("Griefer"));
        // Alice is not an operator, so reload is refused for her but accepted for Root.
        assertTrue(run("Alice: /ah reload").contains("You do not have permission to reload!"));
        assertTrue(run("Root: /ah reload").contains("Auction House configuration reloaded!"));
    }
}
