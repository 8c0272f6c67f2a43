/*
 * The runtime and the browser jobs, through ShawerRuntime.start as the console joins it: settings
 * from INI keys, a real CredentialStore on H2, a temporary data directory and a small extension
 * handed in as the providers. Requests go over real HTTP with what a browser sends.
 */
package com.telrovio.shawer.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.shawer.api.WebApi;
import com.telrovio.shawer.api.WebApiVersion;
import com.telrovio.shawer.api.WebContext;
import com.telrovio.shawer.api.WebException;
import com.telrovio.shawer.api.WebExtension;
import com.telrovio.shawer.api.WebRoute;
import com.telrovio.shawer.api.WebState;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShawerServerTest {

    static {
        // A request through the reverse proxy carries the public Host.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    /**
     * Shared with AuthServiceTest. login form-encodes it only by turning spaces into '+', so any
     * other character that needs form encoding would reach the server changed.
     */
    static final String PASSWORD = AuthServiceTest.PASSWORD;
    /**
     * The runtime puts this id in every local path, as the expected Location values show. The
     * session cookie's name ends with the id's first six characters, which signIn hands to
     * setCookie. An id as short as "short" is reported as missing instead.
     */
    static final String INSTANCE = "instance-0001";

    /**
     * The data directory handed to the runtime. User workspaces appear under users/<workspace
     * key>/<namespace>, and the generated keystore is written here too.
     */
    @TempDir
    Path data;
    /**
     * Plays the console's master-password lock: the runtime is given !locked as its unlocked test,
     * and the store is built with it as well. Setting it refuses starts and sign-ins and ends live
     * browser sessions.
     */
    final AtomicBoolean locked = new AtomicBoolean();
    /**
     * The runtime's time source (clock::get). Tests move it forward by hand, so idle timeouts pass
     * without waiting.
     */
    final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    /**
     * A fresh runtime per test, stopped in stop. A test that stopped it already makes that later
     * call return false, which stop ignores.
     */
    final ShawerRuntime runtime = ShawerRuntime.newInstanceForTests();
    final Map<String, String> ini = new HashMap<>();
    /**
     * A random name gives each test its own in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it
     * alive while no connection is open, so the test's own DriverManager connection sees the same
     * tables as the store.
     */
    final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
    HttpClient http = HttpClient.newHttpClient();
    CredentialStore store;
    AuthAdmin admin;
    /**
     * Set by start: base is the internal base URL ending in '/', and origin is its scheme, host
     * and port.
     */
    String base;
    String origin;

    /** The extension's part: describes itself and registers what the test asks for. */
    interface Init {
        /**
         * A lambda type whose body may throw WebException, as WebContext.route does once
         * registration is closed.
         */
        void run(WebContext context) throws WebException;
    }

    /**
     * A minimal WebExtension: the record accessors answer the describing calls, and initialize
     * hands the context to the test's Init, so tests build working and faulty extensions inline.
     */
    record Ext(String id, String namespace, String title, WebApiVersion requiredWebApi, Init init)
            implements WebExtension {
        @Override
        public void initialize(WebContext context) throws WebException {
            // Anything init throws, unchecked exceptions included, goes back to the runtime; the
            // refusal test expects such a message among the refusals.
            init.run(context);
        }
    }

    /**
     * Fills in the title "Notes" and a required Web API of 1.0, which the running version
     * satisfies.
     */
    static Ext ext(String id, String namespace, Init init) {
        return new Ext(id, namespace, "Notes", new WebApiVersion(1, 0), init);
    }

    /**
     * The one working extension, mounted under notes/. Its routes cover exact and wildcard paths,
     * method lists, token-guarded API calls, an admin-only page, a passive page, redirects and a
     * static file.
     */
    static final Ext NOTES = ext("notes", "notes", c -> {
        // Replies with the session's user, which is "console" when the session came from a launch
        // link.
        c.route(WebRoute.page("/", (q, r) -> r.text("text/html", "notes of " + q.session().user())));
        // Registered ahead of the exact "/files/one", yet the exact route still wins; the wildcard
        // also answers deeper paths such as files/two/three.
        c.route(WebRoute.page("/files/*", (q, r) -> r.text("text/plain", "any file")));
        c.route(WebRoute.page("/files/one", (q, r) -> r.text("text/plain", "file one")));
        // Same path as the route above with another method, which the runtime accepts, whereas a
        // page and an API route on one path are refused, as the "twice" extension shows.
        c.route(WebRoute.page("/files/one", (q, r) -> r.text("text/plain", "deleted")).methods("DELETE"));
        // API routes need the CSRF token even for GET. This one appends a POST body to notes.txt
        // in the user's data directory and answers with the whole file, or an empty text before
        // the first note.
        c.route(WebRoute.api("/api/notes", (q, r) -> {
            Path notes = q.userDataDirectory().resolve("notes.txt");
            if (q.method().equals("POST")) {
                // CREATE with APPEND makes the first POST create the file and each later one add
                // to its end.
                Files.write(notes, q.body(), java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
            }
            r.text("text/plain", Files.exists(notes) ? Files.readString(notes) : "");
        }));
        // Writes nothing, which the runtime answers with 204.
        c.route(WebRoute.api("/api/nothing", (q, r) -> { }).methods("POST"));
        // Answers 403 to a user who is not an administrator.
        c.route(WebRoute.page("/admin", (q, r) -> r.text("text/plain", "admin page")).adminOnly());
        // Requests here are served without renewing the session's idle time.
        c.route(WebRoute.page("/ping", (q, r) -> r.text("text/plain", "pong")).passive());
        // A Location under basePath comes out as the extension's full local path. One leading
        // outside the extension, as on the next route, turns the answer into a 500.
        c.route(WebRoute.page("/go", (q, r) -> r.status(303).header("Location", q.basePath() + "files/one")));
        c.route(WebRoute.page("/away", (q, r) -> r.status(303).header("Location", "/elsewhere/")));
        // Served from the classpath with the type given here, which is sent as is, without a
        // charset.
        c.staticFile("/style.css", ShawerServerTest.class.getClassLoader(), "shawer/shawer.css", "text/css");
    });

    /**
     * Each test gets a fresh store with one plain user and one administrator; the AuthAdmin
     * settings answer null to every key.
     */
    @BeforeEach
    void open() throws Exception {
        store = AuthServiceTest.store(locked, url);
        admin = new AuthAdmin(store, new ShawerSettings(key -> null));
        admin.createUser("alice", PASSWORD, false);
        admin.createUser("root", PASSWORD, true);
    }

    /**
     * Runs after each test, failed ones included, so no server stays bound into the next test.
     */
    @AfterEach
    void stop() {
        runtime.stop("test");
    }

    ShawerRuntime.Started start(WebExtension... extensions) throws WebException {
        // Port 0 with the fixed instance id; startsOverHttp shows the server still starts with
        // port 80 in the INI.
        return start(0, INSTANCE, extensions);
    }

    ShawerRuntime.Started start(int port, String instanceId, WebExtension... extensions) throws WebException {
        // Unless a test chose a value, the shutdown grace is 0 seconds, keeping the many stops in
        // these tests short.
        ini.putIfAbsent(ShawerSettings.SHUTDOWN_GRACE_SECONDS, "0");
        // The runtime learns the lock as !locked and the time from clock, and gets the extensions
        // through a supplier over the arguments given here.
        ShawerRuntime.Started started = runtime.start(new ShawerRuntime.StartInput(new ShawerSettings(ini::get),
            store, () -> !locked.get(), () -> List.of(extensions), port, clock::get, instanceId, data));
        base = runtime.internalBaseUrl();
        origin = base.substring(0, base.indexOf('/', 8));
        return started;
    }

    HttpRequest.Builder at(String path, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        // Headers come as name, value pairs. HttpRequest.Builder.headers refuses an empty array,
        // so the call is skipped when none are given.
        return headers.length == 0 ? builder : builder.headers(headers);
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        return send(at(path, headers));
    }

    HttpResponse<String> post(String path, String body, String... headers) throws IOException, InterruptedException {
        return send(at(path, headers).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * The text after the first before up to the next after: between("value=\"ab\" x", "value=\"",
     * "\"") gives "ab".
     */
    static String between(String text, String before, String after) {
        int from = text.indexOf(before) + before.length();
        return text.substring(from, text.indexOf(after, from));
    }

    /** The "name=value" of the named cookie set by the response, or null. */
    static String setCookie(HttpResponse<?> response, String suffix) {
        // Cuts each Set-Cookie header at its first ';' and keeps the first whose name ends with
        // suffix: "n_R=v; Path=/" gives "n_R=v" for the suffix "_R".
        return response.headers().allValues("Set-Cookie").stream()
            .map(c -> c.substring(0, c.indexOf(';')))
            .filter(c -> c.substring(0, c.indexOf('=')).endsWith(suffix)).findFirst().orElse(null);
    }

    /** Posts the sign-in form as a browser does; the response to the post. */
    HttpResponse<String> login(String user, String extra) throws IOException, InterruptedException {
        // The sign-in page carries a fresh lt value in a hidden field; the post must echo it, come
        // from the same Origin and be form-encoded. extra is appended unencoded after the
        // password, so "x" spoils the password and "&remember=1" adds a field.
        String lt = between(get("").body(), "name=\"lt\" value=\"", "\"");
        return post("login", "lt=" + lt + "&user=" + user + "&password=" + PASSWORD.replace(' ', '+') + extra,
            "Origin", origin, "Content-Type", "application/x-www-form-urlencoded");
    }

    /** Signs in and returns the session cookie as "name=value". */
    String signIn(String user) throws IOException, InterruptedException {
        // A successful sign-in answers 303; a refused one fails this assertion rather than
        // returning a cookie.
        HttpResponse<String> response = login(user, "");
        assertEquals(303, response.statusCode());
        return setCookie(response, INSTANCE.substring(0, 6));
    }

    String csrf(String cookie) throws IOException, InterruptedException {
        // The token sits in a hidden csrf field of the signed-in home page; the same value works
        // as form field or as X-ShaWeR-CSRF header.
        return between(get("", "Cookie", cookie).body(), "name=\"csrf\" value=\"", "\"");
    }

    // --- the console's calls ---------------------------------------------------------------

    @Test
    void startsOverHttpWithItsWarningsAndOnlyOnce() throws Exception {
        // Each setup choice causes one expected warning: port 80 in the INI, no users at all, the
        // id "short", which counts as no id, and plain HTTP.
        ini.put(ShawerSettings.PORT, "80");
        admin.removeUser("alice");
        admin.removeUser("root");

        ShawerRuntime.Started started = start(0, "short", NOTES);

        WebState state = started.state();
        assertFalse(started.alreadyRunning());
        assertTrue(state.running());
        assertEquals("HTTP", state.protocol());
        assertEquals(List.of(new WebState.Mount("notes", "notes", "Notes", base + "notes/")), state.mounts());
        String warnings = String.join("\n", state.warnings());
        for (String expected : List.of("'ShawerPort': value '80'", "no Instance ID", "uses HTTP", "No ShaWeR user")) {
            assertTrue(warnings.contains(expected), expected);
        }
        // The rejected id is kept out of the base path.
        assertFalse(base.contains("short"));
        assertEquals(200, get("").statusCode());
        // A second start while running answers alreadyRunning instead of failing.
        assertTrue(start(NOTES).alreadyRunning());
    }

    @Test
    void startIsRefusedForARemoteBindAUsedPortOrAMissingCertificate() throws Exception {
        // A bind address that is not loopback is refused with START_REFUSED.
        ini.put(ShawerSettings.BIND_ADDRESS, "192.0.2.7");
        assertEquals(WebException.Code.START_REFUSED, assertThrows(WebException.class, this::start).code());
        // clear drops the previous case's keys, so only the cause under test refuses the start.
        ini.clear();
        // The socket holds a free loopback port for the whole try block, so the start on that port
        // finds it taken.
        try (ServerSocket used = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            WebException refused = assertThrows(WebException.class, () -> start(used.getLocalPort(), INSTANCE));
            assertTrue(refused.getMessage().contains("already used"), refused.getMessage());
        }
        // HTTPS needs a keystore in the INI and then a certificate password in the CDF, which this
        // store lacks; each gap has its own message.
        ini.put(ShawerSettings.PROTOCOL, "HTTPS");
        assertTrue(assertThrows(WebException.class, this::start).getMessage().contains("names no certificate"));
        ini.put(ShawerSettings.KEYSTORE, keystore().toString());
        assertTrue(assertThrows(WebException.class, this::start).getMessage().contains("no certificate password"));
        ini.clear();
        // With the lock set, the start is refused over the master password, and after all these
        // refusals nothing runs.
        locked.set(true);
        assertTrue(assertThrows(WebException.class, this::start).getMessage().contains("master password"));
        assertFalse(runtime.isRunning());
    }

    Path keystore() throws Exception {
        Path file = data.resolve("shawer.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "shawer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.toString(), "-storepass", "keystore-secret").inheritIO().start();
        // Waiting for exit code 0 makes sure the file is complete before it is loaded; inheritIO
        // puts keytool's output into the test log.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    @Test
    void startsOverHttpsWithTheKeystorePasswordFromTheCdf() throws Exception {
        Path file = keystore();
        // Stores the certificate password straight in SHAWER_SECRET under KEYSTORE_PASSWORD, the
        // row the stub console's TLS PASSWORD command writes, through a second connection to the
        // same in-memory database.
        try (var c = DriverManager.getConnection(url);
             var p = c.prepareStatement("INSERT INTO SHAWER_SECRET (NAME, SECRET_VALUE) VALUES (?, ?)")) {
            p.setString(1, "KEYSTORE_PASSWORD");
            p.setString(2, "keystore-secret");
            p.executeUpdate();
        }
        // The lowercase value is accepted: the state reports HTTPS.
        ini.put(ShawerSettings.PROTOCOL, "https");
        ini.put(ShawerSettings.KEYSTORE, file.toString());

        assertEquals("HTTPS", start(NOTES).state().protocol());

        // The client accepts only the generated certificate, since the default certificate
        // authorities would reject a self-signed one.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            trusted.load(in, "keystore-secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        http = HttpClient.newBuilder().sslContext(ssl).build();
        assertTrue(base.startsWith("https://127.0.0.1:"));
        // Over HTTPS the first cookie of the sign-in answer ends with Secure.
        assertTrue(login("alice", "").headers().allValues("Set-Cookie").get(0).endsWith("; Secure"));
    }

    @Test
    void statusRevocationAndStop() throws Exception {
        start(NOTES);
        // Ticking remember adds a second cookie, the remembered sign-in, whose name ends with _R.
        HttpResponse<String> signedIn = login("alice", "&remember=1");
        String session = setCookie(signedIn, INSTANCE.substring(0, 6));
        String remembered = setCookie(signedIn, "_R");
        signIn("root");

        assertEquals(2, runtime.sessionCount());
        assertEquals(WebApi.version(), runtime.webApiVersion());
        // Revoking by name ends only that user's session, so the old cookie now leads back to
        // sign-in.
        assertEquals(1, runtime.revokeSessions("alice"));
        assertEquals(303, get("notes/", "Cookie", session).statusCode());
        // The remembered sign-in opens a new session and hands out a new cookie.
        HttpResponse<String> resumed = get("", "Cookie", remembered);
        assertTrue(resumed.body().contains("Signed in as <strong>alice"));
        String rotated = setCookie(resumed, "_R");
        assertNotEquals(remembered, rotated);
        // null means every user: one remembered sign-in is left, the rotated one, and two
        // sessions, the administrator's and the one opened by resuming.
        assertEquals(1, runtime.revokeRemembered(null));
        assertEquals(2, runtime.revokeSessions(null));
        // With the remembered sign-in forgotten, the rotated cookie no longer signs in.
        assertFalse(get("", "Cookie", rotated).body().contains("Signed in"));

        // Only the first stop reports true; afterwards the port is closed and a request fails to
        // connect.
        assertTrue(runtime.stop("test"));
        assertFalse(runtime.isRunning());
        assertFalse(runtime.state().running());
        assertFalse(runtime.stop("again"));
        assertThrows(IOException.class, () -> get(""));
    }

    @Test
    void launchLinkOpensTheExtensionOnce() throws Exception {
        start(NOTES);
        // The link carries a token under the launch path; following it gives a 303 into the
        // extension with a new session cookie whose user is "console".
        String link = runtime.launchLink("notes");
        assertTrue(link.startsWith(base + "launch?token="), link);

        HttpResponse<String> opened = get(link.substring(base.length()));
        assertEquals(303, opened.statusCode());
        assertEquals("/" + INSTANCE + "/notes/", opened.headers().firstValue("Location").get());
        assertEquals("notes of console", get("notes/", "Cookie", setCookie(opened, INSTANCE.substring(0, 6))).body());
        // The token works once: its second use is 403.
        assertEquals(403, get(link.substring(base.length())).statusCode());
        // A namespace with no registered extension gives INVALID_REGISTRATION.
        assertEquals(WebException.Code.INVALID_REGISTRATION,
            assertThrows(WebException.class, () -> runtime.launchLink("other")).code());
    }

    @Test
    void launchLinksAreRefusedWhenOffOrWhenTwoFactorIsRequired() throws Exception {
        // Each setting alone, in a fresh start, refuses launch links. The runtime is stopped
        // inside the loop so the next start reads the new INI, and after the loop the refusal is
        // NOT_RUNNING.
        for (String[] setting : List.of(new String[] {ShawerSettings.LAUNCH_LINKS, "OFF"},
                new String[] {ShawerSettings.TOTP, "REQUIRED"})) {
            ini.clear();
            ini.put(setting[0], setting[1]);
            start(NOTES);
            assertEquals(WebException.Code.NOT_PERMITTED,
                assertThrows(WebException.class, () -> runtime.launchLink("notes")).code());
            runtime.stop("test");
        }
        assertEquals(WebException.Code.NOT_RUNNING,
            assertThrows(WebException.class, () -> runtime.launchLink("notes")).code());
    }

    // --- the browser -------------------------------------------------------------------------

    @Test
    void signInListsTheApplicationsAndRefusesAnExpiredForm() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        // The signed-in home page links each mounted extension by its title.
        assertTrue(get("", "Cookie", cookie).body().contains("<a href=\"/" + INSTANCE + "/notes/\">Notes</a>"));

        // An lt the runtime never issued is 400 with the expiry message; a proper form whose
        // password has an extra "x" is 401.
        HttpResponse<String> expired = post("login", "lt=made-up&user=alice&password=x", "Origin", origin);
        assertEquals(400, expired.statusCode());
        assertTrue(expired.body().contains("The form expired"));
        assertEquals(401, login("alice", "x").statusCode());
    }

    @Test
    void signOutWithTheFormFieldOrTheHeader() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        // A wrong token is 403; the right one as form field ends the session with 303 and a cookie
        // cleared by Max-Age=0.
        assertEquals(403, post("logout", "csrf=wrong", "Origin", origin, "Cookie", cookie).statusCode());
        HttpResponse<String> out = post("logout", "csrf=" + csrf(cookie), "Origin", origin, "Cookie", cookie);
        assertEquals(303, out.statusCode());
        assertTrue(out.headers().allValues("Set-Cookie").get(0).contains("Max-Age=0"));
        assertEquals(0, runtime.sessionCount());

        cookie = signIn("alice");
        // With the token as header and an empty body, sign-out answers JSON naming the next path
        // instead of redirecting.
        HttpResponse<String> script = post("logout", "", "Origin", origin, "Cookie", cookie,
            "X-ShaWeR-CSRF", csrf(cookie));
        assertEquals("{\"signedOut\":true,\"next\":\"/" + INSTANCE + "/\"}", script.body());
        assertEquals(0, runtime.sessionCount());
    }

    @Test
    void lockedConsoleEndsBrowserSessionsAndSignIn() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        // The lock is noticed on the next request: it ends the session and redirects home with
        // reason=ended, and sign-in is refused with 403 while locked.
        locked.set(true);

        HttpResponse<String> ended = get("notes/", "Cookie", cookie);
        assertEquals("/" + INSTANCE + "/?next=notes&reason=ended", ended.headers().firstValue("Location").get());
        assertEquals(0, runtime.sessionCount());
        assertTrue(get("?next=notes&reason=ended").body().contains("The BroadSQL session has ended"));
        HttpResponse<String> refused = login("alice", "");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("Sign-in is not available"));
    }

    @Test
    void extensionPagesNeedASignIn() throws Exception {
        start(NOTES);
        // Without a session a page redirects home with next set to the namespace, while a fetch
        // marked Sec-Fetch-Dest: empty gets 401 and a JSON error.
        HttpResponse<String> page = get("notes/");
        assertEquals(303, page.statusCode());
        assertEquals("/" + INSTANCE + "/?next=notes", page.headers().firstValue("Location").get());
        HttpResponse<String> api = get("notes/api/notes", "Sec-Fetch-Dest", "empty");
        assertEquals(401, api.statusCode());
        assertTrue(api.body().startsWith("{\"error\":"));

        String cookie = signIn("alice");
        assertEquals("notes of alice", get("notes/", "Cookie", cookie).body());
        // The namespace without its trailing slash redirects.
        assertEquals(303, get("notes", "Cookie", cookie).statusCode());
        HttpResponse<String> next = login("alice", "&next=notes");
        assertEquals("/" + INSTANCE + "/notes/", next.headers().firstValue("Location").get());
    }

    @Test
    void routesMatchExactBeforeWildcardAndAnswer404And405() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        // Exact match for files/one, wildcard for deeper paths. POST to a route with only GET and
        // DELETE is 405, and Allow lists DELETE ahead of GET although GET was registered first.
        assertEquals("file one", get("notes/files/one", "Cookie", cookie).body());
        assertEquals("any file", get("notes/files/two/three", "Cookie", cookie).body());
        HttpResponse<String> wrongMethod = post("notes/files/one", "", "Cookie", cookie, "Origin", origin);
        assertEquals(405, wrongMethod.statusCode());
        assertEquals("DELETE, GET", wrongMethod.headers().firstValue("Allow").get());
        // Unknown paths and unknown namespaces are 404, and a path holding .. is 400.
        assertEquals(404, get("notes/missing", "Cookie", cookie).statusCode());
        assertEquals(404, get("nothing/", "Cookie", cookie, "Accept", "application/json").statusCode());
        assertEquals(400, get("notes/../x", "Cookie", cookie).statusCode());
    }

    @Test
    void apiAndChangingCallsNeedTheTokenAndTheSameOrigin() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        String token = csrf(cookie);
        // Even a GET to an API route is 403 without the right token, and so is a DELETE to a page.
        assertEquals(403, get("notes/api/notes", "Cookie", cookie).statusCode());
        assertEquals(403, get("notes/api/notes", "Cookie", cookie, "X-ShaWeR-CSRF", "wrong").statusCode());
        assertEquals(200, get("notes/api/notes", "Cookie", cookie, "X-ShaWeR-CSRF", token).statusCode());
        assertEquals(403, send(at("notes/files/one", "Cookie", cookie, "Origin", origin).DELETE()).statusCode());
        assertEquals(200, send(at("notes/files/one", "Cookie", cookie, "Origin", origin, "X-ShaWeR-CSRF", token)
            .DELETE()).statusCode());

        // Despite a good token, a foreign Origin, Sec-Fetch-Site of same-site, a cross-site
        // sign-in post and Origin "null" are all refused.
        assertEquals(403, get("notes/api/notes", "Cookie", cookie, "X-ShaWeR-CSRF", token,
            "Origin", "http://evil.example").statusCode());
        assertEquals(403, get("notes/api/notes", "Cookie", cookie, "X-ShaWeR-CSRF", token,
            "Sec-Fetch-Site", "same-site").statusCode());
        assertEquals(403, post("login", "", "Sec-Fetch-Site", "cross-site").statusCode());
        assertEquals(403, post("logout", "csrf=" + token, "Cookie", cookie, "Origin", "null").statusCode());
    }

    @Test
    void adminOnlyRoutesNeedAnAdministrator() throws Exception {
        start(NOTES);
        assertEquals(403, get("notes/admin", "Cookie", signIn("alice")).statusCode());
        assertEquals("admin page", get("notes/admin", "Cookie", signIn("root")).body());
    }

    @Test
    void bodyOverTheLimitIs413() throws Exception {
        // A limit of 1 KB is 1024 bytes: a 1025-byte body is 413, while 1024 bytes passes.
        ini.put(ShawerSettings.MAX_REQUEST_KB, "1");
        start(NOTES);
        String cookie = signIn("alice");
        String token = csrf(cookie);
        assertEquals(413, post("notes/api/notes", "x".repeat(1025), "Cookie", cookie, "Origin", origin,
            "X-ShaWeR-CSRF", token).statusCode());
        assertEquals(200, post("notes/api/notes", "x".repeat(1024), "Cookie", cookie, "Origin", origin,
            "X-ShaWeR-CSRF", token).statusCode());
    }

    @Test
    void emptyAnswerIs204AndLocationStaysInsideTheExtension() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        assertEquals(204, post("notes/api/nothing", "", "Cookie", cookie, "Origin", origin,
            "X-ShaWeR-CSRF", csrf(cookie)).statusCode());
        // The basePath-relative Location of go comes back as /<instance>/notes/files/one; the
        // target of away, outside the extension, gives 500.
        assertEquals("/" + INSTANCE + "/notes/files/one",
            get("notes/go", "Cookie", cookie).headers().firstValue("Location").get());
        assertEquals(500, get("notes/away", "Cookie", cookie).statusCode());
    }

    @Test
    void passiveRoutesDoNotRenewTheSession() throws Exception {
        // Idle limit one minute, and two 40-second steps put the clock 80 seconds past sign-in.
        // The active session was renewed at 40 and 80 seconds, each gap under 60; the passive one
        // still counts from sign-in, so by 80 seconds it has expired and redirects.
        ini.put(ShawerSettings.SESSION_IDLE_MINUTES, "1");
        start(NOTES);
        String active = signIn("alice");
        String passive = signIn("root");
        for (int i = 0; i < 2; i++) {
            clock.addAndGet(40_000L);
            get("notes/files/one", "Cookie", active);
            get("notes/ping", "Cookie", passive);
        }
        assertEquals(200, get("notes/files/one", "Cookie", active).statusCode());
        assertEquals(303, get("notes/ping", "Cookie", passive).statusCode());
    }

    @Test
    void staticFileIsServedWithItsType() throws Exception {
        start(NOTES);
        // The type given to staticFile comes back unchanged, and the body equals the classpath
        // resource read as UTF-8.
        HttpResponse<String> file = get("notes/style.css", "Cookie", signIn("alice"));
        assertEquals("text/css", file.headers().firstValue("Content-Type").get());
        try (InputStream in = ShawerServerTest.class.getResourceAsStream("/shawer/shawer.css")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), file.body());
        }
    }

    @Test
    void notesLieInTheUsersPrivateWorkspace() throws Exception {
        start(NOTES);
        String cookie = signIn("alice");
        // The POST answers with the whole file, here just the first note.
        assertEquals("first note\n", post("notes/api/notes", "first note\n", "Cookie", cookie, "Origin", origin,
            "X-ShaWeR-CSRF", csrf(cookie)).body());
        // The file lies under users, then the store's workspace key for the user, then the
        // extension's namespace.
        Path expected = data.resolve("users").resolve(store.workspaceKey("alice")).resolve("notes").resolve("notes.txt");
        assertEquals("first note\n", Files.readString(expected));
    }

    @Test
    void builtInAssetsAreServed() throws Exception {
        // Built-in assets need neither sign-in nor any extension.
        start();
        HttpResponse<String> css = get("assets/shawer.css");
        assertEquals(200, css.statusCode());
        // Unlike an extension's static file, the built-in CSS carries a charset.
        assertEquals("text/css; charset=utf-8", css.headers().firstValue("Content-Type").get());
        HttpResponse<byte[]> icon = http.send(at("assets/broadsql.png").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/png", icon.headers().firstValue("Content-Type").get());
        // The first byte of the PNG signature shows the image arrived as raw bytes.
        assertEquals((byte) 0x89, icon.body()[0]);
        assertEquals(404, get("assets/other.css").statusCode());
    }

    @Test
    void forwardingHeadersAreRefusedUnlessFromTheTrustedProxy() throws Exception {
        start(NOTES);
        // A forwarding header from a client not listed in TRUSTED_PROXIES is refused.
        assertEquals(403, get("", "X-Forwarded-For", "203.0.113.9").statusCode());
        runtime.stop("test");

        // With a public URL and loopback listed as proxy, mount URLs use the public URL.
        ini.put(ShawerSettings.PUBLIC_URL, "https://www.example.com/broadsql/");
        ini.put(ShawerSettings.TRUSTED_PROXIES, "127.0.0.1");
        start(NOTES);
        assertEquals("https://www.example.com/broadsql/notes/", runtime.state().mounts().get(0).url());
        // What the proxy adds: the public Host, the client's address and the public scheme; the
        // static block is what lets HttpClient send Host.
        String[] proxied = {"Host", "www.example.com", "X-Forwarded-For", "203.0.113.9", "X-Forwarded-Proto", "https"};
        String form = get("", proxied).body();
        // The form action carries the public URL's path.
        assertTrue(form.contains("action=\"/broadsql/login\""));
        String lt = between(form, "name=\"lt\" value=\"", "\"");
        HttpResponse<String> signedIn = post("login", "lt=" + lt + "&user=alice&password=" + PASSWORD.replace(' ', '+'),
            "Host", "www.example.com", "X-Forwarded-Proto", "https", "Origin", "https://www.example.com");
        // After sign-in, the redirect and the cookie's Path use the public path, and the cookie is
        // Secure because the forwarded scheme is https.
        assertEquals("/broadsql/", signedIn.headers().firstValue("Location").get());
        assertTrue(signedIn.headers().firstValue("Set-Cookie").get().endsWith("Path=/broadsql; HttpOnly; SameSite=Strict; Secure"));
        // A Host other than the public one is 403.
        assertEquals(403, get("", "Host", "www.other.example").statusCode());
    }

    @Test
    void extensionsThatDoNotHoldAreRefused() throws Exception {
        // Holds the last extension's context so it can be used once start has returned.
        WebContext[] kept = new WebContext[1];
        // NOTES comes first, so its id and namespace are taken before the later duplicates ask for
        // them.
        start(NOTES,
            ext("Bad_Id", "bad", c -> { }),
            ext("reserved", "login", c -> { }),
            new Ext("untitled", "untitled", " ", new WebApiVersion(1, 0), c -> { }),
            new Ext("newer", "newer", "Newer", new WebApiVersion(1, 9), c -> { }),
            ext("again", "notes", c -> { }),
            ext("notes", "other", c -> { }),
            ext("twice", "twice", c -> {
                c.route(WebRoute.page("/a", (q, r) -> { }));
                c.route(WebRoute.api("/a", (q, r) -> { }));
            }),
            ext("failing", "failing", c -> {
                throw new IllegalStateException("boom");
            }),
            ext("late", "late", c -> kept[0] = c));

        List<String> refusals = runtime.state().refusals();
        // Ten extensions, eight refused: a bad id, a reserved namespace, a blank title, a newer
        // Web API, a namespace in use, an id in use, a path registered twice and an exception from
        // initialize.
        assertEquals(8, refusals.size(), String.join("\n", refusals));
        for (String expected : List.of("its id 'Bad_Id'", "namespace 'login'", "its title", "Web API 1.9",
                "'notes' is already used", "this id is already registered", "registered twice", "boom")) {
            assertTrue(refusals.stream().anyMatch(r -> r.contains(expected)), expected);
        }
        assertEquals(List.of("notes", "late"), runtime.state().mounts().stream().map(WebState.Mount::namespace).toList());
        // Registration is closed once start returns, so a route added later gives
        // REGISTRATION_CLOSED.
        assertEquals(WebException.Code.REGISTRATION_CLOSED, assertThrows(WebException.class,
            () -> kept[0].route(WebRoute.page("/", (q, r) -> { }))).code());
    }

    @Test
    void extensionsFindTheRuntimeAndCheckTheirVersion() {
        assertSame(ShawerRuntime.instance(), WebApi.runtime().get());
        // parse trims spaces; 1.0 is satisfied by the running version while 1.2 and 2.0 are not,
        // and a version without a minor part throws.
        assertTrue(WebApiVersion.parse(" 1.0 ").isSatisfiedBy(WebApi.version()));
        assertFalse(WebApiVersion.parse("1.2").isSatisfiedBy(WebApi.version()));
        assertFalse(WebApiVersion.parse("2.0").isSatisfiedBy(WebApi.version()));
        assertThrows(IllegalArgumentException.class, () -> WebApiVersion.parse("1"));
    }
}
