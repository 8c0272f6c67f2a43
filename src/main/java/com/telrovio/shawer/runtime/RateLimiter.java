/*
 * Keeps, for each key, the times of its recent failures in a deque, and reports the key blocked
 * once maxFailures of them fall inside the trailing window. Each deque is guarded by its own
 * monitor. Before any count or insert, trim drops the times older than now minus windowMillis.
 */
package com.telrovio.shawer.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Throttles repeated failures per key. Only failures are recorded. State lives in memory and
 * is bounded.
 */
final class RateLimiter {

    /** Hard cap on tracked keys, to bound memory even under a distributed flood. */
    static final int MAX_KEYS = 10_000;

    private final Map<String, Deque<Long>> failures = new ConcurrentHashMap<>();
    private final int maxFailures;
    private final long windowMillis;
    private final LongSupplier clock;

    RateLimiter(int maxFailures, long windowMillis, LongSupplier clock) {
        this.maxFailures = maxFailures;
        this.windowMillis = windowMillis;
        this.clock = clock;
    }

    /** True while the key has reached the failure budget inside the window. */
    boolean isBlocked(String key) {
        Deque<Long> times = failures.get(key);
        if (times == null) {
            return false;
        }
        synchronized (times) {
            trim(times);
            // With maxFailures 5 and a 60 s window, the fifth failure within a minute blocks the
            // key until the oldest failure is more than a minute old.
            return times.size() >= maxFailures;
        }
    }

    /** Record one failure for the key. No-op past the key cap. */
    void recordFailure(String key) {
        // At the cap, a new key first triggers a sweep of keys whose failures have all aged out.
        // If that frees no room, the failure is not recorded and the key stays unblocked.
        if (failures.size() >= MAX_KEYS && !failures.containsKey(key)) {
            // Drop the keys that no longer carry an active failure before refusing new ones.
            // Each key is dropped inside the map's own update, so a failure being recorded for it
            // at the same moment is never detached.
            for (String other : failures.keySet()) {
                failures.computeIfPresent(other, (k, times) -> {
                    synchronized (times) {
                        trim(times);
                        return times.isEmpty() ? null : times;
                    }
                });
            }
            if (failures.size() >= MAX_KEYS) {
                return;
            }
        }
        // Created and filled in one update, so a sweep never sees this key's deque empty.
        failures.compute(key, (k, times) -> {
            Deque<Long> kept = times == null ? new ArrayDeque<>() : times;
            synchronized (kept) {
                trim(kept);
                kept.addLast(clock.getAsLong());
            }
            return kept;
        });
    }

    /** Forget everything. */
    void clear() {
        failures.clear();
    }

    private void trim(Deque<Long> times) {
        long limit = clock.getAsLong() - windowMillis;
        while (!times.isEmpty() && times.peekFirst() < limit) {
            times.removeFirst();
        }
    }
}
