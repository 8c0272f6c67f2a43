/*
 * Keeps browser sessions in a concurrent map keyed by the SHA-256 hex digest of the cookie token,
 * so open returns the token once and the map never stores it. find drops a session that has been
 * idle longer than idleMillis or has lived longer than maxMillis. touch resets the idle clock, and
 * only touch keeps an active session alive. OneTimeTokens and RememberMe also draw their secrets
 * from randomToken.
 */
package com.telrovio.shawer.runtime;

import com.telrovio.shawer.api.WebSession;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * In-memory browser sessions, indexed by a digest of their token.
 */
final class SessionStore {

    // The live session the extensions see.
    static final class Session implements WebSession {

        private final String id;
        private final String user;
        private final boolean admin;
        private final String workspaceKey;
        private final String csrf;
        private final long created;
        /**
         * Volatile because touch writes it while find reads it, possibly from other request
         * threads.
         */
        private volatile long lastAction;

        Session(String id, String user, boolean admin, String workspaceKey, String csrf, long now) {
            this.id = id;
            this.user = user;
            this.admin = admin;
            this.workspaceKey = workspaceKey;
            this.csrf = csrf;
            this.created = now;
            this.lastAction = now;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public String user() {
            return user;
        }

        @Override
        public boolean isAdmin() {
            return admin;
        }

        @Override
        public String workspaceKey() {
            return workspaceKey;
        }

        @Override
        public String csrfToken() {
            return csrf;
        }

        @Override
        public String toString() {
            // Shows only the id and the user, never the CSRF token or the workspace key.
            return "Session[" + id + ", " + user + "]";
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** key(token) → session. The token travels in the cookie; the store holds only its digest. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final LongSupplier clock;
    private final long idleMillis;
    private final long maxMillis;

    SessionStore(LongSupplier clock, long idleMillis, long maxMillis) {
        this.clock = clock;
        this.idleMillis = idleMillis;
        this.maxMillis = maxMillis;
    }

    /** A secret token of {@code bytes} random bytes, url-safe. */
    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        // 32 bytes give 43 url-safe Base64 characters without padding, well under the
        // 200-character cap that find and the other token readers apply.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The index key for a token: a digest, so the map never holds the secret itself. */
    private static String key(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Opens a session and returns the token to put in the cookie. */
    String open(String user, boolean admin, String workspaceKey) {
        String token = randomToken(32);
        long now = clock.getAsLong();
        // The id is 8 random bytes in hex (16 characters), separate from the token, so the
        // WebSession can expose it without revealing the cookie. Each session also gets its own
        // CSRF token.
        sessions.put(key(token), new Session(
                HexFormat.of().formatHex(randomBytes(8)),
                user, admin, workspaceKey, randomToken(32), now));
        return token;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** The session behind a cookie, or empty when unknown, idle or expired. */
    Optional<Session> find(String token) {
        // Empty or over-long tokens are refused before any hashing.
        if (token == null || token.isEmpty() || token.length() > 200) {
            return Optional.empty();
        }
        String k = key(token);
        Session session = sessions.get(k);
        if (session == null) {
            return Optional.empty();
        }
        long now = clock.getAsLong();
        // With idle 30 min and max 8 h, a session last used 31 min ago is dropped, and so is one
        // opened 8 h 1 min ago even if it was used a second ago. find does not renew lastAction;
        // the caller calls touch.
        if (now - session.lastAction > idleMillis || now - session.created > maxMillis) {
            sessions.remove(k);
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /** Renews the idle clock. */
    void touch(Session session) {
        session.lastAction = clock.getAsLong();
    }

    /** Sign out. */
    void revoke(String token) {
        if (token != null) {
            sessions.remove(key(token));
        }
    }

    /** Signs out every session of a user and returns how many there were. */
    int revokeUser(String user) {
        int count = 0;
        // Scans every session, because the map is keyed by token digest, not by user. Removing
        // through the iterator of a ConcurrentHashMap view is permitted.
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().user.equals(user)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    int revokeAll() {
        int count = sessions.size();
        sessions.clear();
        return count;
    }

    int count() {
        return sessions.size();
    }
}
