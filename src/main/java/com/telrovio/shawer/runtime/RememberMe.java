/*
 * Issues and redeems persistent sign-in cookies of the form selector.validator, backed by the
 * CredentialStore. issue stores the validator's digest with the user, the admin flag and an expiry
 * that many days ahead. resume looks up the selector, compares digests in fixed time, then checks
 * expiry, the days setting and the user's state. It then rewrites the record with a fresh
 * validator and opens a SessionStore session. A failure tied to a known record deletes that record
 * and answers FORGET; a missing cookie or a store error answers NONE.
 */
package com.telrovio.shawer.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remember-me sign-ins: a persistent cookie shaped {@code selector.validator}, opening a browser
 * session without asking the password again.
 *
 * <p>At rest, only the validator's digest is stored, in the credential store, next to the user
 * it signs in and the moment it runs out.
 *
 * <p>Each use spends the validator and hands out another one; a selector presented with the
 * wrong validator is forgotten. The HTTP layer only carries the result of {@link #resume} to a
 * cookie, through {@link Resumed}, and applies what {@link Resumption#forget} asks for.
 */
final class RememberMe {

    private static final Logger log = LoggerFactory.getLogger(RememberMe.class);

    private final CredentialStore store;
    private final SessionStore sessions;
    private final LongSupplier clock;
    /**
     * Lifetime in days. Zero or less turns the feature off: issue returns null, and resume forgets
     * any cookie that still verifies.
     */
    private final int days;

    /**
     * What one use of a cookie produced: the new session's token, the new cookie value, the
     * moment (in clock milliseconds) the remembered sign-in runs out — unchanged by the use —
     * and the user.
     */
    record Resumed(String sessionToken, String rememberToken, long expiresAt, String user) {
    }

    /**
     * One use of a cookie: what it opened, if anything, and whether the cookie itself must go.
     */
    record Resumption(Resumed resumed, boolean forget) {

        /**
         * NONE leaves the cookie alone; FORGET asks the caller to delete it.
         */
        static final Resumption NONE = new Resumption(null, false);
        static final Resumption FORGET = new Resumption(null, true);
    }

    RememberMe(CredentialStore store, SessionStore sessions, LongSupplier clock, int days) {
        this.store = store;
        this.sessions = sessions;
        this.clock = clock;
        this.days = days;
    }

    /** True when the server lets the browser remember. */
    boolean isEnabled() {
        return days > 0;
    }

    int days() {
        return days;
    }

    /** Seconds a cookie keeps being worth saving, counted from now. */
    int secondsLeft(long expiresAt) {
        // Whole seconds, never negative: an expiry 90 500 ms ahead gives 90, and a past expiry
        // gives 0.
        return (int) Math.max(0L, (expiresAt - clock.getAsLong()) / 1000L);
    }

    /**
     * The cookie value to keep a sign-in in the browser: {@code selector.validator}. Only the
     * validator's digest enters the store. Returns {@code null} when the switch is off, or when
     * the store could not be written — the session itself is open either way.
     */
    String issue(String user, boolean admin) {
        if (!isEnabled()) {
            return null;
        }
        String selector = SessionStore.randomToken(32);
        String validator = SessionStore.randomToken(32);
        // The product is computed in long because of the L suffix, so large day counts do not
        // overflow int; 30 days adds 2 592 000 000 ms.
        long expires = clock.getAsLong() + days * 86_400_000L;
        try {
            // Expired records are swept on each issue; resume deletes only the expired records it
            // happens to meet.
            store.removeExpiredRemember(clock.getAsLong()); // the store does not keep the dead
            store.putRemember(new CredentialStore.RememberRecord(
                    selector, PasswordHasher.digest(validator), user, admin, expires));
        } catch (SQLException e) {
            log.warn("ShaWeR could not remember the sign-in of '{}' ({}); the session itself"
                    + " is open", AuthService.forLog(user), e.getMessage());
            return null;
        }
        log.info("ShaWeR remembered the sign-in of '{}' for {} day(s)", AuthService.forLog(user), days);
        // Only this returned value holds the plain validator.
        return selector + "." + validator;
    }

    /**
     * Opens a session from a remembered cookie, keeping the user, the administration flag and
     * the workspace. The cookie must go when it is malformed, unknown, does not match, has run
     * out, the switch is off, or the user is gone or locked. It is kept, opening nothing, when
     * there is no cookie or the store cannot be read.
     */
    Resumption resume(String cookie) {
        if (cookie == null || cookie.isEmpty()) {
            return Resumption.NONE;
        }
        String[] halves = split(cookie);
        if (halves == null) {
            // A cookie that does not even have the shape cannot be one of ours.
            return Resumption.FORGET;
        }
        String selector = halves[0];
        String validator = halves[1];
        try {
            // With an unknown selector there is nothing to delete.
            Optional<CredentialStore.RememberRecord> found = store.findRemember(selector);
            if (found.isEmpty()) {
                return Resumption.FORGET; // an unknown selector, or one that already died
            }
            CredentialStore.RememberRecord record = found.get();
            // The validator is checked before expiry, so a mismatched cookie on an expired record
            // is still deleted and logged as a mismatch.
            if (!same(PasswordHasher.digest(validator), record.validatorDigest())) {
                // A known selector with another validator: forget that sign-in.
                store.removeRemember(selector);
                log.warn("ShaWeR refused a remembered sign-in whose secret did not match, and forgot"
                        + " it (user '{}')", AuthService.forLog(record.user()));
                return Resumption.FORGET;
            }
            long now = clock.getAsLong();
            // Expiry is inclusive: a record whose expiresAt equals now is already dead.
            if (record.expiresAt() <= now) {
                store.removeRemember(selector);
                return Resumption.FORGET;
            }
            // The switch is consulted only after the cookie proves genuine, so turning it off
            // deletes records one at a time as their cookies come back; forgetUser(null) removes
            // them all at once.
            if (!isEnabled()) {
                store.removeRemember(selector);
                log.info("ShaWeR forgot a remembered sign-in: {}=0", ShawerSettings.REMEMBER_DAYS);
                return Resumption.FORGET;
            }
            Optional<CredentialStore.UserRecord> user = store.find(record.user());
            // A lockedUntil later than now means locked; a past value lets the sign-in through.
            if (user.isEmpty() || user.get().lockedUntil() > now) {
                store.removeRemember(selector);
                log.warn("ShaWeR refused a remembered sign-in: the user '{}' no longer exists or is"
                        + " locked", AuthService.forLog(record.user()));
                return Resumption.FORGET;
            }
            // The admin flag comes from the current user record, not the remembered one, so a
            // change of rights applies to the next resume.
            boolean admin = user.get().admin();
            // The session carries the workspace key read from the store at this moment, before
            // the validator is spent, so a failing read keeps the cookie worth a retry.
            String workspaceKey = store.workspaceKey(record.user());

            // Spends this validator and hands out another one; the original expiry stays.
            String rotated = SessionStore.randomToken(32);
            // Rewritten under the same selector with the old expiresAt. The previous validator
            // stops matching, and repeated use never extends the sign-in beyond the days counted
            // at issue.
            store.putRemember(new CredentialStore.RememberRecord(
                    selector, PasswordHasher.digest(rotated), record.user(), admin, record.expiresAt()));

            String sessionToken = sessions.open(record.user(), admin, workspaceKey);
            log.info("ShaWeR opened a browser session for '{}' from a remembered sign-in",
                    AuthService.forLog(record.user()));
            return new Resumption(new Resumed(sessionToken, selector + "." + rotated, record.expiresAt(),
                    record.user()), false);
        } catch (SQLException e) {
            // The cookie is kept when the store fails.
            log.info("ShaWeR could not read the remembered sign-ins ({}); the browser signs in again",
                    e.getMessage());
            // A store failure leaves the cookie in place, so a later request can try again.
            return Resumption.NONE;
        }
    }

    /** Forgets the sign-in kept in the cookie. A cookie that is not ours is left alone. */
    void forget(String cookie) {
        // A malformed cookie returns here without touching the store.
        String[] halves = split(cookie);
        if (halves == null) {
            return;
        }
        try {
            store.removeRemember(halves[0]);
        } catch (SQLException e) {
            log.warn("ShaWeR could not forget a remembered sign-in ({})", e.getMessage());
        }
    }

    /**
     * Forgets the sign-ins remembered by one user — or by all, when {@code user} is
     * {@code null}. Returns how many there were.
     */
    int forgetUser(String user) {
        try {
            return user == null ? store.removeAllRemember() : store.removeRememberOfUser(user);
        } catch (SQLException e) {
            log.warn("ShaWeR could not forget the remembered sign-ins ({})", e.getMessage());
            return 0;
        }
    }

    /** Splits the cookie into its two parts, or {@code null} when it is not {@code selector.validator}. */
    private static String[] split(String cookie) {
        if (cookie == null || cookie.isEmpty() || cookie.length() > 200) {
            return null;
        }
        int dot = cookie.indexOf('.');
        // The cookie needs exactly one dot with text on both sides: "a.b" splits, while ".b", "a."
        // and "a.b.c" are rejected.
        if (dot <= 0 || dot == cookie.length() - 1 || cookie.indexOf('.', dot + 1) >= 0) {
            return null;
        }
        return new String[]{cookie.substring(0, dot), cookie.substring(dot + 1)};
    }

    /** Comparison in fixed time: a digest is still a secret at rest. */
    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
