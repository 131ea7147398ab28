// Stand-in for PlayerPoints' API: points kept per player id; a take larger than the balance is
// refused.
package org.black_ixx.playerpoints;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new HashMap<>();

    /** Stand-in only: the stand-in server's `points` console line. */
    public void set(UUID playerId, int amount) {
        points.put(playerId, amount);
    }

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    public boolean take(UUID playerId, int amount) {
        if (amount < 0 || look(playerId) < amount) return false;
        points.put(playerId, look(playerId) - amount);
        return true;
    }

    public boolean give(UUID playerId, int amount) {
        if (amount < 0) return false;
        points.put(playerId, look(playerId) + amount);
        return true;
    }
}
