/*
 * Issues random tokens that each redeem once, for the payload bound at issue, until ttlMillis
 * after issue. Entries live in a concurrent map. issue first purges expired entries; if the map is
 * still at MAX_TOKENS it empties the map, which keeps memory bounded but voids every outstanding
 * token.
 */
package com.telrovio.shawer.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Single-use tokens that expire, each bound to a payload.
 */
final class OneTimeTokens {

    private record Entry(long expires, String payload) {
    }

    private final Map<String, Entry> tokens = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private final LongSupplier clock;

    /** Bounds a token flood: past this, every token is dropped. */
    static final int MAX_TOKENS = 10_000;

    OneTimeTokens(long ttlMillis, LongSupplier clock) {
        this.ttlMillis = ttlMillis;
        this.clock = clock;
    }

    /** Issue a token bound to {@code payload}. */
    String issue(String payload) {
        purge();
        if (tokens.size() >= MAX_TOKENS) {
            tokens.clear(); // a flood: restart rather than grow without bound
        }
        String token = SessionStore.randomToken(32);
        // A null payload is stored as an empty string, keeping null as redeem's answer for
        // refusal.
        tokens.put(token, new Entry(clock.getAsLong() + ttlMillis, payload == null ? "" : payload));
        return token;
    }

    /** Consume the token: single use, refused after expiry. */
    String redeem(String token) {
        if (token == null || token.isEmpty() || token.length() > 200) {
            return null;
        }
        // The token is removed before the expiry check, so even an expired attempt spends it.
        // remove is atomic, so only one of two concurrent redeems gets the payload.
        Entry entry = tokens.remove(token);
        return entry == null || entry.expires < clock.getAsLong() ? null : entry.payload;
    }

    /** Drop everything. */
    void clear() {
        tokens.clear();
    }

    int size() {
        return tokens.size();
    }

    private void purge() {
        long now = clock.getAsLong();
        tokens.values().removeIf(entry -> entry.expires < now);
    }
}
