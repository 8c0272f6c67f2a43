package com.telrovio.shawer.api;

/**
 * ServiceLoader bridge returning the running runtime, or null when there is none.
 */
public interface WebRuntimeLocator {

    /** The live runtime, or null. */
    WebRuntime runtime();
}
