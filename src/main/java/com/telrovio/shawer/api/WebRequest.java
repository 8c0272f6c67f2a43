package com.telrovio.shawer.api;

import java.nio.file.Path;
import java.util.Map;

/** An incoming request as the handler sees it. */
public interface WebRequest {

    /** The HTTP method, e.g. "GET", "POST". */
    String method();

    /** The request path. */
    String path();

    /** The query parameters. */
    Map<String, String> query();

    /** The value of a request header. */
    String header(String name);

    /** The request's content type. */
    String contentType();

    /** The request body. */
    byte[] body();

    /** The calling user's session. */
    WebSession session();

    /**
     * The base path under which the interface is mounted, e.g. "/e/portal". Handlers may use
     * this to render absolute links.
     */
    String basePath();

    /**
     * The data directory resolved for the requesting session.
     */
    Path userDataDirectory() throws WebException;
}
