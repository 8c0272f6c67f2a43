/*
 * Declares a fluent response builder whose setters return the builder so calls can be chained.
 */
package com.telrovio.shawer.api;

import java.nio.charset.StandardCharsets;

/** Builds the response a handler wants back. */
public interface WebResponse {

    /** Sets the status code. */
    WebResponse status(int code);

    /** Sets a response header. */
    WebResponse header(String name, String value);

    /** Writes a raw body with an explicit content type. */
    WebResponse body(String contentType, byte[] bytes);

    /** Writes a UTF-8 text body. */
    default WebResponse text(String contentType, String text) {
        // Encodes the text as UTF-8 bytes and passes the content type to body unchanged.
        return body(contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
