/*
 * Records an immutable snapshot of the Web server's state, its mounts and its diagnostics.
 */
package com.telrovio.shawer.api;

import java.util.List;

/**
 * A snapshot of the Web service state.
 *
 * @param running whether the server is running
 * @param baseUrl the server's base address
 * @param mounts the registered mounts
 * @param refusals refused registrations
 * @param warnings non-fatal diagnostics
 */
public record WebState(boolean running, String protocol, String host, int port, String baseUrl,
                       List<Mount> mounts, List<String> refusals, List<String> warnings) {

    /**
     * One mount: the owning extension's id and namespace, its title and its URL.
     */
    public record Mount(String extensionId, String namespace, String title, String url) {
    }

    public WebState {
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists never
        // reach the snapshot; a null list or a null element throws NullPointerException.
        mounts = List.copyOf(mounts);
        refusals = List.copyOf(refusals);
        warnings = List.copyOf(warnings);
    }
}
