/*
 * Lets the web API locate its runtime by always returning the single ShawerRuntime instance.
 */
package com.telrovio.shawer.runtime;

import com.telrovio.shawer.api.WebRuntime;
import com.telrovio.shawer.api.WebRuntimeLocator;

public final class ShawerRuntimeLocator implements WebRuntimeLocator {

    @Override
    public WebRuntime runtime() {
        return ShawerRuntime.instance();
    }
}
