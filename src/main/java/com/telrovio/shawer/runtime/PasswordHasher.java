/*
 * Makes and checks the password verifiers kept in the CDF, and the plain digests of remember-me
 * validators and recovery codes. A verifier names its algorithm, iteration count and salt, so it
 * can be checked without any other setting. The dummy verifier is made once from a random
 * password, so that refusing an unknown user costs what refusing a known one does.
 */
package com.telrovio.shawer.runtime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 password verifiers of the form {@code pbkdf2-sha256$iterations$salt$hash}.
 */
final class PasswordHasher {

    private static final String SCHEME = "pbkdf2-sha256";
    private static final int ITERATIONS = 210_000;
    private static final int MIN_LENGTH = 10;
    /** The sign-in form's maxlength. */
    private static final int MAX_LENGTH = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    /** Made on first use, from a password nobody knows. */
    private static final class Dummy {
        static final String VERIFIER = hash(SessionStore.randomToken(32));
    }

    /** A new verifier for the password, with a random salt. */
    static String hash(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
        return SCHEME + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
            + b64.encodeToString(derive(password, salt, ITERATIONS));
    }

    /** Whether the password matches the verifier; false for a malformed verifier. */
    static boolean verify(String password, String verifier) {
        String[] parts = verifier == null ? new String[0] : verifier.split("\\$");
        if (parts.length != 4 || !parts[0].equals(SCHEME)) {
            return false;
        }
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            if (iterations < 1 || salt.length == 0 || expected.length == 0) {
                return false;
            }
            return MessageDigest.isEqual(expected, derive(password, salt, iterations));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /** The verifier an unknown user's password is checked against. */
    static String dummyVerifier() {
        return Dummy.VERIFIER;
    }

    /** The SHA-256 of the text, as lower-case hex. */
    static String digest(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for an acceptable password, else the sentence to show. */
    static String policyViolation(String password) {
        if (password == null || password.length() < MIN_LENGTH) {
            return "A ShaWeR password has at least " + MIN_LENGTH + " characters.";
        }
        if (password.length() > MAX_LENGTH) {
            return "A ShaWeR password has at most " + MAX_LENGTH + " characters.";
        }
        return null;
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
