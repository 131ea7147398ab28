/*
 * Plays whole auction-house sessions through scripted console lines and checks the text each run
 * returns, along with balances, the transaction log and the auction manager. Players are added
 * with join and money, items are put in hand with hold, GUI slots are pressed with click, and
 * inventories are printed with inv. The tests cover browsing and filters, listing rules and fees,
 * buying through a confirm screen, cancelling, search, storage, recommendations across a restart,
 * help and tab completion, and opening the GUI from signs, containers and entities.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The auction house, run from the console as players do. */
class AuctionHouseTest extends StandInTest {
    @Override
    protected void beforeStart() throws IOException {
        // Written before start: a zero cooldown lets one player list many items back to back, and
        // CustomModelData becomes a blacklisted tag, which the sell test relies on.
        writeConfig("cooldown: 0\nitemBlacklist:\n  nbtTags: [CustomModelData]\n");
    }

    private void sell(String player, String material, int price) {
        // Lists one of the held item for one hour at the given price.
        run("hold " + player + " " + material, player + ": /ah sell " + price + " 1");
    }

    private String listingId(String player) {
        // Tab completion after "/ah cancel " yields the player's listing IDs; stripping the prefix
        // leaves just the ID when the player has a single listing.
        return run("tab " + player + " /ah cancel ").replace("[" + player + " tab] ", "").trim();
    }

    @Test
    void browsesPagesSortsRefreshesAndFilters() {
        run("join Alice", "join Bob");
        // 29 listings priced 10 to 38 do not fit on one page, so the house opens on page 1 of 2.
        for (int i = 0; i < 29; i++) {
            sell("Alice", "DIAMOND", 10 + i);
        }
        assertTrue(run("Bob: /ah").contains("Bob opened \"ᴀᴜᴄᴛɪᴏɴ ᴘᴀɢᴇ ₁ ᴏғ ₂\""));
        assertTrue(run("click Bob 53").contains("ᴀᴜᴄᴛɪᴏɴ ᴘᴀɢᴇ ₂ ᴏғ ₂"));
        assertTrue(run("click Bob 45").contains("ᴀᴜᴄᴛɪᴏɴ ᴘᴀɢᴇ ₁ ᴏғ ₂"));
        // Slot 48 sorts by highest price, which puts the 38 listing in the first listing slot, 10.
        run("click Bob 48");
        String sorted = run("show Bob");
        assertTrue(sorted.contains("ʜɪɢʜᴇsᴛ ᴘʀɪᴄᴇ sᴇʟᴇᴄᴛᴇᴅ"), sorted);
        assertTrue(sorted.contains("[Bob view] 10 DIAMOND x1 \"\" | ᴘʀɪᴄᴇ 38.0"), sorted);
        assertTrue(run("click Bob 49").contains("ᴀᴜᴄᴛɪᴏɴ ʜᴏᴜsᴇ ʀᴇғʀᴇsʜᴇᴅ"));
        // The Weapons filter chosen at slot 11 hides every diamond.
        run("click Bob 52");
        assertTrue(run("click Bob 11").contains("ɴᴏᴡ ғɪʟᴛᴇʀɪɴɢ ʙʏ Weapons"));
        assertFalse(run("show Bob").contains("DIAMOND"));
        assertTrue(run("click Bob 47").contains("Bob opened \"ᴇxᴘɪʀᴇᴅ ɪᴛᴇᴍs ᴘᴀɢᴇ ₁ ᴏғ ₁\""));
    }

    @Test
    void sellListsAndRefusedListingKeepsItemAndFee() throws Exception {
        run("join Alice", "join Bob", "money Alice 100", "money Bob 100");
        // A flat fee of 5 is taken when a listing goes up, so Alice falls from 100 to 95.
        plugin().getConfig().set("flatFee", 5.0);
        assertTrue(run("Alice: /ah sell 10 1").contains("Hold a valid item to sell!"));
        run("hold Alice EMERALD");
        assertTrue(run("Alice: /ah sell 0 1").contains("Price must be between 1.0 and 1000000.0!"));
        assertTrue(run("Alice: /ah sell 10 0").contains("Duration must be greater than 0 hours!"));
        String listed = run("Alice: /ah sell 10 1");
        assertTrue(listed.contains("[broadcast] Alice listed EMERALD for 10.0!"), listed);
        assertTrue(listed.contains("[Alice actionbar] You have listed Emerald for 10.00"), listed);
        assertTrue(Files.readString(Path.of("plugins/PriteRex/transactions.log")).contains("Alice listed EMERALD for 10.0 with fee 5.0"));
        assertTrue(run("inv Alice").contains("balance $95.00"));
        // The same named item from another player is flagged by the anti-dupe rule: no fee, item
        // kept. A plain stack that another player listed too is not.
        run("hold Alice DIAMOND 1 Gem", "Alice: /ah sell 10 1");
        String refused = run("hold Bob DIAMOND 1 Gem", "Bob: /ah sell 10 1", "inv Bob");
        assertTrue(refused.contains("sᴇᴄᴜʀɪᴛʏ sʏsᴛᴇᴍ ʜᴀs ᴅᴇᴛᴇᴄᴛᴇᴅ"), refused);
        assertTrue(refused.contains("[Bob inv] 0 DIAMOND x1 \"Gem\"") && refused.contains("balance $100.00"), refused);
        assertFalse(refused.contains("[broadcast]"), refused);
        assertTrue(run("hold Bob EMERALD", "Bob: /ah sell 10 1").contains("[broadcast] Bob listed EMERALD for 10.0!"));
        // A tag that config.yml blacklists is refused.
        run("hold Alice IRON_INGOT");
        // CustomModelData is set on the held stack through its meta, which trips the tag
        // blacklisted in beforeStart.
        ItemStack held = Bukkit.getPlayer(playerId("Alice")).getInventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        meta.setCustomModelData(7);
        held.setItemMeta(meta);
        assertTrue(run("Alice: /ah sell 10 1").contains("ᴛʜɪs ɪᴛᴇᴍ ʜᴀs ᴀ ʙʟᴀᴄᴋʟɪsᴛᴇᴅ ɴʙᴛ ᴛᴀɢ"));
        // A 500 fee is more than Bob's 95 left after his own listing fee, so the listing is
        // refused.
        plugin().getConfig().set("flatFee", 500.0);
        assertTrue(run("hold Bob GOLD_INGOT", "Bob: /ah sell 10 1").contains("Insufficient funds for fee: 500.0!"));
    }

    @Test
    void buysThroughConfirmScreenAndRefusesWhatItMust() {
        // Carol's 5 cannot cover 200, and Alice starts at 0, so her later balance shows exactly
        // what the sale paid her.
        run("join Alice", "join Bob", "join Carol", "money Alice 0", "money Bob 1000", "money Carol 5");
        sell("Alice", "DIAMOND", 200);
        assertTrue(run("Alice: /ah", "click Alice 10").contains("ʏᴏᴜ ᴄᴀɴɴᴏᴛ ʙᴜʏ ʏᴏᴜʀ ᴏᴡɴ ᴀᴜᴄᴛɪᴏɴ"));
        assertTrue(run("Carol: /ah", "click Carol 10", "click Carol 15").contains("ʏᴏᴜ ᴅᴏ ɴᴏᴛ ʜᴀᴠᴇ ᴇɴᴏᴜɢʜ ᴍᴏɴᴇʏ"));
        // Carol leaves a confirm screen open on the diamond and then gets enough money, but Bob
        // buys first.
        run("Carol: /ah", "click Carol 10", "money Carol 500");
        String bought = run("Bob: /ah", "click Bob 10", "click Bob 15", "inv Bob", "inv Alice");
        assertTrue(bought.contains("[Alice] [PriteRex] Your auction for Diamond was sold to Bob for 200.00"), bought);
        assertTrue(bought.contains("[Bob] [PriteRex] You purchased Diamond from Alice for 200.00"), bought);
        assertTrue(bought.contains("[Bob inv] 0 DIAMOND x1") && bought.contains("[Bob inv] balance $800.00"), bought);
        // Alice goes from 0 to 190 on a 200 sale, so 10 of the price never reaches the seller,
        // while Bob pays the full 200.
        assertTrue(bought.contains("[Alice inv] balance $190.00"), bought);
        // Carol's stale confirm click finds the listing gone and takes none of her 500.
        assertTrue(run("click Carol 15").contains("ᴇʀʀᴏʀ ᴀᴜᴄᴛɪᴏɴ ɴᴏᴛ ғᴏᴜɴᴅ"));
        assertTrue(run("inv Carol").contains("balance $500.00"));
        // A click in Bob's own inventory below the confirm screen buys nothing; with his inventory
        // full, what he buys drops at his feet.
        sell("Alice", "GOLD_INGOT", 10);
        run("fill Bob DIRT", "Bob: /ah", "click Bob 10");
        // An empty string means the click produced no output at all.
        assertEquals("", run("click Bob 42"));
        String full = run("click Bob 15", "inv Bob");
        // Bob pays 10 more, going from 800 to 790, and the item drops because DIRT fills every
        // slot.
        assertTrue(full.contains("[Bob drop] GOLD_INGOT x1") && full.contains("[Bob inv] balance $790.00"), full);
    }

    @Test
    void cancelsByIdAndFromYourItems() {
        run("join Alice", "join Bob");
        sell("Alice", "DIAMOND", 20);
        // The ID is read from Alice's tab completion before each cancel. Bob is refused as not the
        // seller, and Alice's own cancel then returns the diamond.
        String cancelled = run("Bob: /ah cancel " + listingId("Alice"), "Alice: /ah cancel " + listingId("Alice"), "inv Alice");
        assertTrue(cancelled.contains("[Bob] ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ᴛʜᴇ sᴇʟʟᴇʀ ᴏғ ᴛʜɪs ᴀᴜᴄᴛɪᴏɴ"), cancelled);
        assertTrue(cancelled.contains("[Alice inv] 0 DIAMOND x1"), cancelled);
        assertEquals(0L, plugin().getAuctionManager().getLastListingTime(playerId("Alice")));
        run("hold Alice GOLD_INGOT 2", "Alice: /ah sell 20 1");
        // Without an ID, cancel opens Alice's items instead, where slot 10 picks the listing and
        // 15 confirms.
        assertTrue(run("Alice: /ah cancel").contains("Alice opened \"ʏᴏᴜʀ ɪᴛᴇᴍs ᴘᴀɢᴇ ₁ ᴏғ ₁\""));
        String confirmed = run("click Alice 10", "click Alice 15", "inv Alice");
        assertTrue(confirmed.contains("ᴀᴜᴄᴛɪᴏɴ ᴄᴀɴᴄᴇʟᴇᴅ") && confirmed.contains("GOLD_INGOT x2"), confirmed);
        // With a full inventory, the returned item drops at the seller's feet, both ways.
        run("hold Alice EMERALD 3", "Alice: /ah sell 20 1", "fill Alice DIRT");
        assertTrue(run("Alice: /ah cancel " + listingId("Alice")).contains("[Alice drop] EMERALD x3"));
        run("hold Alice APPLE 4", "Alice: /ah sell 20 1", "fill Alice DIRT");
        assertTrue(run("Alice: /ah cancel", "click Alice 10", "click Alice 15").contains("[Alice drop] APPLE x4"));
        assertTrue(plugin().getAuctionManager().getAuctions().isEmpty());
    }

    @Test
    void searchesByMaterialAndSeller() {
        run("join Alice", "join Bob");
        sell("Alice", "DIAMOND", 20);
        sell("Alice", "GOLD_INGOT", 30);
        String found = run("Bob: /ah search dia", "show Bob");
        assertTrue(found.contains("DIAMOND x1") && !found.contains("GOLD_INGOT"), found);
        // Clicking a result opens a screen that shows the gold at slot 13.
        assertTrue(run("Bob: /ah search gold", "click Bob 10", "show Bob").contains("[Bob view] 13 GOLD_INGOT x1"));
        // The first 8 characters of Alice's UUID match her listings as seller, across both
        // materials.
        String bySeller = run("Bob: /ah search " + playerId("Alice").toString().substring(0, 8), "show Bob");
        assertTrue(bySeller.contains("DIAMOND x1") && bySeller.contains("GOLD_INGOT x1"), bySeller);
    }

    @Test
    void storageDepositsAndRetrieves() {
        // Slot 51 of the auction house opens storage, and slot 47 there deposits the held stack;
        // with nothing held it only asks for an item.
        run("join Alice", "Alice: /ah", "click Alice 51");
        assertTrue(run("click Alice 47").contains("ʜᴏʟᴅ ᴀɴ ɪᴛᴇᴍ ᴛᴏ ᴅᴇᴘᴏsɪᴛ"));
        String deposited = run("hold Alice EMERALD 5", "click Alice 47", "show Alice", "inv Alice");
        // The deposit takes the whole stack of 5 out of hand and shows it at storage slot 10, and
        // clicking it gives all 5 back.
        assertTrue(deposited.contains("[Alice view] 10 EMERALD x5") && !deposited.contains("[Alice inv] 0 EMERALD"), deposited);
        assertTrue(run("click Alice 10", "inv Alice").contains("[Alice inv] 0 EMERALD x5"));
        // With a full inventory, the retrieved item drops at the player's feet.
        run("hold Alice GOLD_INGOT 3", "click Alice 47", "fill Alice DIRT");
        assertTrue(run("click Alice 10").contains("[Alice drop] GOLD_INGOT x3"));
    }

    @Test
    void recommendsPurchaseHistoryFirstAndBuysThroughConfirm() throws Exception {
        run("join Alice", "join Bob", "money Bob 1000");
        sell("Alice", "DIAMOND", 20);
        // Bob's purchase before restart() is what the recommendations read after it, so the
        // history outlives the restart.
        run("Bob: /ah", "click Bob 10", "click Bob 15");
        restart();
        run("join Alice", "join Bob", "money Bob 1000");
        sell("Alice", "DIAMOND", 21);
        sell("Alice", "GOLD_INGOT", 22);
        String shown = run("Bob: /ah recommend", "show Bob");
        assertTrue(shown.contains("[Bob view] 0 DIAMOND x1 \"\" |  | ------------------------ | ✦ Based on your previous purchases"), shown);
        assertTrue(shown.contains("GOLD_INGOT x1 \"\" |  | ------------------------ | ✦ Recently listed item"), shown);
        // Splitting on DIAMOND yields one more piece than there are matches, so this checks that
        // exactly one diamond is in view.
        assertEquals(1, shown.split("DIAMOND").length - 1, shown);
        // Slot 31 refreshes, slot 0 picks the recommended diamond and 15 confirms, and slot 35
        // then returns to the main auction house.
        assertTrue(run("click Bob 31").contains("ʀᴇᴄᴏᴍᴍᴇɴᴅᴀᴛɪᴏɴs ʀᴇғʀᴇsʜᴇᴅ"));
        assertTrue(run("click Bob 0", "click Bob 15").contains("Your auction for Diamond was sold to Bob for 21.00"));
        assertTrue(run("Bob: /ah rec", "click Bob 35").contains("Bob opened \"ᴀᴜᴄᴛɪᴏɴ ᴘᴀɢᴇ ₁ ᴏғ ₁\""));
        // The setting is read when the command runs, so turning it off in the live config takes
        // effect without a restart.
        plugin().getConfig().set("recommendation.enabled", false);
        assertTrue(run("Bob: /ah recommendations").contains("ʀᴇᴄᴏᴍᴍᴇɴᴅᴀᴛɪᴏɴs ᴀʀᴇ ɴᴏᴛ ᴇɴᴀʙʟᴇᴅ"));
    }

    @Test
    void answersHelpHistoryUnknownConsoleAndTab() {
        // A minus before the permission takes it away from Alice, while Root joins as op.
        run("join Alice", "join Root op", "perm Alice -priterex.use");
        assertTrue(run("Alice: /ah help").contains("[Alice] You do not have permission!"));
        String admin = run("Root: /ah help", "Root: /ah history", "Root: /ah nonsense", "console: ah help");
        assertTrue(admin.contains("[Root] /ah admin - Open the admin GUI panel"), admin);
        assertTrue(admin.contains("[Root] History feature not implemented yet!"), admin);
        assertTrue(admin.contains("[Root] Unknown command! Use /ah help for available commands."), admin);
        assertTrue(admin.contains("[console] This command can only be used by players!"), admin);
        // Root, as op, gets both subcommands that start with "se", while Alice, lacking
        // priterex.use, gets an empty completion.
        assertEquals("[Root tab] sell, search\n", run("tab Root /ah se"));
        assertEquals("[Alice tab] \n", run("tab Alice /ah "));
    }

    @Test
    void opensFromSignContainerAndEntity() {
        run("join Alice");
        // A sign reading [Auction], a container titled with the auction name and an entity of that
        // name each open the house, while the other texts open nothing.
        assertTrue(run("sign Alice [Auction]").contains("Alice opened \"ᴀᴜᴄᴛɪᴏɴ ᴘᴀɢᴇ ₁ ᴏғ ₁\""));
        assertTrue(run("chest Alice §6Auction House").contains("Alice opened"));
        assertTrue(run("hit Alice Auction House").contains("Alice opened"));
        assertFalse(run("sign Alice [Shop]", "chest Alice Storage").contains("opened"));
    }

    private static UUID playerId(String name) {
        // Builds the name-based UUID the server gives an offline-mode player, so tests can reach
        // players and their listings by name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
