/*
 * Keeps one process-wide web server runtime and drives its lifecycle. start checks the settings,
 * builds the TLS context and checks the user schema, then builds a new extension registry, session
 * store, token stores, authentication and remember-me objects and hands them all to a new server.
 * Only after the server has bound its port are they copied into the fields and running set, so a
 * failed start leaves the runtime stopped. stop takes them down in order. Every public operation
 * is synchronized on the instance and checks running first, because the fields are null or stale
 * while stopped.
 */
package com.telrovio.shawer.runtime;

import com.telrovio.shawer.api.WebApi;
import com.telrovio.shawer.api.WebApiVersion;
import com.telrovio.shawer.api.WebException;
import com.telrovio.shawer.api.WebExtension;
import com.telrovio.shawer.api.WebRuntime;
import com.telrovio.shawer.api.WebState;

import java.io.IOException;
import java.net.BindException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link WebRuntime} of ShaWeR: starts and stops the web server and holds its sessions, one-time
 * tokens and web extensions while it runs.
 */
public final class ShawerRuntime implements WebRuntime {
    private static final Logger log = LoggerFactory.getLogger(ShawerRuntime.class);
    /**
     * The eagerly created runtime returned by instance() and by the locator; every start and stop
     * acts on this one object's fields.
     */
    private static final ShawerRuntime INSTANCE = new ShawerRuntime();

    /**
     * Everything the runtime needs to start. {@link #of} fills in the installed providers, no port
     * override and the system clock.
     */
    public record StartInput(ShawerSettings settings, CredentialStore store,
                             java.util.function.BooleanSupplier consoleAuthCurrent,
                             Supplier<Iterable<WebExtension>> providers,
                             int portOverride, java.util.function.LongSupplier clock,
                             String instanceId, java.nio.file.Path dataDirectory) {
        /**
         * A port override of -1 means start uses the port from the settings; only values of 0 or
         * more replace it.
         */
        public static StartInput of(ShawerSettings settings, CredentialStore store,
                                    java.util.function.BooleanSupplier consoleAuthCurrent,
                                    String instanceId, java.nio.file.Path dataDirectory) {
            return new StartInput(settings, store, consoleAuthCurrent,
                    ShawerRuntime::installedProviders, -1, System::currentTimeMillis,
                    instanceId, dataDirectory);
        }
    }

    /** The Instance IDs that may serve as the path prefix of the address. */
    private static final java.util.regex.Pattern SAFE_PREFIX =
            java.util.regex.Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{7,63}");

    /**
     * Whether the Instance ID can be used as a stable path prefix; otherwise a random prefix is drawn
     * at every start and a warning is given.
     */
    static boolean isUsableInstanceId(String instanceId) {
        // The value is trimmed before matching, so surrounding spaces are accepted, and start uses
        // the same trimmed value as the prefix. The pattern needs 8 to 64 characters in all:
        // "abcdefgh" passes, "abc" and null do not.
        return instanceId != null && SAFE_PREFIX.matcher(instanceId.trim()).matches();
    }

    /** The outcome of {@link #start}: the state, and whether ShaWeR was already running. */
    public record Started(WebState state, boolean alreadyRunning) {}
    /**
     * The components of the current run are assigned together only after a successful start and
     * are read only while running is true. stop sets server, registry, sessions and remember to
     * null, but only empties the token stores and keeps settings.
     */
    private ShawerSettings settings;
    private ShawerServer server;
    private ExtensionRegistry registry;
    private SessionStore sessions;
    private OneTimeTokens launchTokens;
    private OneTimeTokens formTokens;
    private RememberMe remember;
    /** The advisories of the last start. */
    private List<String> warnings = List.of();
    /**
     * Guards every operation: when false, most methods return 0, null, false or an empty state,
     * and launchLink throws.
     */
    private boolean running;

    /**
     * Package-private, so code outside the package reaches the runtime only through instance().
     */
    ShawerRuntime() {}

    public static ShawerRuntime instance() {
        return INSTANCE;
    }

    /**
     * A fresh runtime for tests; the real one is {@link #instance()}.
     */
    static ShawerRuntime newInstanceForTests() {
        return new ShawerRuntime();
    }

    /**
     * The web extensions installed on the class path, found through {@code ServiceLoader}.
     */
    static Iterable<WebExtension> installedProviders() {
        // ServiceLoader creates providers lazily while it is iterated, so errors surface in
        // hasNext and next; registerProviders therefore wraps each of those calls.
        return ServiceLoader.load(WebExtension.class, ShawerRuntime.class.getClassLoader());
    }

    @Override
    public WebApiVersion webApiVersion() {
        return WebApi.version();
    }

    @Override
    public String implementationVersion() {
        // Read from the jar manifest; when classes run without one the value is null and
        // "development" is reported.
        String v = ShawerRuntime.class.getPackage().getImplementationVersion();
        return v == null ? "development" : v;
    }

    /**
     * Starts ShaWeR, or reports that it is already running. Throws {@link WebException} when ShaWeR
     * refuses to start.
     */
    public synchronized Started start(StartInput in) throws WebException {
        // A second start returns the current state with alreadyRunning true; the settings and
        // providers in the new input are ignored.
        if (running) {
            return new Started(state(), true);
        }
        ShawerSettings s = in.settings();
        // Any refusal from the settings aborts before anything is built; all reasons are joined
        // with single spaces.
        if (!s.getStartRefusals().isEmpty()) {
            throw new WebException(WebException.Code.START_REFUSED,
                    String.join(" ", s.getStartRefusals()));
        }
        // The TLS context is built first, so a missing keystore or password refuses the start
        // before the store or the server is touched; plain HTTP passes null.
        SSLContext ssl = s.isHttps() ? sslContext(s, in.store()) : null;
        try {
            in.store().ensureSchema();
        } catch (SQLException e) {
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot open the BroadSQL Connections Definition File to read its users ("
                            + e.getMessage() + "). Enter the master password in the console, then try again.", e);
        }
        // One clock drives sessions, tokens, authentication and remember-me, so a test clock from
        // the input moves all their expiries together.
        LongSupplier clock = in.clock();
        ExtensionRegistry newRegistry = new ExtensionRegistry(WebApi.version());
        registerProviders(newRegistry, in.providers());
        // Minutes and hours become milliseconds as longs, so large settings do not overflow int:
        // 30 minutes gives 1,800,000 ms and 8 hours gives 28,800,000 ms.
        SessionStore newSessions = new SessionStore(clock,
                s.getSessionIdleMinutes() * 60_000L, s.getSessionMaxHours() * 3_600_000L);
        // Launch links stay valid for 120 seconds; form tokens for 600 seconds.
        OneTimeTokens newLaunch = new OneTimeTokens(120_000L, clock);
        OneTimeTokens newForms = new OneTimeTokens(600_000L, clock);
        AuthService auth = new AuthService(in.store(), s, clock);
        RememberMe newRemember = new RememberMe(in.store(), newSessions, clock, s.getRememberDays());
        boolean stablePrefix = isUsableInstanceId(in.instanceId());
        // Without a usable Instance ID, a new random prefix is drawn at each start, so addresses
        // from an earlier run stop working.
        String prefix = stablePrefix ? in.instanceId().trim() : SessionStore.randomToken(16);
        ShawerServer newServer = new ShawerServer(s, ssl, newRegistry, auth, newSessions,
                newLaunch, newForms, newRemember, in.consoleAuthCurrent(), prefix, stablePrefix,
                in.store(), new UserWorkspaces(in.dataDirectory()));
        // An override of 0 is passed on unchanged, so the server gets port 0 rather than the
        // configured port.
        int port = in.portOverride() >= 0 ? in.portOverride() : s.getPort();
        try {
            newServer.start(port);
        } catch (BindException e) {
            // Stops the partly started server at once (grace 0) and disposes the extensions that
            // were registered, since no field refers to them yet.
            newServer.stop(0);
            newRegistry.disposeAll();
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot start: port " + port + " is already used by another program. "
                            + "Choose another port with ShawerPort in the INI file.", e);
        } catch (IOException | RuntimeException e) {
            newServer.stop(0);
            newRegistry.disposeAll();
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot start: " + e.getMessage(), e);
        }
        // Commit point: only from here on do the fields hold the new run, and running becomes true
        // last.
        this.settings = s;
        this.server = newServer;
        this.registry = newRegistry;
        this.sessions = newSessions;
        this.launchTokens = newLaunch;
        this.formTokens = newForms;
        this.remember = newRemember;
        this.running = true;
        // The warnings begin with a mutable copy of the settings' notices, so the checks below can
        // append to it.
        List<String> w = new ArrayList<>(s.getNotices());
        if (!stablePrefix) {
            w.add("This installation has no Instance ID, so the path of the address is drawn at random "
                    + "and changes at every start. BroadSQL writes an Instance ID in its settings file "
                    + "by itself; see the InstanceId setting if it is missing or invalid.");
        }
        // Warns only for plain HTTP when proxying is not allowed.
        if (ssl == null && !s.isProxyAllowed()) {
            w.add("This address uses HTTP on this computer only. Nothing leaves the computer, but it is "
                    + "not encrypted; use ShawerProtocol=HTTPS and a certificate to encrypt it.");
        }
        try {
            // The launch-link hint is added only under the same two settings that launchLink
            // checks, so it never suggests links that would be refused.
            if (in.store().list().isEmpty()) {
                w.add("No ShaWeR user exists, so nobody can sign in with a password. Create one: "
                        + "SHAWER USER ADD <name>."
                        + (s.isLaunchLinksEnabled() && !s.isTotpRequired()
                        ? " Commands such as DESK open a browser with a link from the console meanwhile."
                        : ""));
            }
        } catch (SQLException e) {
            // A failure to list users does not undo the start; it only becomes a warning.
            w.add("The users could not be listed: " + e.getMessage());
        }
        // An unmodifiable copy, so state() can hand the list out directly.
        this.warnings = List.copyOf(w);
        // An address with a random prefix is not logged in full.
        log.info("ShaWeR started on {} (extensions: {}; refused: {})",
                stablePrefix ? newServer.baseUrl() : newServer.baseUrl().replace(prefix, "<prefix>"),
                newRegistry.mounts().size(), newRegistry.refusals().size());
        // state() is synchronized too; the lock is reentrant, so this call from within start does
        // not block.
        return new Started(state(), false);
    }

    /**
     * A provider that cannot be listed or created is refused on its own; the other providers are still
     * registered.
     */
    private static void registerProviders(ExtensionRegistry registry,
                                          Supplier<Iterable<WebExtension>> providers) {
        Iterator<WebExtension> it;
        try {
            // Failing to obtain the iterator refuses the whole list with one message, and nothing
            // is registered.
            it = providers.get().iterator();
        } catch (ServiceConfigurationError | RuntimeException e) {
            registry.refuse("The web extensions could not be listed: " + e);
            return;
        }
        while (true) {
            // Each hasNext and next call is wrapped separately, so one provider that fails to load
            // is refused and the loop moves on to the next.
            try {
                if (!it.hasNext()) {
                    return;
                }
                registry.register(it.next());
            } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
                registry.refuse("A web extension is refused: it cannot be created (" + e + ").");
            }
        }
    }

    /**
     * The TLS context from the configured key store; the characters of its password are wiped in
     * {@code finally} once the key store is read.
     */
    private static SSLContext sslContext(ShawerSettings s, CredentialStore store) throws WebException {
        if (s.getKeystore() == null) {
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot start with ShawerProtocol=HTTPS: ShawerKeystore names no certificate. "
                            + "Set it to a PKCS12 file, then store its password with SHAWER TLS PASSWORD.");
        }
        java.nio.file.Path file = java.nio.file.Path.of(s.getKeystore());
        // isRegularFile is false both for a missing path and for a directory, and both give this
        // message.
        if (!java.nio.file.Files.isRegularFile(file)) {
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot start with HTTPS: the certificate file '" + file
                            + "' (ShawerKeystore) does not exist.");
        }
        String password;
        try {
            // An empty Optional becomes null, which the next check turns into a refusal.
            password = store.secret("KEYSTORE_PASSWORD").orElse(null);
        } catch (SQLException e) {
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot read the certificate password from the CDF ("
                            + e.getMessage() + "). Enter the master password in the console, "
                            + "then try again.", e);
        }
        if (password == null) {
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot start with HTTPS: no certificate password is stored. Store it with "
                            + "SHAWER TLS PASSWORD (it is kept in the CDF, never in the INI file).");
        }
        // The same char array unlocks the key store and its keys, so the password must be the same
        // for both.
        char[] chars = password.toCharArray();
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(s.getKeystoreType());
            keyStore.load(in, chars);
            javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance(
                    javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, chars);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source leave the provider defaults in place;
            // the context supplies only the server's key.
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new WebException(WebException.Code.START_REFUSED,
                    "ShaWeR cannot use the certificate '" + file + "': " + e.getMessage()
                            + ". Check the file, its type (ShawerKeystoreType) and the stored password.", e);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    public synchronized boolean stop(String reason) {
        if (!running) {
            return false;
        }
        // Cleared first, so later steps see the runtime as stopped. Sessions and tokens are
        // emptied before the server stops with the configured grace period; extensions are
        // disposed only then, so the requests it lets finish still reach them.
        running = false;
        sessions.revokeAll();
        launchTokens.clear();
        formTokens.clear();
        server.stop(settings.getShutdownGraceSeconds());
        registry.disposeAll();
        log.info("ShaWeR stopped ({})", reason);
        server = null;
        registry = null;
        sessions = null;
        remember = null;
        return true;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Revokes the sessions of one user, or all sessions when {@code user} is null, and returns how many
     * were revoked; 0 when ShaWeR is not running.
     */
    public synchronized int revokeSessions(String user) {
        if (!running) {
            return 0;
        }
        // A null user revokes everyone; otherwise only that user's sessions are revoked.
        return user == null ? sessions.revokeAll() : sessions.revokeUser(user);
    }

    public synchronized int revokeRemembered(String user) {
        return running ? remember.forgetUser(user) : 0;
    }

    public synchronized int sessionCount() {
        return running ? sessions.count() : 0;
    }

    @Override
    public synchronized WebState state() {
        if (!running) {
            // The stopped state has empty protocol and host, port 0, a null base address and empty
            // lists.
            return new WebState(false, "", "", 0, null, List.of(), List.of(), List.of());
        }
        // Mount addresses use the browser-facing base, while internalBaseUrl and launchLink use
        // baseUrl. Each mount address is the base followed by the namespace and "/".
        String base = server.browserBaseUrl();
        List<WebState.Mount> mounts = new ArrayList<>();
        for (ExtensionRegistry.Mount m : registry.mounts()) {
            mounts.add(new WebState.Mount(m.extensionId, m.namespace, m.title,
                    base + m.namespace + "/"));
        }
        return new WebState(true, settings.isHttps() ? "HTTPS" : "HTTP", server.hostForUrl(),
                server.port(), base, mounts, registry.refusals(), warnings);
    }

    public synchronized String internalBaseUrl() {
        return running ? server.baseUrl() : null;
    }

    @Override
    public synchronized String launchLink(String namespace) throws WebException {
        // The checks run in a fixed order: running, known namespace, links enabled, two-factor not
        // required. Only then is a token issued for the namespace, valid for 120 seconds.
        if (!running) {
            throw new WebException(WebException.Code.NOT_RUNNING, "ShaWeR is not running. Type SHAWER START.");
        }
        if (registry.mount(namespace) == null) {
            throw new WebException(WebException.Code.INVALID_REGISTRATION,
                    "No web extension has the namespace '" + namespace + "'.");
        }
        if (!settings.isLaunchLinksEnabled()) {
            throw new WebException(WebException.Code.NOT_PERMITTED,
                    "Links from the console are turned off (ShawerLaunchLinks=OFF): sign in with a ShaWeR user.");
        }
        if (settings.isTotpRequired()) {
            throw new WebException(WebException.Code.NOT_PERMITTED,
                    "Two-factor authentication is required (ShawerTotp=REQUIRED), so links from the "
                            + "console are not used: sign in with a ShaWeR user.");
        }
        return server.baseUrl() + "launch?token=" + launchTokens.issue(namespace);
    }
}
