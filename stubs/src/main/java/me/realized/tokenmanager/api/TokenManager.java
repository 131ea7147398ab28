// Stand-in for the TokenManager plugin and its API: tokens kept per player id; a removal larger than
// the balance is refused.
package me.realized.tokenmanager.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TokenManager extends JavaPlugin {
    private static TokenManager instance;
    private final Map<UUID, Long> tokens = new HashMap<>();

    public static TokenManager getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    /** Stand-in only: the stand-in server's `tokens` console line. */
    public void setTokens(UUID playerId, long amount) {
        tokens.put(playerId, amount);
    }

    public Optional<Long> getTokens(Player player) {
        return Optional.of(tokens.getOrDefault(player.getUniqueId(), 0L));
    }

    public boolean removeTokens(Player player, long amount) {
        long balance = getTokens(player).get();
        if (amount < 0 || balance < amount) return false;
        tokens.put(player.getUniqueId(), balance - amount);
        return true;
    }

    public boolean addTokens(Player player, long amount) {
        if (amount < 0) return false;
        tokens.put(player.getUniqueId(), getTokens(player).get() + amount);
        return true;
    }
}
