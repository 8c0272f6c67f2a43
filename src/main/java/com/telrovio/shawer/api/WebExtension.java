package com.telrovio.shawer.api;

/**
 * The contract an extension implements to provide a Web interface.
 */
public interface WebExtension {

    /** The extension's id, e.g. "example.portal". */
    String id();

    /** This extension's namespace. */
    String namespace();

    /** The browser-facing name of the extension. */
    String title();

    /** The Web contract version this extension requires. */
    WebApiVersion requiredWebApi();

    /** Registers routes and static files through the given context. */
    void initialize(WebContext context) throws WebException;

    /** Cleans up anything the extension holds; does nothing by default. */
    default void dispose() {
    }
}
