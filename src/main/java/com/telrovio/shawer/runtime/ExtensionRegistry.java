/*
 * Validates and records web extensions at startup, one per namespace, and resolves a path within a
 * namespace to one route. register checks the extension's self-description in a fixed order and
 * then hands a fresh Ctx to initialize. Through that Ctx the extension adds routes and static
 * files to a new Mount. The Ctx is closed on every way out, and the Mount enters byNamespace only
 * when initialize returned normally, so a refused extension leaves no routes behind. Every refusal
 * goes through refuse, which both logs the message and keeps it. At request time, mount finds the
 * Mount and Mount.match picks the route.
 */
package com.telrovio.shawer.runtime;

import com.telrovio.shawer.api.WebApiVersion;
import com.telrovio.shawer.api.WebContext;
import com.telrovio.shawer.api.WebException;
import com.telrovio.shawer.api.WebExtension;
import com.telrovio.shawer.api.WebRoute;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered extensions, with their routes. One {@link Mount} per namespace: the extension
 * registers on its {@link WebContext}, and that context closes when {@code initialize} returns —
 * any registration after that is refused. A registration that does not hold is refused and
 * logged. The conflicts between extensions are found at registration.
 */
final class ExtensionRegistry {

    private static final Logger log = LoggerFactory.getLogger(ExtensionRegistry.class);

    /** First segments ShaWeR uses for itself. */
    static final Set<String> RESERVED_NAMESPACES
            = Set.of("shawer", "login", "logout", "launch", "assets", "api", "static", "admin");

    /**
     * A lower case letter followed by 1 to 30 letters, digits or '-', so 2 to 31 characters, as
     * the refusal message in register states.
     */
    private static final Pattern ID = Pattern.compile("[a-z][a-z0-9-]{1,30}");
    /**
     * The same shape as an id but shorter: 2 to 21 characters in all.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z][a-z0-9-]{1,20}");
    /**
     * One path segment. '.' and '..' also match this pattern, so validPattern rejects them
     * separately.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9._-]+");
    /**
     * A type and subtype such as text/html, optionally followed by a charset parameter with at
     * most one space after the semicolon.
     */
    private static final Pattern CONTENT_TYPE
            = Pattern.compile("[a-z]+/[a-z0-9.+-]+(; ?charset=[A-Za-z0-9-]+)?");
    /**
     * Largest static file accepted, 8 MiB. staticFile reads one byte past this to detect a larger
     * file.
     */
    private static final long MAX_STATIC_BYTES = 8L * 1024 * 1024;

    /**
     * The Web API version this runtime offers. Each extension's required version is checked
     * against it, and Ctx.webApiVersion reports it.
     */
    private final WebApiVersion provided;
    /**
     * Accepted extensions by namespace, in registration order, which mounts() keeps. Only register
     * adds entries and only disposeAll clears them.
     */
    private final Map<String, Mount> byNamespace = new LinkedHashMap<>();
    /**
     * Every refusal message since construction; disposeAll does not clear it.
     */
    private final List<String> refusals = new ArrayList<>();

    ExtensionRegistry(WebApiVersion provided) {
        this.provided = provided;
    }

    /** One registered extension and the routes it registered while starting. */
    static final class Mount {
        final WebExtension extension;
        final String extensionId;
        final String namespace;
        final String title;
        /**
         * Filled only through Ctx.route while initialize runs. Ctx.route refuses a pattern already
         * present with an overlapping method, so each pattern and method pair appears at most
         * once.
         */
        private final List<WebRoute> routes = new ArrayList<>();

        Mount(WebExtension extension, String extensionId, String namespace, String title) {
            this.extension = extension;
            this.extensionId = extensionId;
            this.namespace = namespace;
            this.title = title;
        }

        /**
         * The route that answers {@code path}: among the patterns that match, the most specific,
         * with an exact pattern beating a {@code /*} wildcard. {@code pathKnown} tells whether
         * some route matches this path, whatever its methods.
         */
        Match match(String path, String method) {
            // Collects every route whose pattern covers the path, whatever its methods.
            List<WebRoute> candidates = new ArrayList<>();
            for (WebRoute route : routes) {
                if (matches(route.pattern(), path)) {
                    candidates.add(route);
                }
            }
            // No pattern covers the path, so pathKnown is false and allowed is empty, which sets
            // an unknown path apart from a known path with the wrong method.
            if (candidates.isEmpty()) {
                return new Match(null, Set.of(), false);
            }

            candidates.sort(Comparator.<WebRoute>comparingInt(r -> specificity(r.pattern())).reversed());

            // allowed gathers the methods of each route tried. On success it holds only the routes
            // tried up to the winner; on failure it holds all covering routes, sorted by the
            // TreeSet.
            Set<String> allowed = new TreeSet<>();
            for (WebRoute route : candidates) {
                allowed.addAll(route.methods());
                if (route.methods().contains(method)) {
                    return new Match(route, allowed, true);
                }
            }
            // The path is known but no covering route takes this method; allowed then lists every
            // method the path accepts.
            return new Match(null, allowed, true);
        }

        List<WebRoute> routes() {
            return List.copyOf(routes);
        }
    }

    /** The result of looking for a route. */
    record Match(WebRoute route, Set<String> allowed, boolean pathKnown) {
    }

    /**
     * Null when no extension was accepted for this namespace.
     */
    Mount mount(String namespace) {
        return byNamespace.get(namespace);
    }

    List<Mount> mounts() {
        return List.copyOf(byNamespace.values());
    }

    /** What was refused at startup. */
    List<String> refusals() {
        return List.copyOf(refusals);
    }

    /** Refused registrations are never silent: this is the message the administrator reads. */
    void refuse(String message) {
        log.warn("ShaWeR: {}", message);
        refusals.add(message);
    }

    /** Register one extension. A refusal is recorded and logged; it never throws. */
    void register(WebExtension extension) {
        String id;
        String namespace;
        String title;
        WebApiVersion required;
        // Label for messages until the id is known; it stays the class name when the id is null.
        String label = extension.getClass().getName();
        // The four descriptive calls run extension code. A RuntimeException or LinkageError from
        // any of them becomes a refusal, and register returns without throwing.
        try {
            id = extension.id();
            namespace = extension.namespace();
            title = extension.title();
            required = extension.requiredWebApi();
            // The label switches to the id only after all four calls returned, so a failure in
            // namespace() or a later call is reported under the class name.
            label = id != null ? id : label;
        } catch (RuntimeException | LinkageError e) {
            refuse("The web extension '" + label + "' is refused: it failed while describing itself ("
                    + e + ").");
            return;
        }

        // The checks run in this order, and only the first one that fails is reported.
        if (id == null || !ID.matcher(id).matches()) {
            refuse("The web extension '" + label + "' is refused: its id '" + id
                    + "' is not 2 to 31 lower case letters, digits or '-', starting with a letter.");
            return;
        }
        // A reserved name such as admin is refused even though it matches NAMESPACE.
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()
                || RESERVED_NAMESPACES.contains(namespace)) {
            refuse("The web extension '" + id + "' is refused: its namespace '" + namespace
                    + "' is not 2 to 21 lower case letters, digits or '-' starting with a letter, "
                    + "or is reserved by ShaWeR (" + String.join(", ", new TreeSet<>(RESERVED_NAMESPACES))
                    + ").");
            return;
        }
        // A title must be non-blank, at most 60 characters, and free of ISO control characters.
        if (title == null || title.isBlank() || title.length() > 60
                || title.chars().anyMatch(Character::isISOControl)) {
            refuse("The web extension '" + id + "' is refused: its title is empty, too long or holds"
                    + " control characters.");
            return;
        }
        if (required == null) {
            refuse("The web extension '" + id
                    + "' is refused: it does not declare the Web API version it requires.");
            return;
        }
        // The advice depends on the majors. A failed check with required 2.3 and provided 2.1 gets
        // the first message (a newer runtime). A failed check with required 3.0 and provided 2.5
        // gets the second message (an extension built for 2.x, or a runtime providing 3.x).
        if (!required.isSatisfiedBy(provided)) {
            refuse("The web extension '" + id + "' is refused: it needs ShaWeR Web API " + required
                    + ", this ShaWeR provides " + provided + ". "
                    + (required.major() == provided.major()
                            ? "Install a ShaWeR that provides Web API " + required + " or later."
                            : "Install the version of '" + id + "' written for Web API "
                                    + provided.major() + ".x, or a ShaWeR that provides Web API "
                                    + required.major() + ".x."));
            return;
        }

        // The extension registered first keeps the namespace and the newcomer is refused; nothing
        // of the first changes.
        Mount existing = byNamespace.get(namespace);
        if (existing != null) {
            refuse("The web extension '" + id + "' is refused: its namespace '" + namespace
                    + "' is already used by '" + existing.extensionId + "'. Neither is changed;"
                    + " remove one of the two extensions.");
            return;
        }
        // Ids are unique across namespaces too. The map is keyed by namespace, so this takes a
        // linear scan.
        for (Mount mount : byNamespace.values()) {
            if (mount.extensionId.equals(id)) {
                refuse("The web extension '" + id + "' is refused: an extension with this id is"
                        + " already registered.");
                return;
            }
        }

        // The Mount exists before initialize so that route calls have somewhere to go, but it is
        // published only after success.
        Mount mount = new Mount(extension, id, namespace, title);
        Ctx context = new Ctx(mount);
        try {
            // The context is closed on every path out of initialize, so a Ctx the extension kept
            // cannot add routes later.
            extension.initialize(context);
        } catch (WebException e) {
            context.close();
            refuse("The web extension '" + id + "' is refused: " + e.getMessage());
            return;
        } catch (RuntimeException | LinkageError e) {
            context.close();
            log.error("ShaWeR: the web extension '{}' failed to initialize", id, e);
            refuse("The web extension '" + id + "' is refused: it failed while starting (" + e
                    + "). See the log.");
            return;
        }
        context.close();

        // The mount becomes visible to mount() and mounts() only from here.
        byNamespace.put(namespace, mount);
        log.info("ShaWeR: web extension '{}' accepted at /{}/ with {} route(s)",
                id, namespace, mount.routes.size());
    }

    /** Stop every extension and forget them. */
    void disposeAll() {
        // A failing dispose is logged and the loop goes on, so every extension gets its call. The
        // map is cleared only afterwards.
        for (Mount mount : byNamespace.values()) {
            try {
                mount.extension.dispose();
            } catch (RuntimeException | LinkageError e) {
                log.warn("ShaWeR: the web extension '{}' failed while stopping",
                        mount.extensionId, e);
            }
        }
        byNamespace.clear();
    }

    /** {@code /segment/item}, and {@code /segment/*} which serves the whole subtree. */
    static boolean validPattern(String pattern) {
        // The 200-character cap also keeps every pattern length below the 10 000 offset that
        // specificity gives exact patterns.
        if (pattern == null || !pattern.startsWith("/") || pattern.length() > 200) {
            return false;
        }
        String body = pattern;
        if (body.endsWith("/*")) {
            // The exact part may be empty: /* covers the namespace itself.
            body = body.substring(0, body.length() - 2);
        }
        if (body.isEmpty()) {
            return true; // /*
        }
        if (body.equals("/")) {
            return !pattern.endsWith("/*"); // "/" alone is valid, "//*" is not
        }
        // The limit -1 keeps empty segments, so "/a/" or "/a//b" produces an empty segment, which
        // SEGMENT rejects.
        for (String segment : body.substring(1).split("/", -1)) {
            if (!SEGMENT.matcher(segment).matches() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(String pattern, String path) {
        if (pattern.endsWith("/*")) {
            String base = pattern.substring(0, pattern.length() - 2);
            return base.isEmpty() || path.equals(base) || path.startsWith(base + "/");
        }
        return pattern.equals(path);
    }

    /** Exact patterns rank above wildcards; among each, the longer ranks higher. */
    private static int specificity(String pattern) {
        // An exact pattern scores 10 000 plus its length. validPattern caps the length at 200, so
        // every exact pattern outranks every wildcard.
        return pattern.endsWith("/*") ? pattern.length() : 10_000 + pattern.length();
    }

    /** The context handed to the extension: live while {@code initialize} runs, closed after. */
    private final class Ctx implements WebContext {

        private final Mount mount;
        /**
         * Volatile, so a close() made on one thread is seen by a later route call on another.
         */
        private volatile boolean open = true;

        Ctx(Mount mount) {
            this.mount = mount;
        }

        void close() {
            open = false;
        }

        @Override
        public String extensionId() {
            return mount.extensionId;
        }

        @Override
        public String namespace() {
            return mount.namespace;
        }

        @Override
        public WebApiVersion webApiVersion() {
            return provided;
        }

        @Override
        public void route(WebRoute route) throws WebException {
            if (!open) {
                throw new WebException(WebException.Code.REGISTRATION_CLOSED,
                        "Routes can only be registered while initialize runs.");
            }
            if (route == null || route.handler() == null) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "A route and its handler cannot be null.");
            }
            if (!validPattern(route.pattern())) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "The route pattern '" + route.pattern() + "' is not valid: it starts with '/',"
                                + " its segments hold letters, digits, '-', '_' or '.', and only a"
                                + " final '/*' is a wildcard.");
            }
            // The methods must be a non-empty subset of these six; for example, {GET, OPTIONS} is
            // refused.
            if (route.methods().isEmpty()
                    || !Set.of("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE")
                            .containsAll(route.methods())) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION, "The methods of '"
                        + route.pattern() + "' must be among GET, HEAD, POST, PUT, PATCH and DELETE.");
            }
            // The same pattern with an overlapping method is a conflict. The same pattern with
            // disjoint methods, such as GET on one route and POST on another, is allowed.
            for (WebRoute existing : mount.routes) {
                if (existing.pattern().equals(route.pattern())
                        && existing.methods().stream().anyMatch(route.methods()::contains)) {
                    throw new WebException(WebException.Code.ROUTE_CONFLICT, "The route "
                            + route.methods() + " " + route.pattern() + " is registered twice by '"
                            + mount.extensionId + "'.");
                }
            }
            mount.routes.add(route);
        }

        @Override
        public void staticFile(String path, ClassLoader loader, String resource, String contentType)
                throws WebException {
            if (!open) {
                throw new WebException(WebException.Code.REGISTRATION_CLOSED,
                        "Files can only be registered while initialize runs.");
            }
            // A static file needs one concrete path: no wildcard, and not the namespace root "/".
            if (!validPattern(path) || path.endsWith("/*") || path.equals("/")) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "The file path '" + path + "' is not a valid path of one file.");
            }
            if (contentType == null || !CONTENT_TYPE.matcher(contentType).matches()) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "The media type '" + contentType + "' of '" + path + "' is not valid.");
            }
            // The resource name must be relative to the loader, non-blank, and contain no ".."
            // anywhere.
            if (loader == null || resource == null || resource.isBlank() || resource.startsWith("/")
                    || resource.contains("..")) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "The resource name of '" + path + "' is not valid.");
            }

            byte[] bytes;
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in == null) {
                    throw new WebException(WebException.Code.INVALID_REGISTRATION, "The file '"
                            + resource + "' is missing from the extension (a damaged installation):"
                            + " reinstall it.");
                }
                // Reads at most 8 MiB plus one byte. Receiving that extra byte shows the file is
                // too large without loading all of it.
                bytes = in.readNBytes((int) MAX_STATIC_BYTES + 1);
            } catch (IOException e) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "The file '" + resource + "' cannot be read: " + e.getMessage());
            }
            if (bytes.length > MAX_STATIC_BYTES) {
                throw new WebException(WebException.Code.INVALID_REGISTRATION,
                        "The file '" + resource + "' is larger than " + MAX_STATIC_BYTES / (1024 * 1024)
                                + " MB.");
            }
            // Served from memory: the resource is read once, at registration.
            route(WebRoute.page(path, (request, response) -> response.body(contentType, bytes)));
        }
    }
}
