/*
 * Starts the plugin with its default setup and checks the enable banner, the config.yml and
 * gui.yml it writes, the help shown to a player, and the refusal sent to the console. It then lets
 * the server run until the version notice prints, and after stopping checks the disable log line.
 */
package org.PriteRex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartupTest extends StandInTest {
    @Test
    void startWritesConfigAndGuiAndAnswersPlayersAndRefusesConsole() {
        assertTrue(server.getLines().contains("[console] []=====[Enabling PriteRex]=====[]"));
        assertTrue(new File("plugins/PriteRex/config.yml").isFile());
        assertTrue(new File("plugins/PriteRex/gui.yml").isFile());
        // The console sends "ah" without a slash, the form the refusal answers.
        String out = run("join Alice", "Alice: /ah help", "console: ah");
        assertTrue(out.contains("[Alice] === PriteRex Help ==="), out);
        assertTrue(out.contains("[console] This command can only be used by players!"), out);
        // The version notice appears only in the output of the waited period, not during startup.
        assertTrue(run("wait 60").contains("[console] |   You are running the latest version: v1.0"));
        // Calling stop here is followed by the base class's second stop after the test.
        server.stop();
        // getLines still returns the output after stop, so the disable message can be read.
        assertTrue(server.getLines().contains("[log INFO] [PriteRex] Disabled!"));
    }
}
