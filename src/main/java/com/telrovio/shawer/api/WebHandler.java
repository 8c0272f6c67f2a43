/*
 * Declares the single callback a route runs, which may throw any exception.
 */
package com.telrovio.shawer.api;

/**
 * The handler a route delegates to: reads the request, writes the response.
 */
@FunctionalInterface
public interface WebHandler {

    void handle(WebRequest request, WebResponse response) throws Exception;
}
