/*
 * Describes an immutable route value: the static factories choose the kind and the default
 * methods, and each modifier copies every field into a new instance while changing one, so a route
 * never changes after it is built.
 */
package com.telrovio.shawer.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One registered route: where, how, who, and what answers.
 *
 * A page and an API differ in their default methods (GET versus GET and POST), and
 * {@link Kind} records that decision at registration. Each modifier returns a new route.
 */
public final class WebRoute {

    private final Kind kind;
    private final String pattern;
    private final Set<String> methods;
    private final boolean admin;
    private final boolean passive;
    private final WebHandler handler;

    /** Whether a route serves a page or an API. */
    public enum Kind {
        PAGE,
        API
    }

    private WebRoute(Kind kind, String pattern, Set<String> methods,
                     boolean admin, boolean passive, WebHandler handler) {
        this.kind = kind;
        this.pattern = pattern;
        // Every caller passes a freshly built set, and only an unmodifiable view of that set is
        // ever exposed.
        this.methods = Collections.unmodifiableSet(methods);
        this.admin = admin;
        this.passive = passive;
        this.handler = handler;
    }

    /** A page route: GET by default. */
    public static WebRoute page(String pattern, WebHandler handler) {
        // LinkedHashSet keeps the methods in the order they are given.
        return new WebRoute(Kind.PAGE, pattern, new LinkedHashSet<>(List.of("GET")),
                false, false, handler);
    }

    /** An API route: GET and POST by default. */
    public static WebRoute api(String pattern, WebHandler handler) {
        return new WebRoute(Kind.API, pattern, new LinkedHashSet<>(List.of("GET", "POST")),
                false, false, handler);
    }

    /** Replaces the method set (e.g. a POST-only API). */
    public WebRoute methods(String... methodNames) {
        // Duplicates collapse, so methods("POST", "POST") yields one entry; no arguments yields an
        // empty set, and a null name throws NullPointerException from List.of.
        return new WebRoute(kind, pattern, new LinkedHashSet<>(List.of(methodNames)),
                admin, passive, handler);
    }

    /** Restricts the route to the admin role. */
    public WebRoute adminOnly() {
        // Copies the method set instead of sharing it; modifiers compose in any order, so api(p,
        // h).adminOnly().methods("POST") carries the same fields as api(p,
        // h).methods("POST").adminOnly().
        return new WebRoute(kind, pattern, new LinkedHashSet<>(methods), true, passive, handler);
    }

    /** Marks the route as passive. */
    public WebRoute passive() {
        return new WebRoute(kind, pattern, new LinkedHashSet<>(methods), admin, true, handler);
    }

    public Kind kind() {
        return kind;
    }

    public String pattern() {
        return pattern;
    }

    public Set<String> methods() {
        return methods;
    }

    public boolean isAdminOnly() {
        return admin;
    }

    /** Whether this route is passive (see {@link #passive()}). */
    public boolean isPassive() {
        return passive;
    }

    public WebHandler handler() {
        return handler;
    }
}
