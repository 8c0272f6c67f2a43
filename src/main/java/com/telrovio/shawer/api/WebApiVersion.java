/*
 * Holds a major.minor contract version that is validated on construction, parsed from text,
 * ordered numerically and checked for compatibility against a provided version.
 */
package com.telrovio.shawer.api;

/**
 * A Web API contract version: major.minor.
 *
 * A provider satisfies a requirement when the major equals and the provided minor is at least
 * the required minor.
 */
public record WebApiVersion(int major, int minor) implements Comparable<WebApiVersion> {

    public WebApiVersion {
        // Rejects 0.x and negative minors, so parse("0.5") passes the text pattern but still
        // throws here.
        if (major < 1 || minor < 0) {
            throw new IllegalArgumentException(
                    "A Web API version is major.minor with major >= 1 and minor >= 0, not "
                            + major + "." + minor);
        }
    }

    /** Parses 'major.minor'; rejects anything else. */
    public static WebApiVersion parse(String text) {
        // At most four digits per part, so parseInt never overflows; surrounding spaces are
        // trimmed, so " 1.2 " parses as 1.2.
        if (text == null || !text.trim().matches("[0-9]{1,4}\\.[0-9]{1,4}")) {
            throw new IllegalArgumentException("'" + text + "' is not a Web API version such as 1.0");
        }
        String[] parts = text.trim().split("\\.");
        return new WebApiVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    /**
     * Whether {@code provided} satisfies this (required) version: same major, minor at least
     * as high. A null provided version never satisfies it.
     */
    public boolean isSatisfiedBy(WebApiVersion provided) {
        // A required 1.1 is satisfied by 1.3 but not by 1.0 or 2.0, because the major must match
        // exactly.
        return provided != null
                && provided.major == major
                && provided.minor >= minor;
    }

    @Override
    public int compareTo(WebApiVersion other) {
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        return Integer.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
