/*
 * The console's user administration and the sign-in decisions, over a real CredentialStore on an
 * in-memory H2 database that the test can lock as the console would.
 */
package com.telrovio.shawer.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test builds a CredentialStore on a fresh in-memory H2 database, sets users up through
 * AuthAdmin, and checks the outcomes that AuthService, RememberMe and SessionStore report. Two
 * pieces of state are shared with the code under test. The connector reads `locked` on every open,
 * and the services read `clock` through `clock::get`, so a test can move time forward without
 * waiting. Two-factor codes are computed directly with Totp, so each test knows the code the
 * service will accept.
 */
class AuthServiceTest {

    /**
     * This is 13 characters, which clears the 10-character minimum in
     * PasswordHasher.policyViolation.
     */
    static final String PASSWORD = "correct horse";

    /**
     * CredentialStore opens a new connection for each call, so setting this makes every later
     * store call throw, as a locked console would.
     */
    final AtomicBoolean locked = new AtomicBoolean();
    /**
     * The clock starts at real time, so a code computed from System.currentTimeMillis and one
     * computed from clock fall in the same 30-second step until the test advances the clock.
     */
    final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    CredentialStore store;

    /** A CDF of its own for each test; opening it fails while the test has it locked. */
    static CredentialStore store(AtomicBoolean locked, String url) throws SQLException {
        // The lambda checks the flag before each connection is opened, not once when the store is
        // built.
        CredentialStore store = new CredentialStore(() -> {
            if (locked.get()) {
                throw new SQLException("The BroadSQL console is locked.");
            }
            return DriverManager.getConnection(url);
        });
        // The schema is created here while `locked` is still false, because every test instance
        // starts with a new flag.
        store.ensureSchema();
        return store;
    }

    @BeforeEach
    void open() throws SQLException {
        // A random name keeps tests from sharing a database. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections, so the tables from ensureSchema are still there
        // after each store call closes its connection.
        store = store(locked, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    AuthAdmin admin() {
        // These settings return null for every key.
        return new AuthAdmin(store, new ShawerSettings(key -> null));
    }

    AuthService service(Map<String, String> ini) {
        // A missing key reads as null, because Map.get returns null for a key it does not hold.
        return new AuthService(store, new ShawerSettings(ini::get), clock::get);
    }

    static String codeAt(String secret, long millis) {
        // The step is millis / 30_000, the same step Totp.verify uses for a positive time. For
        // example, 90_000 ms gives step 3.
        return Totp.code(Totp.decode(secret), millis / 30_000L);
    }

    @Test
    void createdUserSignsIn() throws SQLException {
        // The spaces around the name are trimmed by CredentialStore.normalizeName, which is why
        // the sign-in with plain "alice" succeeds.
        admin().createUser(" alice ", PASSWORD, true);
        AuthService auth = service(Map.of());

        AuthService.Outcome ok = auth.login("alice", PASSWORD, null, "c");
        assertEquals(AuthService.Status.OK, ok.status());
        assertEquals("alice", ok.user());
        assertTrue(ok.admin());
        AuthService.Outcome wrong = auth.login("alice", "not the password", null, "c");
        AuthService.Outcome unknown = auth.login("bob", PASSWORD, null, "c");
        assertEquals(AuthService.Status.REJECTED, wrong.status());
        assertEquals(AuthService.GENERIC_FAILURE, wrong.message());
        // A wrong password and an unknown user give equal outcomes, so the reply does not reveal
        // which one happened.
        assertEquals(wrong, unknown);
    }

    @Test
    void createRefusesBadNameShortPasswordAndTakenName() throws SQLException {
        AuthAdmin admin = admin();
        admin.createUser("alice", PASSWORD, false);
        // The taken name fails with a message, and the store's first user is left as it was.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> admin.createUser("alice", PASSWORD, false))
            .getMessage().contains("exists already"));
        // "-x" starts with a character that is not a letter or digit, and "a/b" contains a
        // character outside the name pattern.
        assertThrows(IllegalArgumentException.class, () -> admin.createUser("-x", PASSWORD, false));
        assertThrows(IllegalArgumentException.class, () -> admin.createUser("a/b", PASSWORD, false));
        // "short" has 5 characters, below the minimum of 10, and 257 characters is one over the
        // maximum of 256.
        assertThrows(IllegalArgumentException.class, () -> admin.createUser("bob", "short", false));
        assertThrows(IllegalArgumentException.class, () -> admin.createUser("bob", "x".repeat(257), false));
        assertEquals(List.of("alice"), store.list());
        // The workspace key is 16 random bytes written as lower-case hex, which makes 32
        // characters.
        assertTrue(store.workspaceKey("alice").matches("[0-9a-f]{32}"));
    }

    @Test
    void changedPasswordReplacesTheOldOne() throws SQLException {
        AuthAdmin admin = admin();
        admin.createUser("alice", PASSWORD, false);
        admin.changePassword("alice", "battery staple");
        AuthService auth = service(Map.of());

        assertEquals(AuthService.Status.REJECTED, auth.login("alice", PASSWORD, null, "c").status());
        assertEquals(AuthService.Status.OK, auth.login("alice", "battery staple", null, "c").status());
        assertThrows(IllegalArgumentException.class, () -> admin.changePassword("bob", PASSWORD));
    }

    @Test
    void removedUserNoLongerSignsInNorResumes() throws SQLException {
        AuthAdmin admin = admin();
        admin.createUser("alice", PASSWORD, false);
        // The last test treats the final argument 14 as a number of days.
        RememberMe remember = new RememberMe(store, new SessionStore(clock::get, 60_000, 3_600_000), clock::get, 14);
        String cookie = remember.issue("alice", false);

        admin.removeUser("alice");

        assertEquals(AuthService.Status.REJECTED, service(Map.of()).login("alice", PASSWORD, null, "c").status());
        // The selector is the part of the cookie before the first '.'. CredentialStore.remove
        // deletes the user's remembered sign-ins in the same transaction as the user row.
        assertTrue(store.findRemember(cookie.substring(0, cookie.indexOf('.'))).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> admin.removeUser("alice"));
    }

    @Test
    void lockoutHoldsAgainstTheRightPasswordUntilUnlockedOrOver() throws SQLException {
        admin().createUser("alice", PASSWORD, false);
        // With these settings, three failures lock the account for 5 minutes.
        AuthService auth = service(Map.of(ShawerSettings.MAX_FAILED_LOGINS, "3", ShawerSettings.LOCKOUT_MINUTES, "5"));
        for (int i = 0; i < 3; i++) {
            auth.login("alice", "wrong password", null, "c" + i);
        }
        // The third failure reaches maxFailures, so recordFailure sets LOCKED_UNTIL to the failure
        // time plus lockMillis.
        assertTrue(store.find("alice").get().lockedUntil() > clock.get());
        assertEquals(AuthService.Status.REJECTED, auth.login("alice", PASSWORD, null, "c").status());

        admin().unlock("alice");
        assertEquals(AuthService.Status.OK, auth.login("alice", PASSWORD, null, "c").status());

        for (int i = 0; i < 3; i++) {
            auth.login("alice", "wrong password", null, "c");
        }
        // Advancing 5 minutes and 1 ms moves the clock past the end of the second lock.
        clock.addAndGet(5 * 60_000L + 1);
        assertEquals(AuthService.Status.OK, auth.login("alice", PASSWORD, null, "c").status());
        assertThrows(IllegalArgumentException.class, () -> admin().unlock("bob"));
    }

    @Test
    void twentyFailuresInTenMinutesThrottleThatClientOnly() throws SQLException {
        admin().createUser("alice", PASSWORD, false);
        AuthService auth = service(Map.of(ShawerSettings.MAX_FAILED_LOGINS, "20"));
        for (int i = 0; i < 20; i++) {
            // These are twenty failures from one client address, each for a different unknown
            // name.
            auth.login("nobody" + i, PASSWORD, null, "10.1.1.1");
        }
        assertEquals(AuthService.Status.THROTTLED, auth.login("alice", PASSWORD, null, "10.1.1.1").status());
        // The throttle applies to one client address, so the same user signing in from another
        // address is not affected.
        assertEquals(AuthService.Status.OK, auth.login("alice", PASSWORD, null, "10.1.1.2").status());
        // Ten minutes and 1 ms later, the earlier failures are outside the window.
        clock.addAndGet(10 * 60_000L + 1);
        assertEquals(AuthService.Status.OK, auth.login("alice", PASSWORD, null, "10.1.1.1").status());
    }

    @Test
    void secondFactorCodeAndRecoveryCodeEachWorkOnce() throws SQLException {
        AuthAdmin admin = admin();
        admin.createUser("alice", PASSWORD, false);
        String secret = admin.beginTotp("alice");
        String uri = AuthAdmin.provisioningUri("alice smith", secret);
        assertTrue(uri.startsWith("otpauth://totp/BroadSQL%3Aalice%20smith?secret=" + secret + "&issuer=BroadSQL"), uri);
        // The wrong code is picked so that it always differs from the current code: 111111 is used
        // only when the current code happens to be 000000.
        assertThrows(IllegalArgumentException.class, () -> admin.confirmTotp("alice", "000000".equals(
            codeAt(secret, System.currentTimeMillis())) ? "111111" : "000000"));
        List<String> recovery = admin.confirmTotp("alice", codeAt(secret, System.currentTimeMillis()));
        assertEquals(8, recovery.size());
        assertEquals(8, store.recoveryCodesLeft("alice"));

        AuthService auth = service(Map.of());
        // Advancing 60 seconds moves past the step claimed when the secret was confirmed, so
        // acceptTotpStep's test TOTP_LAST_STEP < step can pass.
        clock.addAndGet(60_000L);
        String code = codeAt(secret, clock.get());
        // A user with two-factor enabled is rejected when no code is given.
        assertEquals(AuthService.Status.REJECTED, auth.login("alice", PASSWORD, null, "c").status());
        // Totp.verify drops spaces, so "123 456" is read as "123456".
        assertEquals(AuthService.Status.OK,
            auth.login("alice", PASSWORD, code.substring(0, 3) + " " + code.substring(3), "c").status());
        // That step was already claimed, so acceptTotpStep updates no row and the same code is
        // refused.
        assertEquals(AuthService.Status.REJECTED, auth.login("alice", PASSWORD, code, "c").status());

        // The recovery code is still accepted when written in lower case with spaces in place of
        // dashes.
        String spare = recovery.get(3).toLowerCase().replace("-", " ");
        assertEquals(AuthService.Status.OK, auth.login("alice", PASSWORD, spare, "c").status());
        assertEquals(AuthService.Status.REJECTED, auth.login("alice", PASSWORD, spare, "c").status());
        // consumeRecovery deleted one digest row, so 8 codes become 7.
        assertEquals(7, store.recoveryCodesLeft("alice"));
    }

    @Test
    void resetTotpSignsInWithThePasswordAlone() throws SQLException {
        AuthAdmin admin = admin();
        admin.createUser("alice", PASSWORD, false);
        String secret = admin.beginTotp("alice");
        admin.confirmTotp("alice", codeAt(secret, System.currentTimeMillis()));

        admin.resetTotp("alice");

        assertEquals(AuthService.Status.OK, service(Map.of()).login("alice", PASSWORD, null, "c").status());
        assertEquals(0, store.recoveryCodesLeft("alice"));
        // After the reset there is no pending secret left, so confirming any code fails.
        assertThrows(IllegalArgumentException.class, () -> admin.confirmTotp("alice", "123456"));
        assertThrows(IllegalArgumentException.class, () -> admin.resetTotp("bob"));
    }

    @Test
    void requiredTwoFactorRefusesAUserWhoHasNotEnrolled() throws SQLException {
        admin().createUser("alice", PASSWORD, false);
        AuthService.Outcome outcome = service(Map.of(ShawerSettings.TOTP, "REQUIRED")).login("alice", PASSWORD, null, "c");
        assertEquals(AuthService.Status.ENROLLMENT_REQUIRED, outcome.status());
        // No user is reported until the user has enrolled.
        assertNull(outcome.user());
    }

    @Test
    void lockedConsoleMakesSignInUnavailableAndAdministrationFail() throws SQLException {
        admin().createUser("alice", PASSWORD, false);
        // The flag is set after alice exists. Sign-in reports UNAVAILABLE for the locked console,
        // while administration lets the SQLException through.
        locked.set(true);
        assertEquals(AuthService.Status.UNAVAILABLE, service(Map.of()).login("alice", PASSWORD, null, "c").status());
        assertThrows(SQLException.class, () -> admin().createUser("bob", PASSWORD, false));
    }

    @Test
    void rememberedSignInResumesOnceAndIsRotated() throws SQLException {
        admin().createUser("alice", PASSWORD, true);
        SessionStore sessions = new SessionStore(clock::get, 60_000, 3_600_000);
        RememberMe remember = new RememberMe(store, sessions, clock::get, 14);
        String cookie = remember.issue("alice", true);

        RememberMe.Resumption first = remember.resume(cookie);
        assertNotNull(first.resumed());
        assertEquals("alice", sessions.find(first.resumed().sessionToken()).get().user());
        assertEquals(store.workspaceKey("alice"), sessions.find(first.resumed().sessionToken()).get().workspaceKey());
        // A successful resume hands back a new cookie in place of the old one.
        assertNotEquals(cookie, first.resumed().rememberToken());
        assertEquals(RememberMe.Resumption.FORGET, remember.resume(cookie));
        // The mismatch forgot the selector, so the rotated cookie is gone too.
        assertEquals(RememberMe.Resumption.FORGET, remember.resume(first.resumed().rememberToken()));

        String again = remember.issue("alice", true);
        // Advancing fourteen days puts the remembered sign-in past its expiry.
        clock.addAndGet(14 * 86_400_000L);
        assertEquals(RememberMe.Resumption.FORGET, remember.resume(again));
        // With a lifetime of 0, issue returns null instead of a cookie.
        assertNull(new RememberMe(store, sessions, clock::get, 0).issue("alice", true));
    }
}
