package org.PriteRex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/**
 * Starts the plugin in the stand-in server, as start.sh does, on a fresh plugins/ folder, and runs
 * console lines against it.
 */
public abstract class StandInTest {
    protected StandInServer server;

    @BeforeEach
    protected void startServer() throws Exception {
        deleteTree(new File("plugins").toPath());
        beforeStart();
        server = StandInServer.start(null);
    }

    /** Runs before the server starts; a test class may write plugins/PriteRex/config.yml here. */
    protected void beforeStart() throws IOException {
    }

    @AfterEach
    protected void stopServer() {
        server.stop();
    }

    protected void restart() throws Exception {
        server.stop();
        server = StandInServer.start(null);
    }

    /** Runs the lines and returns what they printed, one event a line. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            server.run(line).forEach(printed -> out.append(printed).append('\n'));
        }
        return out.toString();
    }

    protected PriteRex plugin() {
        return (PriteRex) Bukkit.getPluginManager().getPlugin("PriteRex");
    }

    protected static void writeConfig(String yaml) throws IOException {
        Path config = Path.of("plugins", "PriteRex", "config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, yaml);
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
