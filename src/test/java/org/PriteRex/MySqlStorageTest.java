/*
 * Checks that listings, returns and transactions persist when storage runs on MySQL, using a
 * config written before each start. The database outlives the fresh plugins/ folder, so the test
 * first deletes any listings and sold items left by earlier runs and restarts on an empty store.
 * It then lists, restarts, reads the listing back and cancels it. Next an admin action makes an
 * emerald listing returnable across a restart. Last, it checks that the JSON secondary's
 * transactions.json holds no repeated id.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.PriteRex.storage.StorageManager;
import org.PriteRex.storage.impl.MySQLStorageProvider;
import org.junit.jupiter.api.Test;

/** Needs the MariaDB database and user that .ci/test creates on this machine. */
class MySqlStorageTest extends StandInTest {
    @Override
    protected void beforeStart() throws IOException {
        // The type and the enabled flag select MySQL; the credentials match the test database.
        writeConfig("storage:\n  type: mysql\n  mysql:\n    enabled: true\n    host: localhost\n    port: 3306\n"
                + "    database: priterex_test\n    username: priterex\n    password: priterex\n");
    }

    @Test
    void listingIsKeptInMySqlAcrossRestarts() throws Exception {
        StorageManager storage = plugin().getStorageManager();
        // Fails at once if the plugin is using any other storage provider.
        assertInstanceOf(MySQLStorageProvider.class, storage.getActiveProvider());
        storage.loadAuctions().keySet().forEach(storage::removeAuction);
        // Alice's id is built as an offline-mode UUID from her name, so it matches the id her join
        // will have.
        String alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
        storage.loadSoldItems(alice).forEach(soldItem -> storage.removeSoldItem(soldItem.getId()));
        // The restart makes the plugin start from the emptied database.
        restart();
        run("join Alice", "hold Alice DIAMOND 2 Blue Gem", "Alice: /ah sell 25 1");
        // Only one listing exists, so the first key is its id.
        String id = plugin().getAuctionManager().getAuctions().keySet().iterator().next();
        restart();
        assertEquals(1, plugin().getStorageManager().loadAuctions().size());
        // The display name "Blue Gem", the quantity 2 and the price 25.0 all come back from MySQL.
        assertTrue(run("join Bob", "Bob: /ah", "show Bob").contains("[Bob view] 10 DIAMOND x2 \"Blue Gem\" | ᴘʀɪᴄᴇ 25.0"));
        run("join Alice", "Alice: /ah cancel " + id);
        // The cancel reached the database.
        assertTrue(plugin().getStorageManager().loadAuctions().isEmpty());
        run("hold Alice EMERALD", "Alice: /ah sell 25 1", "join Root op", "Root: /ah admin", "click Root 23", "click Root 0");
        restart();
        String returned = run("join Alice", "Alice: /ah return", "inv Alice");
        // The admin clicks before the restart left the emerald held for Alice, and the restart
        // shows it is stored.
        assertTrue(returned.contains("[Alice inv] 0 EMERALD x1"), returned);
        // Syncing all data twice to the JSON secondary keeps one copy of each transaction.
        run("join Bob", "money Bob 100", "hold Alice GOLD_INGOT", "Alice: /ah sell 25 1", "Bob: /ah", "click Bob 10", "click Bob 15",
                "join Root op", "Root: /ah admin", "click Root 25", "click Root 22", "click Root 24", "click Root 24");
        List<String> ids = Pattern.compile("\"id\": \"([^\"]+)\"").matcher(Files.readString(Path.of("plugins/PriteRex/data/transactions.json")))
                .results().map(match -> match.group(1)).toList();
        assertFalse(ids.isEmpty());
        // A set with the same size as the list means no transaction id occurs twice.
        assertEquals(ids.size(), new HashSet<>(ids).size(), ids.toString());
    }
}
