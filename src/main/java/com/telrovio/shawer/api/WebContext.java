package com.telrovio.shawer.api;

/**
 * The registration surface handed to an extension's {@code initialize}.
 */
public interface WebContext {

    /** This extension's own identity, e.g. "example.portal". */
    String extensionId();

    /** This extension's namespace segment. */
    String namespace();

    /** The contract version the loaded core provides. */
    WebApiVersion webApiVersion();

    /**
     * Registers a route for this extension.
     *
     * @throws WebException INVALID_REGISTRATION for a malformed pattern, ROUTE_CONFLICT
     *     for a collision, INCOMPATIBLE_API for an unsupported requirement,
     *     REGISTRATION_CLOSED for a late call
     */
    void route(WebRoute route) throws WebException;

    /**
     * Mounts static files from the given class loader's resources under a URL prefix.
     */
    void staticFile(String urlPath, ClassLoader classLoader, String resourceRoot, String defaultFile)
            throws WebException;
}
