/*
 * Drives the admin panel through scripted player actions passed to run, then checks the returned
 * text, the auction manager's state and the saved gui.yml. One test walks the panel's stats and
 * its blacklist, auction and storage managers. One edits the GUI layout, first cancelling and then
 * saving. One pages through the main GUI that the panel exits to and buys there as a non-op.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The /ah admin panel, its GUI editor and the main GUI it exits to. */
class AdminPanelTest extends StandInTest {
    private static String small(String text) {
        return SmallFontConverter.toSmallFont(text);
    }

    /**
     * Every expected line must appear, and output containing " took " fails the check whatever
     * else it holds.
     */
    private static void assertHas(String out, String... expected) {
        for (String line : expected) {
            assertTrue(out.contains(line), line + " missing in:\n" + out);
        }
        assertFalse(out.contains(" took "), out);
    }

    @Test
    void panelRefreshesStatsAndRunsTheBlacklistAuctionAndStorageManagers() {
        String out = run("join Admin op", "Admin: /ah admin", "show Admin");
        assertHas(out, "• Total transactions: 0", "• Money in circulation: 0.00");
        // Put straight into the transaction map with no purchase behind it, so the stats change
        // without any money moving: its 1234.5 shows as 1,234.50 in circulation once the panel
        // reopens.
        plugin().getAuctionManager().getTransactions().put("t1", new Transaction("t1", new ItemStack(Material.DIAMOND),
                1234.5, "s", "Seller", "b", "Buyer", 0L));
        // Listing a diamond at 40 creates the one active auction that the auction manager removes
        // later.
        out = run("hold Admin DIAMOND", "Admin: /ah list 40", "click Admin 4", "show Admin");
        assertHas(out, "• Total active auctions: 1", "• Total transactions: 1", "• Money in circulation: 1,234.50");

        // Slot 49 is clicked twice: with an empty hand it only asks for an item, and once the
        // apple is held it adds it, after which the entry sits in view slot 0.
        out = run("click Admin 21", "click Admin 49", "hold Admin APPLE", "click Admin 49", "show Admin");
        assertHas(out, "Admin opened \"Blacklist Manager\"", "[Admin] " + small("hold the item to blacklist"),
                "[Admin] " + small("added apple to the blacklist"), "[Admin view] 0 APPLE x1 \"\" | Click to remove");
        out = run("click Admin 0", "show Admin", "click Admin 45");
        assertHas(out, "[Admin] " + small("removed apple from the blacklist"), "Admin opened \"Auction House Admin Panel\"");
        assertFalse(out.contains("0 APPLE"), out);

        // Removing the listing from the auction manager holds the diamond for its seller. /ah
        // return then puts it in inventory slot 1, and the auction map ends up empty.
        out = run("click Admin 23", "show Admin", "click Admin 0", "show Admin", "click Admin 45", "Admin: /ah return", "inv Admin");
        assertHas(out, "[Admin view] 0 DIAMOND x1 \"\" | Seller: Admin | Price: 40.0",
                "[Admin] " + small("auction removed, its item is held for the seller"), "[Admin inv] 1 DIAMOND x1");
        assertTrue(plugin().getAuctionManager().getAuctions().isEmpty());

        // Sync fails while it is disabled, so slot 24 only succeeds after slot 22 turns sync on;
        // the storage type shown is json.
        out = run("click Admin 25", "click Admin 24", "click Admin 22", "click Admin 24", "show Admin", "click Admin 45", "click Admin 25");
        assertHas(out, "[Admin view] 20 BOOK x1 \"Storage Type: json\"", "[Admin] " + small("sync failed, sync must be enabled"),
                "[Admin] " + small("sync enabled"), "[Admin] " + small("data synchronized"),
                "[Admin view] 22 LIME_DYE x1 \"Sync: enabled\"", "Admin opened \"Storage Manager\"");
    }

    @Test
    void editorCancelDiscardsAndSaveWritesMovesSwapsEditsAndANewItem() {
        File gui = new File("plugins/PriteRex/gui.yml");
        // The name typed in this session is discarded when the session is cancelled, so gui.yml
        // keeps the auction manager's stored name.
        String out = run("join Admin op", "Admin: /ah admin", "click Admin 19", "click Admin 23 right",
                "Admin: /ah editgui name &cGone", "Admin: /ah editgui done", "click Admin 21", "click Admin 47",
                "Admin: /ah editgui done", "click Admin 23", "click Admin 53", "click Admin 19", "show Admin");
        assertHas(out, "[Admin] " + small("editing cancelled, changes discarded"), "Auction Manager [auction_manager]",
                "[Admin] " + small("selected item: auction_manager. click a slot to move it"));
        assertEquals("&6&lAuction Manager", YamlConfiguration.loadConfiguration(gui).getString("admin.items.auction_manager.name"));

        // The second session moves stats to slot 10 and swaps the config and blacklist editors
        // between 19 and 21. A bad material and a key with a dot are rejected without ending the
        // session. clearlore drops the first lore line, so only "kept" is saved, and newitem info
        // is created as PAPER.
        out = run("click Admin 4", "click Admin 10", "click Admin 19", "click Admin 21", "click Admin 25 right",
                "Admin: /ah editgui material NOT_A_MATERIAL", "Admin: /ah editgui material diamond_block",
                "Admin: /ah editgui modeldata 7", "Admin: /ah editgui name &bStore", "Admin: /ah editgui addlore gone",
                "Admin: /ah editgui clearlore", "Admin: /ah editgui addlore kept", "Admin: /ah editgui done",
                "click Admin 45", "Admin: /ah editgui newitem bad.key", "Admin: /ah editgui newitem info",
                "Admin: /ah editgui material PAPER", "Admin: /ah editgui done", "click Admin 49", "click Admin 23",
                "click Admin 45", "show Admin", "click Admin 19");
        assertHas(out, "[Admin] " + small("invalid material: NOT_A_MATERIAL"),
                "[Admin] " + small("invalid key: cannot contain spaces or dots"), "[Admin] " + small("gui configuration saved!"),
                "Admin opened \"Auction Manager\"", "[Admin view] 10 EMERALD x1 \"Auction Statistics\"", "• Total active auctions: 0",
                "Admin opened \"Blacklist Manager\"");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(gui);
        assertEquals(10, saved.getInt("admin.items.stats.slot"));
        assertEquals(21, saved.getInt("admin.items.config_editor.slot"));
        assertEquals(19, saved.getInt("admin.items.blacklist_editor.slot"));
        assertEquals("DIAMOND_BLOCK", saved.getString("admin.items.storage_manager.material"));
        assertEquals(7, saved.getInt("admin.items.storage_manager.custom_model_data"));
        assertEquals("&bStore", saved.getString("admin.items.storage_manager.name"));
        assertEquals(List.of("kept"), saved.getStringList("admin.items.storage_manager.lore"));
        assertEquals("PAPER", saved.getString("admin.items.info.material"));
        assertFalse(saved.contains("admin.items.bad"));
    }

    @Test
    void mainGuiPagesAndANonOpBuysThereAndAgainAfterTheReopen() {
        run("join Admin op", "join Bob", "money Bob 100", "perm Bob priterex.admin", "perm Bob yauction.admin");
        // 46 listings of one diamond at 5 each: 45 fill view slots 0 to 44 on page one, and the
        // last spills onto page two.
        run(IntStream.range(0, 46).mapToObj(i -> new String[] {"hold Admin DIAMOND", "Admin: /ah list 5"})
                .flatMap(Arrays::stream).toArray(String[]::new));
        String out = run("Bob: /ah admin", "click Bob 49", "show Bob");
        assertHas(out, "Bob opened \"Auction House\"", "[Bob view] 44 DIAMOND", "Page 1/2");
        out = run("click Bob 53", "show Bob", "click Bob 0", "inv Bob", "inv Admin");
        // Bob pays 5 and drops from 100 to 95, and Admin's balance shows 4.75 after that sale.
        assertHas(out, "Page 2/2", "[Bob view] 0 DIAMOND", "[Bob inv] balance $95.00", "[Admin inv] balance $4.75");
        assertFalse(out.contains("[Bob view] 1 DIAMOND"), out);
        // Buying from slot 44 and reopening leaves 44 listings on a single page, with Bob at 90
        // and holding two diamonds.
        out = run("click Bob 44", "click Bob 53", "show Bob", "inv Bob");
        assertHas(out, "[Bob inv] 0 DIAMOND x2", "[Bob inv] balance $90.00", "Page 1/1");
        assertEquals(44, plugin().getAuctionManager().getAuctions().size());
    }
}
