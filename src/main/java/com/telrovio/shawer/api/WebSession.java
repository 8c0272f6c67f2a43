package com.telrovio.shawer.api;

/**
 * The resolved identity a handler acts under.
 */
public interface WebSession {

    /** Key identifying the browser session. */
    String id();

    /** The session's user name. */
    String user();

    /** Whether the session may see admin-only surfaces. */
    boolean isAdmin();

    /** The workspace key this session acts on. */
    String workspaceKey();

    /**
     * The per-session CSRF token the browser sends in {@value WebApi#CSRF_HEADER} on
     * state-changing calls.
     */
    String csrfToken();
}
