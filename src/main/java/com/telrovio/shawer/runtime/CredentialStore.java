/*
 * Keeps ShaWeR's users, their two-factor state and recovery-code digests, the remembered sign-ins
 * and the console's secrets in tables of the CDF. Every call opens its own connection through the
 * Connector the console hands in; while the console is locked that opening fails, so every member
 * then throws SQLException. Values always travel as parameters. The calls that change more than
 * one row run in one transaction.
 */
package com.telrovio.shawer.runtime;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The ShaWeR part of the BroadSQL Connections Definition File (CDF), reached over JDBC.
 */
public final class CredentialStore {

    /** How the console opens a connection to the CDF; it fails while the console is locked. */
    @FunctionalInterface
    public interface Connector {
        Connection open() throws SQLException;
    }

    /** One ShaWeR user as stored; {@code totpSecret} is null when no enrolment was begun. */
    record UserRecord(String name, String passwordVerifier, boolean admin, long lockedUntil,
                      boolean totpEnabled, String totpSecret, long totpLastStep) {
    }

    /** One remembered sign-in: the digest of its validator, whom it signs in and until when. */
    record RememberRecord(String selector, String validatorDigest, String user, boolean admin,
                          long expiresAt) {
    }

    /** 1 to 32 letters, digits, '.', '_' or '-', starting with a letter or digit. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,31}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS SHAWER_USER (NAME VARCHAR(32) PRIMARY KEY,"
            + " PASSWORD_VERIFIER VARCHAR(512) NOT NULL, ADMIN BOOLEAN NOT NULL,"
            + " LOCKED_UNTIL BIGINT DEFAULT 0 NOT NULL, FAILURES INT DEFAULT 0 NOT NULL,"
            + " TOTP_ENABLED BOOLEAN DEFAULT FALSE NOT NULL, TOTP_SECRET VARCHAR(64),"
            + " TOTP_LAST_STEP BIGINT DEFAULT -1 NOT NULL, WORKSPACE_KEY CHAR(32) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS SHAWER_RECOVERY (USER_NAME VARCHAR(32) NOT NULL,"
            + " DIGEST VARCHAR(64) NOT NULL, PRIMARY KEY (USER_NAME, DIGEST))",
        "CREATE TABLE IF NOT EXISTS SHAWER_REMEMBER (SELECTOR VARCHAR(64) PRIMARY KEY,"
            + " VALIDATOR_DIGEST VARCHAR(64) NOT NULL, USER_NAME VARCHAR(32) NOT NULL,"
            + " ADMIN BOOLEAN NOT NULL, EXPIRES_AT BIGINT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS SHAWER_SECRET (NAME VARCHAR(64) PRIMARY KEY,"
            + " SECRET_VALUE VARCHAR(1024) NOT NULL)"
    };

    private static final String USER_COLUMNS = "NAME, PASSWORD_VERIFIER, ADMIN, LOCKED_UNTIL,"
        + " TOTP_ENABLED, TOTP_SECRET, TOTP_LAST_STEP";

    private final Connector connector;

    public CredentialStore(Connector connector) {
        this.connector = connector;
    }

    /** The stored form of a user name, or {@code null} when it is not one. */
    public static String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        return NAME.matcher(trimmed).matches() ? trimmed : null;
    }

    /** Creates the tables that are missing. */
    public void ensureSchema() throws SQLException {
        try (Connection c = connector.open(); Statement s = c.createStatement()) {
            for (String sql : SCHEMA) {
                s.execute(sql);
            }
        }
    }

    /** The user names, in order. */
    List<String> list() throws SQLException {
        try (Connection c = connector.open(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT NAME FROM SHAWER_USER ORDER BY NAME")) {
            List<String> names = new ArrayList<>();
            while (r.next()) {
                names.add(r.getString(1));
            }
            return names;
        }
    }

    Optional<UserRecord> find(String name) throws SQLException {
        try (Connection c = connector.open();
             PreparedStatement p = prepare(c, "SELECT " + USER_COLUMNS + " FROM SHAWER_USER WHERE NAME = ?", name);
             ResultSet r = p.executeQuery()) {
            return r.next()
                ? Optional.of(new UserRecord(r.getString(1), r.getString(2), r.getBoolean(3), r.getLong(4),
                    r.getBoolean(5), r.getString(6), r.getLong(7)))
                : Optional.empty();
        }
    }

    /** Adds a user with a fresh workspace key; false when the name is taken. */
    boolean create(String name, String passwordVerifier, boolean admin) throws SQLException {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        try {
            return update("INSERT INTO SHAWER_USER (NAME, PASSWORD_VERIFIER, ADMIN, WORKSPACE_KEY)"
                + " VALUES (?, ?, ?, ?)", name, passwordVerifier, admin, HexFormat.of().formatHex(key)) == 1;
        } catch (SQLIntegrityConstraintViolationException taken) {
            return false;
        }
    }

    boolean setPassword(String name, String passwordVerifier) throws SQLException {
        return update("UPDATE SHAWER_USER SET PASSWORD_VERIFIER = ? WHERE NAME = ?", passwordVerifier, name) == 1;
    }

    /** Removes the user with its recovery codes and remembered sign-ins. */
    boolean remove(String name) throws SQLException {
        return inTransaction(c -> {
            run(c, "DELETE FROM SHAWER_RECOVERY WHERE USER_NAME = ?", name);
            run(c, "DELETE FROM SHAWER_REMEMBER WHERE USER_NAME = ?", name);
            return run(c, "DELETE FROM SHAWER_USER WHERE NAME = ?", name) == 1;
        });
    }

    /** Clears the lock and the failure count. */
    boolean unlock(String name) throws SQLException {
        return update("UPDATE SHAWER_USER SET LOCKED_UNTIL = 0, FAILURES = 0 WHERE NAME = ?", name) == 1;
    }

    /**
     * Counts one failed sign-in. The failure that reaches {@code maxFailures} locks the user until
     * {@code now + lockMillis}, restarts the count and returns that moment; otherwise 0.
     */
    long recordFailure(String name, int maxFailures, long lockMillis, long now) throws SQLException {
        return inTransaction(c -> {
            // The increment locks the row, so two failures at once are both counted.
            if (run(c, "UPDATE SHAWER_USER SET FAILURES = FAILURES + 1 WHERE NAME = ?", name) == 0) {
                return 0L;
            }
            try (PreparedStatement p = prepare(c, "SELECT FAILURES FROM SHAWER_USER WHERE NAME = ?", name);
                 ResultSet r = p.executeQuery()) {
                if (!r.next() || r.getInt(1) < maxFailures) {
                    return 0L;
                }
            }
            run(c, "UPDATE SHAWER_USER SET FAILURES = 0, LOCKED_UNTIL = ? WHERE NAME = ?", now + lockMillis, name);
            return now + lockMillis;
        });
    }

    void recordSuccess(String name) throws SQLException {
        update("UPDATE SHAWER_USER SET FAILURES = 0 WHERE NAME = ?", name);
    }

    /** Stores a pending secret; two-factor stays off until {@link #confirmTotp}. */
    boolean beginTotp(String name, String secret) throws SQLException {
        return update("UPDATE SHAWER_USER SET TOTP_SECRET = ?, TOTP_ENABLED = FALSE, TOTP_LAST_STEP = -1"
            + " WHERE NAME = ?", secret, name) == 1;
    }

    /** Enables the pending secret, records the step as used and replaces the recovery digests. */
    void confirmTotp(String name, long step, List<String> digests) throws SQLException {
        inTransaction(c -> {
            run(c, "UPDATE SHAWER_USER SET TOTP_ENABLED = TRUE, TOTP_LAST_STEP = ? WHERE NAME = ?", step, name);
            run(c, "DELETE FROM SHAWER_RECOVERY WHERE USER_NAME = ?", name);
            for (String digest : digests) {
                run(c, "INSERT INTO SHAWER_RECOVERY (USER_NAME, DIGEST) VALUES (?, ?)", name, digest);
            }
            return null;
        });
    }

    /** Clears the secret, the flag, the last step and the recovery codes. */
    boolean resetTotp(String name) throws SQLException {
        return inTransaction(c -> {
            run(c, "DELETE FROM SHAWER_RECOVERY WHERE USER_NAME = ?", name);
            return run(c, "UPDATE SHAWER_USER SET TOTP_SECRET = NULL, TOTP_ENABLED = FALSE,"
                + " TOTP_LAST_STEP = -1 WHERE NAME = ?", name) == 1;
        });
    }

    /** Claims a step later than the last accepted one, in one statement, so a code is used once. */
    boolean acceptTotpStep(String name, long step) throws SQLException {
        return update("UPDATE SHAWER_USER SET TOTP_LAST_STEP = ? WHERE NAME = ? AND TOTP_LAST_STEP < ?",
            step, name, step) == 1;
    }

    /** Deletes a matching recovery digest; true when there was one. */
    boolean consumeRecovery(String name, String digest) throws SQLException {
        return update("DELETE FROM SHAWER_RECOVERY WHERE USER_NAME = ? AND DIGEST = ?", name, digest) == 1;
    }

    int recoveryCodesLeft(String name) throws SQLException {
        try (Connection c = connector.open();
             PreparedStatement p = prepare(c, "SELECT COUNT(*) FROM SHAWER_RECOVERY WHERE USER_NAME = ?", name);
             ResultSet r = p.executeQuery()) {
            r.next();
            return r.getInt(1);
        }
    }

    /** The user's private-workspace key, or {@code null} when there is no such user. */
    String workspaceKey(String name) throws SQLException {
        return text("SELECT WORKSPACE_KEY FROM SHAWER_USER WHERE NAME = ?", name).orElse(null);
    }

    /** A secret the console keeps in the CDF, such as {@code KEYSTORE_PASSWORD}. */
    Optional<String> secret(String name) throws SQLException {
        return text("SELECT SECRET_VALUE FROM SHAWER_SECRET WHERE NAME = ?", name);
    }

    /** Inserts the remembered sign-in, or replaces the one with the same selector. */
    void putRemember(RememberRecord record) throws SQLException {
        update("MERGE INTO SHAWER_REMEMBER (SELECTOR, VALIDATOR_DIGEST, USER_NAME, ADMIN, EXPIRES_AT)"
            + " KEY (SELECTOR) VALUES (?, ?, ?, ?, ?)", record.selector(), record.validatorDigest(),
            record.user(), record.admin(), record.expiresAt());
    }

    Optional<RememberRecord> findRemember(String selector) throws SQLException {
        try (Connection c = connector.open();
             PreparedStatement p = prepare(c, "SELECT SELECTOR, VALIDATOR_DIGEST, USER_NAME, ADMIN, EXPIRES_AT"
                 + " FROM SHAWER_REMEMBER WHERE SELECTOR = ?", selector);
             ResultSet r = p.executeQuery()) {
            return r.next()
                ? Optional.of(new RememberRecord(r.getString(1), r.getString(2), r.getString(3), r.getBoolean(4),
                    r.getLong(5)))
                : Optional.empty();
        }
    }

    void removeRemember(String selector) throws SQLException {
        update("DELETE FROM SHAWER_REMEMBER WHERE SELECTOR = ?", selector);
    }

    /** Deletes the remembered sign-ins that have run out by {@code now}. */
    int removeExpiredRemember(long now) throws SQLException {
        return update("DELETE FROM SHAWER_REMEMBER WHERE EXPIRES_AT <= ?", now);
    }

    int removeAllRemember() throws SQLException {
        return update("DELETE FROM SHAWER_REMEMBER");
    }

    int removeRememberOfUser(String user) throws SQLException {
        return update("DELETE FROM SHAWER_REMEMBER WHERE USER_NAME = ?", user);
    }

    /** The work of one transaction on one connection. */
    @FunctionalInterface
    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** Runs the work in one transaction: all of it is committed, or none of it. */
    private <T> T inTransaction(Work<T> work) throws SQLException {
        try (Connection c = connector.open()) {
            c.setAutoCommit(false);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    private Optional<String> text(String sql, Object... values) throws SQLException {
        try (Connection c = connector.open();
             PreparedStatement p = prepare(c, sql, values);
             ResultSet r = p.executeQuery()) {
            return r.next() ? Optional.ofNullable(r.getString(1)) : Optional.empty();
        }
    }

    private int update(String sql, Object... values) throws SQLException {
        try (Connection c = connector.open()) {
            return run(c, sql, values);
        }
    }

    private static int run(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, values)) {
            return p.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement p = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            p.setObject(i + 1, values[i]);
        }
        return p;
    }
}
