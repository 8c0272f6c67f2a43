/*
 * Reads every ShaWeR setting once, in the constructor, through a key-to-text function, and freezes
 * the results in final fields that the getters expose. Each value first goes through text(), which
 * trims and turns blank into unset. It then goes through integerOr, onOff or an inline choice,
 * which falls back to a default and records a notice when the text is present but unusable. A
 * non-loopback bind address is the only case recorded as a start refusal rather than a notice. The
 * public address and the trusted proxies are parsed independently and then cross-checked, and
 * isProxyAllowed and isTrustedProxy answer true only when both are usable.
 */
package com.telrovio.shawer.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration under the {@code Shawer} prefix.
 *
 * <p>An invalid value is not a reason to abort the start: the setting is
 * ignored, the default is used and a notice is kept for the log. Only a
 * non-loopback bind address refuses the start.</p>
 */
public final class ShawerSettings {

    public static final String BIND_ADDRESS = "ShawerBindAddress";
    public static final String PORT = "ShawerPort";
    /** Read as a deprecated name for {@link #PORT} when that is not set. */
    public static final String LEGACY_PORT = "WebPort";
    /** No longer used: the path of the internal address is BroadSQL's
     *  Instance ID, and the path people type is {@link #PUBLIC_URL}.
     *  Kept recognised only to say so. */
    public static final String LEGACY_CONTEXT_PATH = "WebContextPath";
    public static final String PROTOCOL = "ShawerProtocol";
    public static final String KEYSTORE = "ShawerKeystore";
    public static final String KEYSTORE_TYPE = "ShawerKeystoreType";
    public static final String SESSION_IDLE_MINUTES = "ShawerSessionIdleMinutes";
    public static final String SESSION_MAX_HOURS = "ShawerSessionMaxHours";

    public static final String MAX_REQUEST_KB = "ShawerMaxRequestKb";
    public static final String MAX_THREADS = "ShawerMaxThreads";
    public static final String TIMEOUT_SECONDS = "ShawerTimeoutSeconds";
    public static final String TOTP = "ShawerTotp";
    public static final String LAUNCH_LINKS = "ShawerLaunchLinks";
    public static final String REMEMBER_DAYS = "ShawerRememberDays";
    /** The address people type, for example {@code https://www.example.com/broadsql/}.
     *  Empty, ShaWeR is not published. */
    public static final String PUBLIC_URL = "ShawerPublicUrl";
    /** Comma-separated IP addresses of the reverse proxies that may publish
     *  {@link #PUBLIC_URL}. Empty, ShaWeR is not published. */
    public static final String TRUSTED_PROXIES = "ShawerTrustedProxies";
    public static final String MAX_FAILED_LOGINS = "ShawerMaxFailedLogins";
    public static final String LOCKOUT_MINUTES = "ShawerLockoutMinutes";
    public static final String LOG_REQUESTS = "ShawerLogRequests";
    public static final String SHUTDOWN_GRACE_SECONDS = "ShawerShutdownGraceSeconds";

    public static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";
    public static final int DEFAULT_REMEMBER_DAYS = 14;
    public static final int MAX_REMEMBER_DAYS = 90;
    public static final int DEFAULT_PORT = 8080;
    /**
     * Ports below 1024 are out of range, so ShawerPort=80 or 443 falls back to 8080 with a notice.
     */
    public static final int PORT_MIN = 1024;
    public static final int PORT_MAX = 65535;

    /**
     * The accepted reading of {@link #PUBLIC_URL}: the origin as a browser
     * sends it, the host with its port, the base path ending in a slash, and
     * whether the scheme is https.
     */
    public record PublicAddress(String origin, String host, String basePath, boolean secure) {

        /** The base path without its trailing slash, or {@code /} for the root. */
        public String cookiePath() {
            // Drops the final slash so the cookie path has none: a base path of /broadsql/ gives
            // /broadsql, while / (length 1) stays /.
            return basePath.length() > 1 ? basePath.substring(0, basePath.length() - 1) : "/";
        }
    }

    /**
     * Never null after construction: a null function is replaced by one that answers null for
     * every key, so every setting then takes its default.
     */
    private final Function<String, String> source;
    /**
     * Filled only while the constructor runs; getNotices and getStartRefusals hand out copies, so
     * callers cannot add to these lists.
     */
    private final List<String> notices = new ArrayList<>();
    private final List<String> refusals = new ArrayList<>();

    private final String bindAddress;
    private final int port;
    private final boolean https;
    private final String keystore;
    private final String keystoreType;
    private final int sessionIdleMinutes;
    private final int sessionMaxHours;
    private final int maxRequestKb;
    private final int maxThreads;
    private final int timeoutSeconds;
    private final boolean totpRequired;
    private final boolean launchLinks;
    private final int rememberDays;
    private final int maxFailedLogins;
    private final int lockoutMinutes;
    private final boolean logRequests;
    private final int shutdownGraceSeconds;
    private final PublicAddress publicAddress;
    private final Set<String> trustedProxies;

    public ShawerSettings(Function<String, String> source) {
        this.source = (source == null) ? key -> null : source;

        // Bind: anything but loopback is FORBIDDEN. Remote access is NOT supported.
        String bind = text(BIND_ADDRESS);
        if (bind == null) {
            this.bindAddress = DEFAULT_BIND_ADDRESS;
        } else if (isLoopback(bind)) {
            this.bindAddress = bind.equalsIgnoreCase("localhost") ? DEFAULT_BIND_ADDRESS : bind;
        } else {
            // Even when refused, the field falls back to loopback, so getBindAddress never returns
            // the rejected address.
            this.bindAddress = DEFAULT_BIND_ADDRESS;
            refusals.add("ShaWeR does not start: " + BIND_ADDRESS + "=" + bind + " is not a loopback address. "
                    + "Web API 1 serves this computer only (127.0.0.1, localhost or ::1); remote access is not supported.");
        }

        // An out-of-range or non-numeric value comes back as null, the same as an absent key, so
        // text(PORT) is read again below to tell the two apart.
        Integer configuredPort = integer(PORT, PORT_MIN, PORT_MAX);
        // The legacy name is consulted only when ShawerPort is entirely absent; a present but
        // invalid ShawerPort gives 8080, not WebPort. Example: ShawerPort unset and WebPort=9000
        // gives port 9000 plus a rename notice, while ShawerPort=80 gives 8080 and an
        // invalid-value notice.
        Integer legacyPort = (configuredPort == null && text(PORT) == null)
                ? integer(LEGACY_PORT, PORT_MIN, PORT_MAX) : null;
        if (legacyPort != null) {
            notices.add("The setting " + LEGACY_PORT + " (BroadSQL Desk 1.0) is now read by ShaWeR as a deprecated "
                    + "name of " + PORT + ". Rename it.");
        }
        if (configuredPort == null && text(PORT) != null) {
            notices.add("Invalid BroadSQL setting '" + PORT + "': value '" + text(PORT)
                    + "' is not a whole number from " + PORT_MIN + " to " + PORT_MAX + ". Using default " + DEFAULT_PORT + ".");
        }
        this.port = configuredPort != null ? configuredPort
                : legacyPort != null ? legacyPort : DEFAULT_PORT;

        // Only warned about; the value itself is never read.
        if (text(LEGACY_CONTEXT_PATH) != null) {
            notices.add("The setting " + LEGACY_CONTEXT_PATH + " is no longer used: the path of the internal "
                    + "address is BroadSQL's own Instance ID, and the path people type is " + PUBLIC_URL + ".");
        }
        String protocol = text(PROTOCOL);
        // The comparison ignores case, so http, Http and HTTP all select plain HTTP; an unknown
        // word also gives HTTP, with a notice.
        if (protocol == null || protocol.equalsIgnoreCase("HTTP")) {
            this.https = false;
        } else if (protocol.equalsIgnoreCase("HTTPS")) {
            this.https = true;
        } else {
            this.https = false;
            notices.add("Invalid BroadSQL setting '" + PROTOCOL + "': value '" + protocol
                    + "' is not HTTP or HTTPS. Using default HTTP.");
        }
        // Kept as trimmed text or null; the file is not opened or checked here.
        this.keystore = text(KEYSTORE);
        String type = text(KEYSTORE_TYPE);
        if (type == null || type.equalsIgnoreCase("PKCS12")) {
            this.keystoreType = "PKCS12";
        } else if (type.equalsIgnoreCase("JKS")) {
            this.keystoreType = "JKS";
        } else {
            this.keystoreType = "PKCS12";
            notices.add("Invalid BroadSQL setting '" + KEYSTORE_TYPE + "': value '" + type
                    + "' is not PKCS12 or JKS. Using default PKCS12.");
        }

        // Each range is inclusive at both ends. An absent key gives the last argument silently,
        // while an unparsable or out-of-range value gives it with a notice. Example:
        // ShawerSessionIdleMinutes=0 is below 1, so 60 is used and a notice is kept.
        this.sessionIdleMinutes = integerOr(SESSION_IDLE_MINUTES, 1, 1440, 60);
        this.sessionMaxHours = integerOr(SESSION_MAX_HOURS, 1, 168, 12);
        this.maxRequestKb = integerOr(MAX_REQUEST_KB, 1, 65536, 1024);
        this.maxThreads = integerOr(MAX_THREADS, 2, 256, 16);
        this.timeoutSeconds = integerOr(TIMEOUT_SECONDS, 10, 3600, 120);

        String totp = text(TOTP);
        if (totp == null || totp.equalsIgnoreCase("OPTIONAL")) {
            this.totpRequired = false;
        } else if (totp.equalsIgnoreCase("REQUIRED")) {
            this.totpRequired = true;
        } else {
            // Unlike the other choices, an unrecognised value falls to the stricter REQUIRED
            // rather than to the value used when unset.
            this.totpRequired = true;
            notices.add("Invalid BroadSQL setting '" + TOTP + "': value '" + totp
                    + "' is not OPTIONAL or REQUIRED. Using REQUIRED, the stricter one.");
        }

        // Only ON and OFF, in any case, are accepted; anything else keeps the given default and
        // adds a notice.
        this.launchLinks = onOff(LAUNCH_LINKS, true);
        // 0 is inside the range and, as getRememberDays says, means remembering is not allowed;
        // anything above MAX_REMEMBER_DAYS falls back to 14.
        this.rememberDays = integerOr(REMEMBER_DAYS, 0, MAX_REMEMBER_DAYS, DEFAULT_REMEMBER_DAYS);
        this.maxFailedLogins = integerOr(MAX_FAILED_LOGINS, 3, 20, 5);
        this.lockoutMinutes = integerOr(LOCKOUT_MINUTES, 1, 1440, 15);
        this.logRequests = onOff(LOG_REQUESTS, false);
        this.shutdownGraceSeconds = integerOr(SHUTDOWN_GRACE_SECONDS, 0, 60, 2);
        // Both are parsed before the cross-checks below, which read the fields they set; each
        // parser adds its own notices for bad entries.
        this.publicAddress = publicAddress(text(PUBLIC_URL));
        this.trustedProxies = trustedProxies(text(TRUSTED_PROXIES));

        // A public address without a trusted proxy, or a trusted proxy without
        // a public address, leaves ShaWeR local only.
        if (publicAddress != null && trustedProxies.isEmpty()) {
            notices.add(PUBLIC_URL + " names a public address, but " + TRUSTED_PROXIES + " is empty, so ShaWeR "
                    + "stays local only: a request through a reverse proxy is still refused. Add the address of the "
                    + "proxy, for example " + TRUSTED_PROXIES + "=127.0.0.1.");
        }
        if (publicAddress == null && !trustedProxies.isEmpty()) {
            notices.add(TRUSTED_PROXIES + " names a trusted proxy, but " + PUBLIC_URL + " is empty, so ShaWeR "
                    + "stays local only: it does not know which public address to serve. Set " + PUBLIC_URL
                    + " to the address people type, for example https://www.example.com/broadsql/.");
        }
        // This combination still enables publishing through the proxy; plain http only earns a
        // warning.
        if (publicAddress != null && !trustedProxies.isEmpty() && !publicAddress.secure()) {
            notices.add(PUBLIC_URL + " is an http:// address, so the password people type travels unencrypted "
                    + "between their browser and the proxy. Use https:// and let the proxy hold the certificate.");
        }
    }

    /**
     * Read {@link #PUBLIC_URL} into an address, or refuse it with the reason:
     * a bad setting keeps ShaWeR local only, it never stops the server. An
     * address is an {@code http} or {@code https} origin with a path, without
     * credentials, query or fragment.
     */
    private PublicAddress publicAddress(String raw) {
        // Unset gives null with no notice; only present but malformed text is reported.
        if (raw == null) return null;
        // matches() requires the whole string to fit, so a query, a fragment, or a user name
        // before the host makes it fail here.
        Matcher m = PUBLIC_URL_FORM.matcher(raw);
        if (!m.matches()) {
            notices.add("Invalid BroadSQL setting '" + PUBLIC_URL + "': value '" + raw
                    + "' is not an address of the form https://host[:port]/path/ (http or https, no user name, no query and no fragment). ShaWeR stays local only.");
            return null;
        }
        boolean secure = m.group(1).equalsIgnoreCase("https");
        String host = m.group(2).toLowerCase(Locale.ROOT);
        // Group 3 includes the colon, which is why the default-port check below compares against
        // :443 and :80.
        String port = m.group(3) == null ? "" : m.group(3);
        // The default port of the scheme is left out, as a browser leaves it
        // out of the origin it sends.
        if (port.equals(secure ? ":443" : ":80")) port = "";
        String path = m.group(4) == null || m.group(4).isEmpty() ? "/" : m.group(4);
        if (!path.endsWith("/")) path += "/";
        // The pattern lets '.' into a segment, so '..' and empty segments are refused here.
        if (path.contains("..") || path.contains("//")) {
            notices.add("Invalid BroadSQL setting '" + PUBLIC_URL + "': the path of '" + raw
                    + "' contains '..' or an empty segment. ShaWeR stays local only.");
            return null;
        }
        return new PublicAddress((secure ? "https" : "http") + "://" + host + port, host + port, path, secure);
    }

    /**
     * Which addresses may publish {@link #PUBLIC_URL}. Addresses and never
     * names: a name is resolved by the network and could change.
     */
    private Set<String> trustedProxies(String raw) {
        // Unset gives an empty immutable set, which makes isProxyAllowed false.
        if (raw == null) return Set.of();
        Set<String> addresses = new LinkedHashSet<>();
        for (String entry : raw.split(",")) {
            String value = entry.trim();
            if (value.isEmpty()) continue;
            // Normalising lets isTrustedProxy compare plain strings: [::1] and ::1 both become
            // 0:0:0:0:0:0:0:1, so a peer matches only when given in that same printed form.
            String normalized = normalizeAddress(value);
            if (normalized == null) {
                notices.add("Invalid BroadSQL setting '" + TRUSTED_PROXIES + "': '" + value
                        + "' is not an IP address. ShaWeR trusts a proxy by its address only, never by a name "
                        + "(a name is resolved by the network and could change). It is ignored.");
            } else {
                addresses.add(normalized);
            }
        }
        // An immutable copy, so getTrustedProxies can hand it out directly.
        return Set.copyOf(addresses);
    }

    /** A written IP address normalised to the form {@link InetAddress} prints,
     *  brackets around an IPv6 address removed. {@code null} = not an IP literal. */
    static String normalizeAddress(String value) {
        String text = value.trim();
        // Only a fully bracketed form is unwrapped; a single bracket stays and then fails the
        // pattern.
        if (text.startsWith("[") && text.endsWith("]")) text = text.substring(1, text.length() - 1);
        // Text with characters other than digits, dots, hex digits and colons, apart from an
        // optional %zone suffix, is rejected before getByName is called.
        if (!IP_LITERAL.matcher(text).matches()) return null;
        try {
            // getHostAddress prints one textual form per address, so the same address written
            // differently maps to one string.
            return InetAddress.getByName(text).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    // http(s)://host[:port] followed by a path.
    private static final Pattern PUBLIC_URL_FORM = Pattern.compile(
            "(?i)(https?)://([a-z0-9.\\-]+|\\[[0-9a-f:]+\\])(:[0-9]{1,5})?((?:/[A-Za-z0-9._~\\-]+)*/?)");

    private static final Pattern IP_LITERAL =
            Pattern.compile("[0-9.]+|[0-9A-Fa-f:]+(%[0-9A-Za-z]+)?");

    public static boolean isLoopback(String address) {
        String a = address.trim().toLowerCase(Locale.ROOT);
        return a.equals("127.0.0.1") || a.equals("localhost") || a.equals("::1") || a.equals("[::1]");
    }

    private String text(String key) {
        String raw = source.apply(key);
        // Blank counts as unset, so a key set to nothing or to spaces behaves exactly like a
        // missing key.
        return (raw == null || raw.isBlank()) ? null : raw.trim();
    }

    private Integer integer(String key, int min, int max) {
        String raw = text(key);
        if (raw == null) return null;
        try {
            int value = Integer.parseInt(raw);
            // Out of range is reported like unparsable: the caller sees only null and cannot tell
            // the two apart.
            if (value < min || value > max) return null;
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int integerOr(String key, int min, int max, int fallback) {
        Integer value = integer(key, min, max);
        if (value != null) return value;
        // Re-reading the text separates an absent key, which stays silent, from a present value
        // that failed parsing or the range.
        if (text(key) != null) {
            notices.add("Invalid BroadSQL setting '" + key + "': value '" + text(key)
                    + "' is not a whole number from " + min + " to " + max + ". Using default " + fallback + ".");
        }
        return fallback;
    }

    private boolean onOff(String key, boolean fallback) {
        String raw = text(key);
        if (raw == null) return fallback;
        if (raw.equalsIgnoreCase("ON")) return true;
        if (raw.equalsIgnoreCase("OFF")) return false;
        notices.add("Invalid BroadSQL setting '" + key + "': value '" + raw
                + "' is not ON or OFF. Using default " + (fallback ? "ON" : "OFF") + ".");
        return fallback;
    }

    /** Invalid values so the log can get a warning about them. */
    public List<String> getNotices() { return List.copyOf(notices); }

    /**
     * Only a non-loopback bind address adds an entry here; every other bad value goes to the
     * notices instead.
     */
    public List<String> getStartRefusals() { return List.copyOf(refusals); }

    public String getBindAddress() { return bindAddress; }
    public int getPort() { return port; }
    public boolean isHttps() { return https; }
    public String getKeystore() { return keystore; }
    public String getKeystoreType() { return keystoreType; }
    public int getSessionIdleMinutes() { return sessionIdleMinutes; }
    public int getSessionMaxHours() { return sessionMaxHours; }
    public int getMaxRequestKb() { return maxRequestKb; }
    public int getMaxThreads() { return maxThreads; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public boolean isTotpRequired() { return totpRequired; }
    public boolean isLaunchLinksEnabled() { return launchLinks; }

    /** Days a person may stay remembered; 0 means it may not. */
    public int getRememberDays() { return rememberDays; }
    public int getMaxFailedLogins() { return maxFailedLogins; }
    public int getLockoutMinutes() { return lockoutMinutes; }
    public boolean isLogRequests() { return logRequests; }
    public int getShutdownGraceSeconds() { return shutdownGraceSeconds; }

    /** The accepted reading of {@link #PUBLIC_URL}, or {@code null}. */
    public PublicAddress getPublicAddress() { return publicAddress; }

    /** The proxies of {@link #TRUSTED_PROXIES}, or an empty set. */
    public Set<String> getTrustedProxies() { return trustedProxies; }

    /** True when there is a public address AND at least one trusted proxy. */
    public boolean isProxyAllowed() { return publicAddress != null && !trustedProxies.isEmpty(); }

    /** Whether the given address is a trusted proxy and publishing is allowed. */
    public boolean isTrustedProxy(String peer) { return isProxyAllowed() && peer != null && trustedProxies.contains(peer); }
}
