/*
 * Decides ShaWeR sign-ins and carries out the user administration behind the console. login runs a
 * fixed sequence: client throttle, name normalisation, store lookup, a password check that always
 * runs, lockout, then the second factor or required enrolment, and finally recording success.
 * Store errors on that path become an UNAVAILABLE Outcome rather than exceptions. The
 * administration methods validate name and password, hand the change to the CredentialStore, and
 * throw IllegalArgumentException with a user-facing message when the target is missing or the
 * input is refused. The injected clock drives lockout times, TOTP steps and the RateLimiter, which
 * is state shared by every call on one instance.
 */
package com.telrovio.shawer.runtime;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the credentials ShaWeR sends in a {@code login} call and administers
 * the CDF behind {@code SHAWER USER ...}.
 *
 * <p>The two jobs are kept together because they share the rules: a user name is a plain token,
 * a password has to meet the policy, and a failed sign-in has to look the same to every
 * attacker whatever the cause.
 */
final class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    /**
     * The one and only sign-in failure an attacker gets to see. Telling "no such user" from
     * "wrong password" would make the endpoint an enumeration oracle.
     */
    static final String GENERIC_FAILURE =
        "Sign-in failed. Check the user name, the password and the code.";

    /**
     * How a sign-in request turned out.
     *
     * <ul>
     *   <li>{@link #OK}: the caller may run tools.</li>
     *   <li>{@link #REJECTED}: the credentials or the second-factor code did not match. The
     *       caller stays unauthenticated.</li>
     *   <li>{@link #THROTTLED}: this client has failed too often. The caller stays
     *       unauthenticated and no credential was checked.</li>
     *   <li>{@link #ENROLLMENT_REQUIRED}: the credentials were right and the user had not
     *       enrolled a second factor while the settings require one</li>
     *   <li>{@link #UNAVAILABLE}: the credential store cannot be read right now, for example
     *       because the BroadSQL console is locked.</li>
     * </ul>
     */
    enum Status { OK, REJECTED, THROTTLED, ENROLLMENT_REQUIRED, UNAVAILABLE }

    /**
     * One sign-in decision. Carries the acting user on success.
     *
     * @param status  what happened
     * @param user    the acting user, or null when not authenticated
     * @param admin   whether the acting user administers ShaWeR
     * @param message why the caller stays unauthenticated, or null on success
     */
    record Outcome(Status status, String user, boolean admin, String message) {
        /**
         * Only OK counts as success. ENROLLMENT_REQUIRED is not one, even though the password
         * matched.
         */
        boolean ok() { return status == Status.OK; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final CredentialStore store;
    private final ShawerSettings settings;
    private final LongSupplier clock;
    private final RateLimiter limiter;

    AuthService(CredentialStore store, ShawerSettings settings, LongSupplier clock) {
        this.store = store;
        this.settings = settings;
        this.clock = clock;
        // Built with 20 and ten minutes (10 × 60 000 = 600 000 ms) on the same clock as the rest
        // of the service. The THROTTLED message promises a ten-minute wait, so the two must be
        // changed together.
        this.limiter = new RateLimiter(20, 10 * 60_000L, clock);
    }

    /**
     * What goes into the log for a name a caller supplied.
     *
     * <p>A login name travels with the request, so it may hold control bytes. Those must never
     * reach the log file verbatim: a newline in particular would let the caller forge log lines.
     * Only plain characters are kept, and the result is cut after 40 characters.
     */
    static String forLog(String name) {
        if (name == null) {
            return "(none)";
        }
        // Every character outside letters, digits and . _ @ - becomes '?', so "bob\nINFO x" is
        // logged as "bob?INFO?x".
        String clean = name.replaceAll("[^A-Za-z0-9._@-]", "?");
        // Cut after the replacement, so the limit counts the cleaned text: a 50-character name
        // becomes its first 40 characters plus "...".
        return clean.length() > 40 ? clean.substring(0, 40) + "..." : clean;
    }

    /**
     * Check a sign-in, and if it succeeds leave the audit trail.
     *
     * <p>{@code code} is the second factor and matters only for a user who enrolled one.
     *
     * @param client who is asking; failures are throttled per client
     */
    Outcome login(String userName, String password, String code, String client) {
        // Throttling can never reveal a name, so it runs before anything else. It keys on the
        // client and never on the supplied user, or a lockout would be a denial of service on
        // any account whose name an attacker guesses.
        if (limiter.isBlocked(client)) {
            log.warn("ShaWeR sign-in refused: too many failures from {}", client);
            return new Outcome(Status.THROTTLED, null, false,
                "Too many failed sign-ins from this computer. Wait ten minutes.");
        }
        // normalizeName yields null for a malformed name. That case does not return early; it
        // still goes through the dummy password check below.
        String name = CredentialStore.normalizeName(userName);
        Optional<CredentialStore.UserRecord> found;
        try {
            found = name == null ? Optional.empty() : store.find(name);
        } catch (SQLException e) {
            log.warn("ShaWeR sign-in unavailable: the CDF cannot be opened ({})", e.getMessage());
            return new Outcome(Status.UNAVAILABLE, null, false,
                "Sign-in is not available: the BroadSQL console is locked. "
                + "Enter the master password in the console.");
        }
        // The password is always checked, also for a user that does not exist. What it compares
        // against is a fixed dummy, so an unknown user and a known one cost the same time to
        // refuse; otherwise the timing alone would enumerate the user names. A null password is
        // compared as the empty string, so it is refused rather than throwing.
        boolean passwordOk = PasswordHasher.verify(password == null ? "" : password,
            found.map(CredentialStore.UserRecord::passwordVerifier).orElse(PasswordHasher.dummyVerifier()));
        // One generic refusal for every cause. Into the log goes the cause and the user whom it
        // was meant for, but never the password supplied.
        if (found.isEmpty() || !passwordOk) {
            // failure also charges the per-user counter when the name exists, so a wrong password
            // counts towards that account's lockout.
            return failure(name, found, client, "wrong user or password");
        }

        CredentialStore.UserRecord user = found.get();
        // One clock reading serves both the lockout test and the TOTP check, so they agree on the
        // moment.
        long now = clock.getAsLong();

        // A lockout holds even when the password is right: a correct password must not talk its
        // way past a lockout.
        if (user.lockedUntil() > now) {
            log.warn("ShaWeR sign-in refused for locked user '{}'", forLog(user.name()));
            // Only the client counter is charged here; the store's per-user failure count is not
            // touched while the account is locked.
            limiter.recordFailure(client);
            return new Outcome(Status.REJECTED, null, false, GENERIC_FAILURE);
        }

        try {
            if (user.totpEnabled()) {
                // A user who has enrolled is always asked for the factor, whatever isTotpRequired
                // says.
                if (!secondFactor(user, code, now)) {
                    return failure(name, found, client, "wrong code");
                }
            } else if (settings.isTotpRequired()) {
                // The credentials were right and still there is no sign-in: a second factor is
                // required, and not enrolling one must not be the way around it.
                log.info("ShaWeR sign-in for '{}' refused: two-factor authentication is required and not enrolled",
                    forLog(user.name()));
                return new Outcome(Status.ENROLLMENT_REQUIRED, null, false,
                    "Two-factor authentication is required and not set up for this user. "
                    + "Set it up in the BroadSQL console: SHAWER USER TOTP " + user.name());
            }
            // This is written before OK is returned. If it throws, the catch below turns the
            // attempt into UNAVAILABLE even though the credentials and code were right.
            store.recordSuccess(user.name());
        } catch (SQLException e) {
            // The outcome cannot be written back, so the sign-in is not accepted.
            log.warn("ShaWeR sign-in unavailable: the CDF cannot be used ({})", e.getMessage());
            return new Outcome(Status.UNAVAILABLE, null, false,
                "Sign-in is not available: the BroadSQL console is locked. "
                + "Enter the master password in the console.");
        }

        log.info("ShaWeR sign-in: user '{}'", forLog(user.name()));
        // This is the only path that fills user and admin; every other Outcome carries null and
        // false.
        return new Outcome(Status.OK, user.name(), user.admin(), null);
    }

    /**
     * Verify the second factor the caller supplied: six digits are taken as an authenticator
     * code, anything else as a recovery code.
     */
    private boolean secondFactor(CredentialStore.UserRecord user, String code, long now) throws SQLException {
        if (code == null || code.isBlank()) {
            // A missing or blank code is simply a wrong code, so the caller counts it through
            // failure like any other.
            return false;
        }
        String trimmed = code.trim();
        // Spaces are ignored for this test only, so "123 456" is taken as an authenticator code,
        // while "12345" or "ABCDE-FGHJK" falls through to the recovery path.
        if (trimmed.replace(" ", "").matches("[0-9]{6}")) {
            // A negative step means no match. The user's last accepted step is passed in along
            // with the time read once in login.
            long step = Totp.verify(user.totpSecret(), trimmed, now, user.totpLastStep());
            // The step is claimed in the CDF before the login is accepted, or it could be
            // replayed for the rest of its window.
            return step >= 0 && store.acceptTotpStep(user.name(), step);
        }
        // The code is normalised and digested exactly as confirmTotp did when storing it, so
        // "abcde fghjk" and "ABCDE-FGHJK" give the same digest. The store call alone decides
        // whether it matched.
        boolean recovered = store.consumeRecovery(user.name(),
                PasswordHasher.digest(normalizeRecoveryCode(trimmed)));
        if (recovered) {
            // The remaining count is read after the code was consumed, out of the eight issued at
            // confirmation.
            log.warn("ShaWeR sign-in for '{}' used a recovery code ({} left)",
                forLog(user.name()), store.recoveryCodesLeft(user.name()));
        }
        return recovered;
    }

    /** Record one failure against both the client and, when it is an account, the user. */
    private Outcome failure(String name, Optional<CredentialStore.UserRecord> user,
                            String client, String reason) {
        // The client is always charged, also for unknown or malformed names, so guessing names
        // still runs into the throttle.
        limiter.recordFailure(client);
        if (user.isPresent()) {
            try {
                // The long literal keeps the duration in long arithmetic, so 15 minutes gives 900
                // 000 ms. A positive return is read as the account having been locked by this
                // failure.
                long until = store.recordFailure(user.get().name(),
                    settings.getMaxFailedLogins(), settings.getLockoutMinutes() * 60_000L, clock.getAsLong());
                if (until > 0) {
                    log.warn("ShaWeR user '{}' is locked for {} minutes after {} failed sign-ins",
                        forLog(name), settings.getLockoutMinutes(), settings.getMaxFailedLogins());
                }
            } catch (SQLException e) {
                // The refusal stands regardless; only the count was lost.
                log.warn("ShaWeR could not record a failed sign-in ({})", e.getMessage());
            }
        }
        // name may be null for a malformed user name; forLog then prints "(none)".
        log.info("ShaWeR sign-in failed for '{}' ({})", forLog(name), reason);
        return new Outcome(Status.REJECTED, null, false, GENERIC_FAILURE);
    }

    // --- administration, SHAWER USER ... --------------------------------------------------

    /** Create a user whose password meets the policy; an existing user is refused. */
    void createUser(String userName, String password, boolean admin) throws SQLException {
        // The name is checked before the password policy, so a bad name is the error reported
        // first.
        String name = requireName(userName);
        requirePassword(password);
        // The hash is made before the store reports whether the name was free; false means it was
        // already taken.
        if (!store.create(name, PasswordHasher.hash(password), admin)) {
            throw new IllegalArgumentException("The user '" + name + "' exists already. "
                + "Use SHAWER USER PASSWORD " + name + " to change the password.");
        }
        // name has passed requireName, so it is a plain token and is logged without forLog.
        log.info("ShaWeR user '{}' created{}", name, admin ? " (administrator)" : "");
    }

    /** Replace the password of an existing user. */
    void changePassword(String userName, String password) throws SQLException {
        String name = requireName(userName);
        requirePassword(password);
        if (!store.setPassword(name, PasswordHasher.hash(password))) {
            throw new IllegalArgumentException("There is no ShaWeR user '" + name + "'.");
        }
        log.info("ShaWeR password of '{}' changed", name);
    }

    void removeUser(String userName) throws SQLException {
        String name = requireName(userName);
        // A false return from the store is read as the user not existing.
        if (!store.remove(name)) {
            throw new IllegalArgumentException("There is no ShaWeR user '" + name + "'.");
        }
        log.info("ShaWeR user '{}' removed", name);
    }

    /** Clear a lockout so the user may try again; the password is unchanged. */
    void unlock(String userName) throws SQLException {
        String name = requireName(userName);
        // The lock is cleared without a password change, so the old password works again at once.
        if (!store.unlock(name)) {
            throw new IllegalArgumentException("There is no ShaWeR user '" + name + "'.");
        }
        log.info("ShaWeR user '{}' unlocked", name);
    }

    // --- two-factor enrolment -------------------------------------------------------------

    /**
     * Stage a fresh secret for a user and return it. The enrolment is finished by
     * {@link #confirmTotp} with a code the new secret produces.
     *
     * @return the Base32 secret for the authenticator application
     */
    String beginTotp(String userName) throws SQLException {
        String name = requireName(userName);
        String secret = Totp.newSecret();
        // A false return is read as no such user. The secret is handed back only after the store
        // accepted it.
        if (!store.beginTotp(name, secret)) {
            throw new IllegalArgumentException("There is no ShaWeR user '" + name + "'.");
        }
        log.info("ShaWeR two-factor enrolment started for '{}'", name);
        return secret;
    }

    /**
     * Confirm a staged secret with a code the authenticator produced, enable two-factor and
     * hand back the one-time recovery codes; only their digests are stored.
     */
    List<String> confirmTotp(String userName, String code) throws SQLException {
        String name = requireName(userName);
        CredentialStore.UserRecord user = store.find(name)
            .orElseThrow(() -> new IllegalArgumentException("There is no ShaWeR user '" + name + "'."));
        // A stored secret with two-factor still disabled marks a pending enrolment. No secret, or
        // one already enabled, is refused.
        if (user.totpSecret() == null || user.totpEnabled()) {
            throw new IllegalArgumentException("No enrolment is waiting for '" + name
                + "'. Start one with SHAWER USER TOTP " + name + ".");
        }
        // -1 is passed in place of a last accepted step. The step that matched is handed to
        // store.confirmTotp together with the digests.
        long step = Totp.verify(user.totpSecret(), code, clock.getAsLong(), -1);
        if (step < 0) {
            throw new IllegalArgumentException("That code is not right. Type the current 6 digits "
                + "of your authenticator application.");
        }
        List<String> codes = new ArrayList<>();
        List<String> digests = new ArrayList<>();
        // Eight codes are made. The plain texts go back to the caller once, and only their
        // normalised digests are kept, index for index.
        for (int i = 0; i < 8; i++) {
            String recovery = newRecoveryCode();
            codes.add(recovery);
            digests.add(PasswordHasher.digest(normalizeRecoveryCode(recovery)));
        }
        // Enabling and saving the digests happen in one store call, after all eight codes exist.
        store.confirmTotp(name, step, digests);
        log.info("ShaWeR two-factor authentication enabled for '{}'", name);
        return codes;
    }

    void resetTotp(String userName) throws SQLException {
        String name = requireName(userName);
        if (!store.resetTotp(name)) {
            throw new IllegalArgumentException("There is no ShaWeR user '" + name + "'.");
        }
        log.info("ShaWeR two-factor authentication reset for '{}'", name);
    }

    /** A fresh recovery code in the form {@code ABCDE-FGHJK}. */
    static String newRecoveryCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // The dash goes in before the sixth symbol, giving eleven characters: five, dash,
            // five.
            if (i == 5) {
                code.append('-');
            }
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    /** Accept a code in any case, with or without the dash the display puts in. */
    static String normalizeRecoveryCode(String code) {
        // The ROOT locale keeps upper-casing independent of the platform default, so a lower-case
        // code from any system maps to the stored form.
        return code.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static String requireName(String userName) {
        // This uses the same normalizeName as login, so a name accepted here is stored in the form
        // login will look up.
        String name = CredentialStore.normalizeName(userName);
        if (name == null) {
            throw new IllegalArgumentException("A ShaWeR user name is 1 to 32 letters, digits, '.', '_' or '-', "
                + "starting with a letter or digit.");
        }
        return name;
    }

    private static void requirePassword(String password) {
        // A non-null return is the message to show; null means the password meets the policy.
        String violation = PasswordHasher.policyViolation(password);
        if (violation != null) {
            throw new IllegalArgumentException(violation);
        }
    }
}
