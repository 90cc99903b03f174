package cn.privalin.client;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Per-player health, food and armor snapshot cache.
 *
 * Freshness: a snapshot older than {@link #TTL_MS} reads as "no data", so a
 * player whose updates stop shows as unknown instead of a frozen stale number.
 */
public final class RemoteStats {

    public record Snapshot(double health, double maxHealth, int food, int armor, long receivedAt) {

        boolean fresh(long now) {
            // Inclusive: a snapshot received at 10000 ms is still fresh when read at 13000 but not
            // at 13001.
            return now - receivedAt <= TTL_MS;
        }
    }

    /** Snapshots older than this are reported as unknown. */
    private static final long TTL_MS = 3_000;

    /**
     * Stale snapshots are not evicted. They stay until overwritten or cleared, and size() counts
     * them.
     */
    private static final Map<UUID, Snapshot> CACHE = new HashMap<>();

    private RemoteStats() {
    }

    public static void update(UUID player, double health, double maxHealth, int food, int armor) {
        // Updates with no player are dropped.
        if (player == null) {
            return;
        }
        // Each update replaces the whole snapshot and restarts its freshness window.
        CACHE.put(player, new Snapshot(health, maxHealth, food, armor, System.currentTimeMillis()));
    }

    public static void clear() {
        CACHE.clear();
    }

    /** Number of cached snapshots, fresh or not. */
    public static int size() {
        return CACHE.size();
    }

    private static Snapshot fresh(UUID player) {
        if (player == null) {
            return null;
        }
        Snapshot snapshot = CACHE.get(player);
        return snapshot != null && snapshot.fresh(System.currentTimeMillis()) ? snapshot : null;
    }

    public static OptionalDouble health(UUID player) {
        Snapshot snapshot = fresh(player);
        return snapshot == null ? OptionalDouble.empty() : OptionalDouble.of(snapshot.health());
    }

    public static OptionalDouble maxHealth(UUID player) {
        Snapshot snapshot = fresh(player);
        return snapshot == null ? OptionalDouble.empty() : OptionalDouble.of(snapshot.maxHealth());
    }

    public static OptionalInt food(UUID player) {
        Snapshot snapshot = fresh(player);
        return snapshot == null ? OptionalInt.empty() : OptionalInt.of(snapshot.food());
    }

    public static OptionalInt armor(UUID player) {
        Snapshot snapshot = fresh(player);
        return snapshot == null ? OptionalInt.empty() : OptionalInt.of(snapshot.armor());
    }
}
