package com.telrovio.shawer.api;

/**
 * The running Web capability, resolved through {@link WebRuntimeLocator}.
 *
 * It exposes version, state and the launch link; there is no start/stop method here.
 */
public interface WebRuntime {

    /** The contract version this runtime provides. */
    WebApiVersion webApiVersion();

    /** The implementation version of the core. */
    String implementationVersion();

    /** The current state. */
    WebState state();

    /**
     * The URL that opens the interface in a browser.
     */
    String launchLink(String callerFilter) throws WebException;
}
