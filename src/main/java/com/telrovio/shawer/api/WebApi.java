/*
 * Gives extensions the contract version this package is pinned to, and finds the running Web
 * capability by asking registered WebRuntimeLocator providers through ServiceLoader and wrapping
 * the answer in an Optional.
 */
package com.telrovio.shawer.api;

import java.util.Iterator;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The entry point to the Web extension contract.
 *
 * {@code WebApi.runtime()} returns the running core capability, or empty when none is present.
 */
public final class WebApi {

    private WebApi() {
    }

    /**
     * Kept as text and parsed to an int by version(), so together with MINOR the pinned version
     * reads 1.1.
     */
    static final String MAJOR_TEXT = "1";
    static final int MINOR = 1;

    /** Request header that must accompany state-changing API calls the browser itself makes. */
    public static final String CSRF_HEADER = "X-ShaWeR-CSRF";

    /** The contract version this interface package is pinned to. */
    public static WebApiVersion version() {
        return new WebApiVersion(Integer.parseInt(MAJOR_TEXT), MINOR);
    }

    /** Returns the Web capability of the first registered locator, or empty when there is none. */
    public static Optional<WebRuntime> runtime() {
        ServiceLoader<WebRuntimeLocator> locators =
                ServiceLoader.load(WebRuntimeLocator.class, WebApi.class.getClassLoader());
        for (WebRuntimeLocator locator : locators) {
            WebRuntime runtime = locator.runtime();
            // Returns after the first locator whatever it answers; a null answer becomes empty,
            // and later locators are never asked.
            return Optional.ofNullable(runtime);
        }
        return Optional.empty();
    }
}
