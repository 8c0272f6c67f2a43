/*
 * Time-based one-time codes after RFC 6238: HMAC-SHA1 over the 30-second step count, truncated to
 * 6 digits. The shared secret travels as Base32, the form authenticator applications take. verify
 * looks one step either side of now and only at steps later than the last one accepted, and
 * returns the step that matched so the caller can claim it.
 */
package com.telrovio.shawer.runtime;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two-factor codes of ShaWeR sign-in.
 */
final class Totp {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long STEP_MILLIS = 30_000L;
    private static final String ISSUER = "BroadSQL";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Totp() {
    }

    /** A new secret: 20 random bytes in Base32. */
    static String newSecret() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        // Five bits at a time; 20 bytes are 160 bits, exactly 32 symbols.
        for (int bit = 0; bit < bytes.length * 8; bit += 5) {
            int index = 0;
            for (int i = 0; i < 5; i++) {
                int b = bit + i;
                index = (index << 1) | ((bytes[b / 8] >> (7 - b % 8)) & 1);
            }
            text.append(BASE32.charAt(index));
        }
        return text.toString();
    }

    /**
     * The step whose code is {@code code}, within one step of {@code nowMillis} and later than
     * {@code lastStep}; -1 when none matches. Spaces in the code are ignored.
     */
    static long verify(String secret, String code, long nowMillis, long lastStep) {
        String digits = code == null ? "" : code.replace(" ", "");
        byte[] key = secret == null ? null : decode(secret);
        if (key == null || !digits.matches("[0-9]{6}")) {
            return -1;
        }
        long now = Math.floorDiv(nowMillis, STEP_MILLIS);
        for (long step = now - 1; step <= now + 1; step++) {
            if (step > lastStep && code(key, step).equals(digits)) {
                return step;
            }
        }
        return -1;
    }

    /** The {@code otpauth://totp/} URI of the secret, for a QR code. */
    static String provisioningUri(String user, String secret) {
        return "otpauth://totp/" + encode(ISSUER + ":" + user) + "?secret=" + encode(secret)
            + "&issuer=" + encode(ISSUER) + "&algorithm=SHA1&digits=6&period=30";
    }

    /** The 6-digit code of a step. */
    static String code(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of a Base32 secret, or {@code null} when it is not Base32. */
    static byte[] decode(String secret) {
        String text = secret.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);
        if (text.isEmpty()) {
            return null;
        }
        ByteBuffer bytes = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                return null;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                bytes.put((byte) (buffer >> bits));
            }
        }
        return bytes.array();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
