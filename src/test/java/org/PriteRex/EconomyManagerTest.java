/*
 * Checks that EconomyManager reads and changes a player's balance the same way through each of its
 * three providers. The config below makes tokenmanager the default and enables all three
 * providers. Console lines then give Alice 50 in each currency. The test switches the default
 * provider to each type in turn and runs one fixed sequence of checks and changes against it.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.PriteRex.economy.EconomyManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EconomyManagerTest extends StandInTest {
    @Override
    protected void beforeStart() throws IOException {
        // This is written before the server starts, so on its first enable the plugin starts with
        // tokenmanager as the default and can switch to vault or playerpoints.
        writeConfig("economy:\n  defaultProvider: tokenmanager\n  enableVault: true\n"
                + "  enablePlayerPoints: true\n  enableTokenManager: true\n");
    }

    @Test
    void balancesAreReadAndChangedThroughEachProvider() {
        // Each console line sets Alice's balance in a different currency to 50, so every provider
        // starts the loop with the same amount.
        run("join Alice", "money Alice 50", "points Alice 50", "tokens Alice 50");
        Player alice = Bukkit.getOnlinePlayers().iterator().next();
        EconomyManager economy = plugin().getEconomyManager();
        assertEquals("tokenmanager", economy.getDefaultProviderType());
        // The provider type is passed as each assertion's message, so a failure names the provider
        // it came from.
        Map.of("vault", "$35.00", "playerpoints", "35 points", "tokenmanager", "35 tokens").forEach((type, formatted) -> {
            assertTrue(economy.setDefaultProviderType(type), type);
            assertEquals(50, economy.getBalance(alice), type);
            assertTrue(economy.has(alice, 50), type);
            // A withdrawal larger than the balance is refused and leaves 50. Then 50 − 20 + 5
            // gives the 35 checked below.
            assertFalse(economy.withdraw(alice, 60), type);
            assertTrue(economy.withdraw(alice, 20), type);
            assertTrue(economy.deposit(alice, 5), type);
            assertEquals(35, economy.getBalance(alice), type);
            assertFalse(economy.has(alice, 36), type);
            // The same balance of 35 is rendered by each provider's own format, e.g. "$35.00" for
            // vault and "35 tokens" for tokenmanager.
            assertEquals(formatted, economy.format(economy.getBalance(alice)), type);
        });
    }
}
