/*
 * Serves a browser interface over the JDK's HTTP server. start() binds the socket and installs
 * handle() as the only context. It then records the loopback Host values, origins and local
 * Address that every later request is judged against. Each request goes handle() → route(), which
 * resolves the Address, rejects odd paths, may resume a session from the remember-me cookie and
 * dispatches on the first path segment to a built-in page or to extension(). Every branch fills
 * one Out, and send() writes it with fixed security headers. Session, token and remember-me stores
 * are injected and shared by all pool threads.
 */
package com.telrovio.shawer.runtime;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.telrovio.shawer.api.WebApi;
import com.telrovio.shawer.api.WebException;
import com.telrovio.shawer.api.WebRequest;
import com.telrovio.shawer.api.WebResponse;
import com.telrovio.shawer.api.WebRoute;
import com.telrovio.shawer.api.WebSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browser server, built on the JDK's built-in HTTP server. It serves only
 * the sub-path "{@code /<prefix>/}" on the configured bind address, answers
 * only to the loopback host names or, through a trusted reverse proxy, to the
 * configured public address, keeps a bounded number of threads, and treats
 * every request as hostile: sign-in with an optional second factor, short
 * sessions, per-session CSRF tokens, one-time launch links and strict response
 * headers.
 */
final class ShawerServer
{
    private static final Logger log = LoggerFactory.getLogger(ShawerServer.class);

    /** The forwarding headers, as named in messages. */
    static final String PROXY_HEADERS_TEXT = "Forwarded, X-Forwarded-*, X-Real-IP";

    /** Every forwarding header of record (RFC 7239 and the X-Forwarded family). Their presence is an identity claim. */
    static final List<String> PROXY_HEADERS = List.of("Forwarded", "X-Forwarded-For", "X-Forwarded-Host", "X-Forwarded-Proto", "X-Forwarded-Port", "X-Real-IP");

    /** The refusal of a forwarding header from a peer that is not a trusted proxy. */
    static final String PROXY_REFUSED = "Forbidden: ShaWeR is only for the browser of this computer, never through a proxy. To serve it through a reverse proxy, set ShawerPublicUrl and ShawerTrustedProxies in the BroadSQL settings file.";

    /** The refusal when the BroadSQL session behind the interface has ended. */
    static final String SESSION_ENDED = "The BroadSQL session has ended: its master password is needed again. Type any command in the BroadSQL console to enter it, then sign in again.";

    /** Where the product documentation lives. */
    static final String DOCUMENTATION_URL = "https://www.vendor.example/docs/";

    /** The ShaWeR guide inside it. */
    static final String SIGN_IN_DOCUMENTATION_URL = "https://www.vendor.example/docs/extensions/shawer.html";

    /** The query parameter that carries "and then take me there" across sign-in. */
    static final String NEXT_PARAMETER = "next";

    /**
     * The query parameter that tells sign-in <i>why</i> it is being asked again.
     * It is a short code, never the sentence itself: the message behind the code
     * is written here, so a tampered URL cannot change what is shown.
     */
    static final String REASON_PARAMETER = "reason";

    /** The reason code for "session ended" — the message it shows is {@link #SESSION_ENDED}. */
    static final String REASON_ENDED = "ended";

    /** A namespace as it appears in a URL — the complete shape of one, before it is believed. */
    private static final Pattern NAMESPACE_FORM = Pattern.compile("[a-z][a-z0-9-]{1,20}");

    /** The title of ShaWeR's own pages. */
    static final String BRANDED_TITLE = "BroadSQL";

    /**
     * Response headers an extension must never set: cookies, the security
     * headers and the framing that {@code send} owns. {@code body}'s content
     * type is the one way to state a type.
     */
    private static final Set<String> FORBIDDEN_RESPONSE_HEADERS = Set.of("set-cookie", "content-security-policy", "content-length", "content-type", "transfer-encoding", "connection", "host", "server", "cache-control", "x-content-type-options", "x-frame-options", "referrer-policy", "cross-origin-opener-policy", "cross-origin-resource-policy", "cross-origin-embedder-policy", "permissions-policy", "strict-transport-security");

    /** The policy an extension page runs under: everything confined to its own origin, no forms, no framing. */
    private static final String CSP_EXTENSION = "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; connect-src 'self'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'";

    /**
     * ShaWeR's own pages differ in exactly one directive: their sign-in and
     * sign-out are plain HTML forms that post to this origin. It is kept a
     * separate constant so that the extension policy stays as it is.
     */
    private static final String CSP_SHAWER = CSP_EXTENSION.replace("form-action 'none'", "form-action 'self'");

    /** The sign-in form is a few fields; 8 KiB is far more than any of them. */
    private static final int LOGIN_BODY_LIMIT = 8192;

    private final ShawerSettings settings;
    private final SSLContext ssl;
    private final ExtensionRegistry registry;
    private final AuthService auth;
    private final SessionStore sessions;
    /**
     * Launch-link tokens, which map to the namespace a link was minted for; redeemed in launch().
     */
    private final OneTimeTokens launchTokens;
    /** Single-use ids for ShaWeR's own sign-in form. */
    private final OneTimeTokens formTokens;
    /** The browser remember-me. */
    private final RememberMe remember;
    /**
     * Queried on every routed request; when it reports false, home() and extension() revoke every
     * browser session and resume is not attempted.
     */
    private final BooleanSupplier consoleAuthCurrent;

    /** This instance's identity: the sub-path "{@code /<prefix>/}". */
    private final String prefix;
    /**
     * When false the prefix changes between runs, so logPath() masks it in the log and
     * instanceHeading() leaves it off the sign-in page.
     */
    private final boolean stablePrefix;
    /**
     * Built in the constructor from the prefix, so two instances with different prefixes keep
     * separate cookies in the same browser.
     */
    private final String cookieName, rememberCookieName;
    /**
     * Request-body limit for extension routes in bytes: settings' kilobytes times 1024, held as a
     * long so the multiplication cannot overflow an int.
     */
    private final long maxBodyBytes;

    /** Where each signed-in user's extension data lives, keyed by the session's workspace key. */
    private final UserWorkspaces workspaces;
    private final CredentialStore store;

    /**
     * Null before start() and after stop(); stop() tests it, so calling stop() twice or before
     * start() does nothing.
     */
    private HttpServer server;
    private ExecutorService executor;
    /**
     * The bound port, read back from the server so a requested port of zero yields the one the
     * system chose.
     */
    private int port;
    /** Host headers accepted when served directly on loopback. */
    private Set<String> allowedHosts = Set.of();
    /** Origins accepted for the direct address. */
    private Set<String> allowedOrigins = Set.of();
    /** The address sessions opened over the local port live under. */
    private Address localAddress;

    static final String CROSS_SITE_REFUSED = "Cross-site request refused: this request did not come from a page of this address. Open the address ShaWeR serves and try again; the BroadSQL log records what the browser declared.";

    /** Where a request was served: its base path, its origin, whether cookies are Secure, and whether through the proxy. */
    record Address(String basePath, String origin, boolean secure, boolean proxied)
    {
        /** The cookie "{@code Path}": the base path up to and not including its final slash, so it also covers the bare path. */
        String cookiePath()
        {
            // Strips the trailing slash so the cookie is also sent for the bare path: "/ab12/"
            // gives "/ab12", which covers both "/ab12" and "/ab12/x". A base path of "/" has
            // length 1 and stays "/".
            return basePath.length() > 1 ? basePath.substring(0, basePath.length() - 1) : "/";
        }
    }

    /**
     * Only stores its collaborators and derives the cookie names; nothing is bound until start().
     */
    ShawerServer(
        ShawerSettings settings, SSLContext ssl, ExtensionRegistry registry,
        AuthService auth, SessionStore sessions,
        OneTimeTokens launchTokens, OneTimeTokens formTokens, RememberMe remember,
        BooleanSupplier consoleAuthCurrent,
        String prefix, boolean stablePrefix,
        CredentialStore store, UserWorkspaces workspaces )
    {
        this.store = store;
        this.workspaces = workspaces;
        this.settings = settings;
        this.ssl = ssl;
        this.registry = registry;
        this.auth = auth;
        this.sessions = sessions;
        this.launchTokens = launchTokens;
        this.formTokens = formTokens;
        this.remember = remember;
        this.consoleAuthCurrent = consoleAuthCurrent;
        this.prefix = prefix;
        this.stablePrefix = stablePrefix;
        // Math.min keeps substring() in range for a prefix shorter than six characters. For the
        // prefix "ab12cd34" the session cookie is "ShaWeR_ab12cd" and the remember-me cookie
        // "ShaWeR_ab12cd_R".
        this.cookieName = "ShaWeR_" + prefix.substring( 0, Math.min( 6, prefix.length() ) );
        this.rememberCookieName = cookieName + "_R";
        // A limit of 64 KiB becomes 65,536 bytes.
        this.maxBodyBytes = settings.getMaxRequestKb() * 1024L;
    }

    /** Binds the address, builds the server context and starts it. */
    void start( int requestedPort ) throws IOException
    {
        // These bound how long one read or one write may take, whatever an
        // extension is doing.
        String seconds = String.valueOf( settings.getTimeoutSeconds() );
        // putIfAbsent leaves a value already set on the command line untouched, so an operator
        // setting wins over the configured timeout.
        System.getProperties().putIfAbsent( "sun.net.httpserver.maxReqTime", seconds );
        System.getProperties().putIfAbsent( "sun.net.httpserver.maxRspTime", seconds );

        // The configured bind address is resolved by name, so a host name works as well as a
        // literal address.
        var address = new InetSocketAddress( InetAddress.getByName( settings.getBindAddress() ), requestedPort );

        HttpServer made;
        // With an SSLContext the server speaks HTTPS only; without one, plain HTTP, and every
        // cookie and origin below follows that choice.
        if ( ssl != null )
        {
            var https = HttpsServer.create( address, 0 );
            // configure() runs for each new connection and starts from the context's default
            // parameters, so cipher suites and other defaults come from the SSLContext and only
            // the protocol list is narrowed.
            https.setHttpsConfigurator( new HttpsConfigurator( ssl )
            {
                @Override public void configure( HttpsParameters parameters )
                {
                    // The context's defaults, limited to TLS 1.3 and 1.2.
                    var params = ShawerServer.this.ssl.getDefaultSSLParameters();
                    params.setProtocols( new String[] { "TLSv1.3", "TLSv1.2" } );

                    parameters.setSSLParameters( params );
                }
            } );
            // Both branches end with made holding the server, so the shared setup below applies to
            // either.
            made = https;
        }
        else
            made = HttpServer.create( address, 0 );

        // A fixed pool of named daemon threads, so the JVM can always exit.
        var counter = new AtomicInteger();
        // A fixed pool bounds concurrency to getMaxThreads(). Extra requests wait in the pool's
        // queue rather than starting new threads, and each thread is named with a running counter,
        // e.g. "ShaWeR-3".
        executor = Executors.newFixedThreadPool( settings.getMaxThreads(), runnable -> {
            Thread thread = new Thread( runnable, "ShaWeR-" + counter.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        } );
        // Set before start(), so the server never uses its default executor.
        made.setExecutor( executor );

        // One context at "/" sends everything to handle(); the prefix check happens in route(), so
        // a path outside it still gets a controlled 404 with the security headers.
        made.createContext( "/", this::handle );
        made.start();

        server = made;
        // Read after start() so a requested port of zero is replaced by the port actually bound.
        port = made.getAddress().getPort();

        String scheme = ssl != null ? "https" : "http";
        Set<String> hosts = new LinkedHashSet<>();
        Set<String> origins = new LinkedHashSet<>();

        for ( String host : settings.getBindAddress().equals( "::1" ) ?
                                List.of( "[::1]", "localhost" ) :
                                List.of( "127.0.0.1", "localhost" ) )
        {
            hosts.add( host + ":" + port );
            origins.add( scheme + "://" + host + ":" + port );
        }

        // Replaced whole after start() rather than filled in place; until then the empty sets
        // refuse every Host and origin.
        allowedHosts = hosts;
        allowedOrigins = origins;
        // The local Address is never proxied, and its cookies are Secure exactly when TLS is on.
        localAddress = new Address( "/" + prefix + "/", scheme + "://" + hostForUrl() + ":" + port, ssl != null, false );
    }

    /** The port in use (resolved when zero was requested). */
    int port() { return port; }

    /** The host for URLs: a bracketed IPv6 address under {@code http://[::1]:port/…}. */
    String hostForUrl()
    {
        // Mirrors the bracketing used for allowedHosts, so a URL built here has a Host header that
        // address() accepts.
        return settings.getBindAddress().equals( "::1") ? "[::1]" : "127.0.0.1";
    }

    /** The direct address — always loopback, always this instance's. */
    String baseUrl()
    {
        // Built from the live port, so before start() it carries port zero.
        return ( ssl != null ? "https" : "http" ) + "://" +
               hostForUrl() + ":" + port + "/" + prefix + "/";
    }

    /** The address humans sign in at: the published one when a reverse proxy is allowed and configured, the direct one otherwise. */
    String browserBaseUrl()
    {
        ShawerSettings.PublicAddress pub = settings.getPublicAddress();
        return settings.isProxyAllowed() && pub != null ? pub.origin() + pub.basePath() : baseUrl();
    }

    /** The path prefix, to identify the right instance. */
    String pathPrefix() { return prefix; }

    /**
     * Stops the server first so no new exchange is accepted, then interrupts any handler still
     * running; both fields are cleared so a later start() can build afresh.
     */
    void stop( int graceSeconds )
    {
        if ( server != null )
        {
            // Waits at most graceSeconds for exchanges in progress before closing.
            server.stop( graceSeconds );
            server = null;
        }
        if ( executor != null )
        {
            // shutdownNow() interrupts running tasks and drops queued ones; the threads are
            // daemons, so they never hold the JVM open in any case.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The one shape that carries a handler's answer, synthesised or an extension's. */
    private static final class Out implements WebResponse
    {
    	/**
    	 * The status stays 200 unless changed; written records whether a handler touched the
    	 * response at all, which extension() uses to choose 204.
    	 */
    	int status = 200;
    	String contentType;
    	byte[] content = new byte[ 0 ];
    	boolean written;
    	final Map< String, List< String > > headers = new LinkedHashMap<>();

    	/**
    	 * The address an extension's handler may redirect inside — the one it was
    	 * handed — and nothing outside it. {@code null} where there is no such
    	 * address: then every Location is refused.
    	 */
    	final String locationPrefix;

    	/**
    	 * Built with null for built-in pages; those set Location directly in redirect(), which
    	 * bypasses header() and its checks.
    	 */
    	Out( String locationPrefix ) { this.locationPrefix = locationPrefix; }

        @Override public WebResponse status( int code )
        {
            // Anything outside 100–599 fails here rather than later in sendResponseHeaders.
            if ( code < 100 || code > 599 )
                throw new IllegalArgumentException( "Not an HTTP status: " + code );

            status = code;
            written = true;

            return this;
        }

        @Override public WebResponse header( String name, String value )
        {
            // The name must be printable ASCII without a colon or space, and the value may hold no
            // CR, LF or NUL. So a value such as "a\r\nSet-Cookie: x" cannot inject a second header
            // line.
            if ( name == null || value == null || name.isBlank() ||
                 name.chars().anyMatch( c -> c < 0x21 || c > 0x7E || c == ':' ) ||
                 value.chars().anyMatch( c -> c == '\r' || c == '\n' || c == 0 ) )
                throw new IllegalArgumentException( "Not a valid header." );

            String lower = name.toLowerCase( Locale.ROOT );
            if ( FORBIDDEN_RESPONSE_HEADERS.contains( lower ) || lower.startsWith( "access-control-" ) )
                throw new IllegalArgumentException( "The header '" + name + "' belongs to ShaWeR; an extension cannot set it." );

            if ( lower.equals( "location" ) && ( locationPrefix == null ||
                 !value.startsWith( locationPrefix ) ||
                 value.contains( ".." ) ||
                 value.substring( locationPrefix.length() ).contains( "//" ) ) )
                throw new IllegalArgumentException( "A Location must stay inside the extension's own address." );

            // Repeated calls with the same name add further values; send() writes each one as its
            // own header line.
            headers.computeIfAbsent( name, key -> new ArrayList<>() ).add( value );
            written = true;

            return this;
        }

        @Override public WebResponse body( String type, byte[] bytes )
        {
            contentType = type;
            // A null body becomes empty, so send() and extension() can always read content.length.
            content = bytes == null ? new byte[ 0 ] : bytes;
            written = true;

            return this;
        }
    }

    /** The request as extensions see it — its path under the mount, its body, its session. */
    private static final class Req implements WebRequest
    {
        /**
         * path is the part after the namespace, never empty: extension() passes "/" for the
         * mount's root.
         */
        final String method, path;
        final Map< String, String > query;
        final HttpExchange exchange;
        final byte[] body;
        final WebSession session;

        final String basePath,
                       namespace;
        final UserWorkspaces workspaces;

        Req( String method, String path, Map< String, String > query,
             HttpExchange exchange, byte[] body, WebSession session,
             String basePath, String namespace, UserWorkspaces workspaces )
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.exchange = exchange;
            this.body = body;
            this.session = session;
            this.basePath = basePath;
            this.namespace = namespace;
            this.workspaces = workspaces;
        }

        @Override public Path userDataDirectory() throws WebException
        {
            // The directory comes from the session's workspace key and this request's namespace,
            // so one extension cannot name another's directory through this call.
            return workspaces.directory( session.workspaceKey(), namespace );
        }

        @Override public String method()                  { return method; }
        @Override public String path()                    { return path; }
        @Override public Map< String, String > query() { return query; }
        @Override public String header( String name )
        {
            // The session cookie never leaves ShaWeR, not even readable.
            return name == null || name.equalsIgnoreCase( "Cookie" ) ? null : exchange.getRequestHeaders().getFirst( name );
        }
        @Override public String contentType()          { return exchange.getRequestHeaders().getFirst( "Content-Type" ); }
        /**
         * A fresh copy on each call, so a handler that modifies it cannot affect a second read.
         */
        @Override public byte[] body()                 { return body.clone(); }
        @Override public WebSession session()          { return session; }
        @Override public String basePath()             { return basePath; }
    }

    /**
     * Never throws to the server except from send(): any failure in routing becomes a JSON 500,
     * and the exchange is always closed in the finally block.
     */
    private void handle( HttpExchange exchange ) throws IOException
	{
		// Replaced by a fresh Out on failure, so headers, cookies or a Location half-written by
		// the failed route never reach the browser.
		Out out = new Out( null );

		/*
		 * Whether the response is one of ShaWeR's own pages rather than an
		 * extension's; it decides the Content-Security-Policy.
		 */
		boolean shawerPage = false;

		// Assigned only once routing succeeds; the log calls below compute the path again.
		String logPath = "";

		/*
		 * Cookies set while routing (a session resumed from remember-me),
		 * added to the response on the way out.
		 */
		var cookies = new ArrayList< String >();

		// Catches Throwable, errors included, so a LinkageError or stack overflow in routing still
		// produces a 500 instead of dropping the connection.
		try
		{
			// Runs first so the remember-me cookies it collects are added after the branch has
			// filled out; a branch that already set Set-Cookie through redirect() gets them
			// appended to the same list.
			shawerPage = route( exchange, out, cookies );

			for ( var cookie : cookies )
				out.headers.computeIfAbsent( "Set-Cookie", name -> new ArrayList<>() ).add( cookie );

			logPath = logPath( exchange );
		}
		catch ( Throwable throwable )
		{
			// If route() threw, shawerPage keeps its initial false, so the 500 is sent under the
			// extension policy.
			log.error( "ShaWeR request failed: {} {}", exchange.getRequestMethod(), logPath( exchange ), throwable );
			out = new Out( null );
			out.status = 500;
			out.contentType = "application/json; charset=utf-8";
			out.content = "{\"error\":\"Unexpected error. See the BroadSQL log.\"}".getBytes( StandardCharsets.UTF_8 );
		}

		try
		{
			// A failure while writing propagates to the server, but the finally block still closes
			// the exchange.
			send( exchange, out, shawerPage );

			if ( settings.isLogRequests() )
				log.info( "ShaWeR {} {} -> {}", exchange.getRequestMethod(), logPath( exchange ), out.status );
		}
		finally
		{
			// Closing the exchange ends the response and frees the connection for the next
			// request.
			exchange.close();
		}
	}

    /** The request path as it is written to the log; a prefix that changes between runs is masked. */
    private String logPath( HttpExchange exchange )
    {
        // The raw path, still percent-encoded, so what is logged is what the client sent.
        String path = exchange.getRequestURI().getRawPath();
        if ( path == null )
            return "";

        // With prefix "ab12", "/ab12/app/list" is logged as "/<prefix>/app/list"; replace() masks
        // every occurrence, not only the leading one.
        return stablePrefix ? path : path.replace( prefix, "<prefix>" );
    }

    /**
     * The address a request was served under: the local one for a loopback
     * Host, the published one for the public host through a trusted proxy.
     * Anything else is refused with a 403 and {@code null} is returned.
     */
    private Address address( HttpExchange exchange, Out out )
    {
        // The socket's peer, not any header: this is the address checked against the trusted
        // proxies.
        String peer = exchange.getRemoteAddress().getAddress().getHostAddress();

        // A forwarding header from a peer that is not a trusted proxy is
        // refused outright.
        boolean served = settings.isTrustedProxy( peer );
        boolean headerClaimsIdentity = false;
        // A single header present is enough; their values are not read here.
        for( String name : PROXY_HEADERS )
            if ( exchange.getRequestHeaders().containsKey( name ))
            {
                headerClaimsIdentity = true;
                break;
            }
        if ( headerClaimsIdentity && !served )
        {
            plain( out, 403, PROXY_REFUSED );
            return null;
        }

        String host = exchange.getRequestHeaders().getFirst( "Host" );
        String normalized = host == null ? null : host.trim().toLowerCase( Locale.ROOT );

        // A loopback Host is accepted whether or not the peer is a trusted proxy, and always maps
        // to the one local Address.
        if ( normalized != null && allowedHosts.contains( normalized ) )
            return localAddress;

        ShawerSettings.PublicAddress published = settings.getPublicAddress();
        // The public host is served only through a trusted peer. A direct connection that sends
        // the public Host falls through to the 403 below.
        if ( served && published != null && normalized != null && normalized.equals( published.host() ) )
            return new Address( published.basePath(), published.origin(), forwardedSecure( exchange, published ), true );

        // The refusal names the proxy route only when proxying is allowed and configured, so a
        // direct-only setup does not advertise it.
        plain( out, 403, "Forbidden: this address is only served as 127.0.0.1 or " +
                         "localhost" + ( settings.isProxyAllowed() && published != null ?
                                         ", or as " + published.host() + " through the configured reverse proxy." :
                                         "." ) );

        return null;
    }

    /** Whether the browser reached the proxy over HTTPS: the first X-Forwarded-Proto entry, or else the public address's scheme. */
    private static boolean forwardedSecure( HttpExchange e, ShawerSettings.PublicAddress pub )
    {
        // Only the first entry counts: "https, http" is read as secure, "http" as not. Without the
        // header the public address's own scheme decides.
        String proto = e.getRequestHeaders().getFirst( "X-Forwarded-Proto" );
        if ( proto != null && !proto.isBlank() )
            return proto.split( "," )[ 0 ].trim().equalsIgnoreCase( "https" );

        return pub.secure();
    }

    // ==================================================================
    // Request entry point.
    // ==================================================================

    /** Routes one request. Returns {@code true} if the response is one of ShaWeR's own, not an extension's. */
    private boolean route( HttpExchange exchange, Out out, List< String > cookies ) throws IOException
    {
        // A null Address means out already holds the 403; returning true sends it under the
        // built-in page policy.
        Address address = address( exchange, out );
        if ( address == null )
            return true;

        // No dotted, back-slashed, percent-encoded or empty segment is served.
        // Nothing here ever touches the file system.
        String raw = exchange.getRequestURI().getRawPath();
        // Checked on the raw, undecoded path, so "%2e%2e" is refused for its "%" before any
        // decoding could turn it into "..".
        if ( raw == null || raw.contains( ".." ) || raw.contains( "\\" )
          || raw.contains( "%" ) || raw.contains( "//" ) )
        {
            plain( out, 400, "Bad request." );
            return true;
        }

        String root = "/" + prefix;
        // "/ab12x" is refused by the second test, since it only shares the prefix's characters
        // without the following slash.
        if ( !raw.equals( root ) && !raw.startsWith( root + "/" ) )
        {
            plain( out, 404, "Not found." );
            return true;
        }

        String method = exchange.getRequestMethod().toUpperCase( Locale.ROOT );

        // "/ab12" is redirected to "/ab12/" under the request's own base path, so relative links
        // on the home page resolve.
        if ( raw.equals( root ) )
        {
            redirect( out, address.basePath(), null );
            return true;
        }

        // For "/ab12/app/x/y", rest is "app/x/y", namespace "app" and path "/x/y". For "/ab12/",
        // rest is empty, which selects the home page.
        String rest = raw.substring( root.length() + 1 );
        int slash = rest.indexOf( '/' );
        String namespace = slash < 0 ? rest : rest.substring( 0, slash );

        // The tail starts at its slash or is empty.
        String path = slash < 0 ? "" : rest.substring( slash );

        // May be null; sessions.find() is handed null when there is no cookie.
        String cookie = cookie( exchange, cookieName );

        // Without a live session, a page load may resume one from the
        // remember-me cookie, as long as the console's sign-in is current.
        if ( sessions.find( cookie ).isEmpty() && navigation( exchange, method ) )
        {
            String rememberedCookie = cookie( exchange, rememberCookieName );
            // While the console's sign-in is not current, the remember-me cookie is not even
            // consulted; NONE leaves both cookies as they are.
            RememberMe.Resumption resumed = consoleAuthCurrent.getAsBoolean() ?
                                            remember.resume( rememberedCookie ) :
                                            RememberMe.Resumption.NONE;
            if ( resumed.resumed() != null )
            {
                // The new session token replaces the cookie for the rest of this request, so the
                // branch below already sees the resumed session.
                cookie = resumed.resumed().sessionToken();
                cookies.add( cookieHeader( cookie, -1, address ) );
                cookies.add( rememberCookieHeader( resumed.resumed().rememberToken(),
                                                     remember.secondsLeft( resumed.resumed().expiresAt() ),
                                                     address ) );
            }
            else if ( resumed.forget() && rememberedCookie != null )
                cookies.add( rememberCookieHeader( "", 0, address ) );
        }

        // The built-in names are matched before the registry, so no extension mounted under
        // "login", "logout", "launch" or "assets" can be reached through these paths.
        return switch ( namespace )
        {
            case "" -> { home( exchange, out, method, address, cookie ); yield true; }
            case "login" -> { login( exchange, out, method, address ); yield true; }
            case "logout" -> { logout( exchange, out, method, address, cookie, cookies ); yield true; }
            case "launch" -> { launch( exchange, out, method, address ); yield true; }
            case "assets" -> { asset( out, path, method ); yield true; }
            default ->
            {
                var mount = registry.mount( namespace );

                // Unknown namespaces are answered here before any session check, so the 404 is the
                // same signed in or not.
                if ( mount == null )
                {
                    // A browser page gets a page with a way back; anything else
                    // gets the bare fact.
                    if ( navigation( exchange, method ) )
                        html( out, 404, page( BRANDED_TITLE, "This BroadSQL instance has no application at this address",
                                "<p>Nothing is installed as <code>" + escape( namespace ) + "</code> in this BroadSQL instance. It may not be installed here, or the address may be mistyped.</p>" +
                                "<p><a href=\"" + address.basePath() + "\">Open the list of this instance's applications</a></p>", address ) );
                    else
                        plain( out, 404, "Not found." );

                    yield true;
                }

                // "/ab12/app" without a trailing slash is redirected to "/ab12/app/". Returning
                // false gives that redirect the extension policy.
                if ( slash < 0 )
                {
                    // The mount alone is redirected to its root, under the
                    // address the request came in through.
                    redirect( out, address.basePath() + namespace + "/", null );

                    yield false;
                }

                // The mount's root is handed to the extension as "/".
                extension( exchange, out, method, mount, path.isEmpty() ? "/" : path, address, cookie );

                yield false;
            }
        };
    }

    /**
     * Whether the request is a browser loading a page rather than a script
     * fetching data: a GET or HEAD whose {@code Sec-Fetch-Dest} is
     * {@code document}, or, without that header, whose {@code Accept} takes
     * HTML or anything (or is absent).
     */
    private static boolean navigation( HttpExchange exchange, String method )
    {
        // Any method other than GET or HEAD is never a navigation, whatever its headers say.
        if ( !method.equals( "GET" ) && !method.equals( "HEAD" ) )
            return false;

        String dest = exchange.getRequestHeaders().getFirst( "Sec-Fetch-Dest" );
        // When the browser sends Sec-Fetch-Dest it decides alone: "document" is a page load;
        // "empty" from a fetch() call is not, even if Accept allows HTML.
        if ( dest != null )
            return dest.equals( "document" );

        String accept = exchange.getRequestHeaders().getFirst( "Accept" );

        return accept == null || accept.contains( "text/html" ) || accept.contains( "*/*" );
    }

    // ==================================================================
    // Same origin.
    // ==================================================================

    /** The origins a request may declare — the published one through the proxy, the direct ones otherwise. */
    private Set< String > originsOf( Address address )
    {
        // A proxied request may only come from the single published origin; a direct one may come
        // from any of the loopback origins recorded by start().
        return address.proxied() ? Set.of( address.origin() ) : allowedOrigins;
    }

    /**
     * Whether the request came from a page of another origin, judged by
     * {@code Sec-Fetch-Site} and the declared {@code Origin}, which is compared
     * whole against the origins of the address it was served under.
     */
    private boolean crossSite( HttpExchange exchange, Address address )
    {
        // Only "same-origin" and "none" (a typed address, a bookmark) pass.
        String fetchSite = exchange.getRequestHeaders().getFirst( "Sec-Fetch-Site" );
        // "same-site" and "cross-site" both fail here, so a page on another port of the same host
        // is refused.
        if ( fetchSite != null && !fetchSite.equals( "same-origin" ) && !fetchSite.equals( "none" ) )
            return true;

        String origin = exchange.getRequestHeaders().getFirst( "Origin" );
        // Without Origin and with an acceptable or absent Sec-Fetch-Site, the request passes; a
        // plain GET from a typed address sends neither header.
        if ( origin == null )
            return false;

        String lowered = origin.trim().toLowerCase( Locale.ROOT );
        if ( originsOf( address ).contains( lowered ) )
            return false;

        // An opaque "null" origin passes only when the browser also says
        // "same-origin".
        return !lowered.equals( "null" ) || !"same-origin".equals( fetchSite );
    }

    /**
     * Refuses a cross-site request and logs what the browser declared, so that
     * a second name for the same host can be told from an attack.
     */
    private void refuseCrossSite( HttpExchange exchange, Address address, Out out, boolean asJson )
    {
        // Logged at info level with the declared Origin, Sec-Fetch-Site and Host beside the
        // address the request was served under. A second name for the same host shows up here as
        // an Origin that differs only in host.
        log.info( "ShaWeR refused a request as cross-site: Origin={}, Sec-Fetch-Site={}, Host={}, served as {}",
                  exchange.getRequestHeaders().getFirst( "Origin" ), exchange.getRequestHeaders().getFirst( "Sec-Fetch-Site" ),
                  exchange.getRequestHeaders().getFirst( "Host" ), address.origin() + address.basePath() );

        // JSON for extension routes, plain text for the built-in sign-in and sign-out forms.
        if ( asJson )
            json( out, 403, CROSS_SITE_REFUSED );
        else
            plain( out, 403, CROSS_SITE_REFUSED );
    }


    // ==================================================================
    // Extensions.
    // ==================================================================

    private void extension( HttpExchange exchange, Out out, String method, ExtensionRegistry.Mount mount,
                            String path, Address address, String cookie ) throws IOException
    {
        // Looked up again here because route() may have replaced cookie with a resumed session
        // token.
        var session = sessions.find( cookie );
        // String.valueOf() turns a missing header into the text "null", so contains() below never
        // sees null.
        String accept = String.valueOf( exchange.getRequestHeaders().getFirst( "Accept" ) );
        // Any of three signs makes the request an API call: Sec-Fetch-Dest "empty", an Accept
        // naming JSON, or a path under "/api/". An API call gets JSON 401s instead of a redirect
        // to sign-in.
        boolean api = "empty".equals( exchange.getRequestHeaders().getFirst( "Sec-Fetch-Dest" ) )
                   || accept.contains( "application/json" )
                   || path.startsWith( "/api/" );

        // The console's sign-in lapsed: every browser session goes with it.
        if ( session.isPresent() && !consoleAuthCurrent.getAsBoolean() )
        {
            // Revokes every browser session, not just this one, since all of them were opened
            // under the console's sign-in.
            sessions.revokeAll();
            session = Optional.empty();

            // The reason code rides in the redirect so the sign-in page can show the session-ended
            // message.
            unauthorized( exchange, out, method, api, SESSION_ENDED, address, mount.namespace, REASON_ENDED );

            return;
        }

        if ( session.isEmpty() )
        {
            unauthorized( exchange, out, method, api, "Sign in to BroadSQL to open this page.", address, mount.namespace, null );
            return;
        }

        // The match either yields a route, or reports whether the path exists under other methods
        // (then allowed lists them for a 405) or not at all (404).
        var match = mount.match( path, method );
        if ( match.route() == null )
        {
            if ( match.pathKnown() )
            {
                out.header( "Allow", String.join( ", ", match.allowed() ) );
                json( out, 405, "Method not allowed." );
            }
            else
                json( out, 404, "Not found." );

            return;
        }

        var route = match.route();

        // Checked only once the route is known to exist; a request for an unknown path gets its
        // 404 or 405 first.
        if ( crossSite( exchange, address ) )
        {
            refuseCrossSite( exchange, address, out, true );
            return;
        }

        // Admin-only routes need an administrator session.
        if ( route.isAdminOnly() && !session.get().isAdmin() )
        {
            json( out, 403, "This needs a ShaWeR administrator." );
            return;
        }

        // Every API call and every change demands the per-session token.
        if ( route.kind() == WebRoute.Kind.API
          || ( !method.equals( "GET" ) && !method.equals( "HEAD" ) ) )
        {
            String token = exchange.getRequestHeaders().getFirst( WebApi.CSRF_HEADER );
            // Compared with same() so the time taken does not depend on how many leading
            // characters match.
            if ( token == null || !same( session.get().csrfToken(), token ) )
            {
                json( out, 403, "Missing or wrong request token. Reload the page." );
                return;
            }
        }

        // Read only after every check has passed, so a refused request never has its body
        // buffered.
        byte[] body = readBody( exchange, out );
        if ( body == null )
            return;

        // A passive route does not extend the session.
        if ( !route.isPassive() )
            sessions.touch( session.get() );

        // The extension's own base path; its redirects must stay under it.
        String extensionPath = address.basePath() + mount.namespace + "/";

        // Each handler gets its own Out, so whatever it sets is copied into out only if it returns
        // normally.
        var extensionOut = new Out( extensionPath );
        // Only what the handler writes counts as written.
        extensionOut.written = false;

        var req = new Req( method, path, query( exchange ), exchange, body,
                           session.get(), extensionPath, mount.namespace,
                           workspaces );

        try
        {
            // Exceptions and linkage errors from the handler are caught below; any other Error
            // propagates to handle()'s catch, which answers with a 500 as well.
            route.handler().handle( req, extensionOut );
        }
        catch ( Exception | LinkageError failed )
        {
            log.error( "ShaWeR: the extension '{}' failed on {} {}", mount.extensionId, method, path, failed );
            json( out, 500, "The extension failed. See the BroadSQL log." );
            return;
        }

        // A handler that set nothing and wrote no body yields 204. One that called status(200), or
        // body() even with empty bytes, keeps its own status.
        out.status = !extensionOut.written && extensionOut.content.length <= 0 ? 204 : extensionOut.status;
        out.contentType = extensionOut.contentType;
        out.content = extensionOut.content;
        // The allow-list was checked as each header was set.
        out.headers.putAll( extensionOut.headers );
    }

    /**
     * Answers a request that needs a sign-in. A page is sent to the sign-in
     * form, carrying where it was going and, when there is one, the code of why
     * it is asked again; everything else gets a 401.
     */
    private void unauthorized( HttpExchange exchange, Out out, String method, boolean api,
                               String message, Address address, String namespace, String reason )
    {
        // Only a page load is redirected to sign-in; an API call or another method gets a 401 with
        // the message.
        if ( !api && navigation( exchange, method ) )
        {
            var target = new StringBuilder( address.basePath() );

            // For base "/ab12/", namespace "app" and reason "ended", the target is
            // "/ab12/?next=app&reason=ended". With no namespace, the reason takes the "?".
            if ( namespace != null )
                target.append( '?' ).append( NEXT_PARAMETER ).append( '=' ).append( namespace );

            if ( reason != null )
                target.append( namespace == null ? '?' : '&' ).append( REASON_PARAMETER ).append( '=' ).append( reason );

            redirect( out, target.toString(), null );

            return;
        }

        if ( api )
            json( out, 401, message );
        else
            plain( out, 401, message );
    }

    // ==================================================================
    // Bodies, with bounds. The limit is <i>enforced</i>: the wire is not
    // believed.
    // ==================================================================

    /**
     * How much of an oversized body is read and discarded before answering:
     * four times the limit, at least 1 MiB and at most 8 MiB.
     */
    private long drainLimit()
    {
        // Example: a 64 KiB limit gives 256 KiB, raised to 1 MiB. A 4 MiB limit gives 16 MiB,
        // capped at 8 MiB.
        return Math.min( Math.max( maxBodyBytes * 4, 1024L * 1024L ), 8L * 1024L * 1024L );
    }

    /** Reads at most the configured limit; {@code null} means the request was already answered. */
    private byte[] readBody( HttpExchange exchange, Out out ) throws IOException
    {
        // A declared length over the limit is refused before anything is read.
        String length = exchange.getRequestHeaders().getFirst( "Content-Length" );
        if ( length != null )
        {
            try
            {
                // A length that is not a number, e.g. "12abc", gets a 400; a negative one falls
                // through to the counted read.
                if ( Long.parseLong( length.trim() ) > maxBodyBytes )
                {
                    tooLarge( exchange, out, true );
                    return null;
                }
            }
            catch ( NumberFormatException bad )
            {
                json( out, 400, "Bad request." );
                return null;
            }
        }

        var body = new ByteArrayOutputStream();

        try ( InputStream in = exchange.getRequestBody() )
        {
            var buffer = new byte[ 8192 ];
            int read;

            // The count is checked after every chunk, so a body without Content-Length, or one
            // larger than it declared, is cut off at most one 8 KiB buffer past the limit.
            while ( ( read = in.read( buffer ) ) >= 0 )
            {
                body.write( buffer, 0, read );
                if ( body.size() > maxBodyBytes )
                {
                    tooLarge( exchange, out, true );
                    return null;
                }
            }
        }

        // An empty body gives an empty array, never null; null is kept for "already answered".
        return body.toByteArray();
    }

    /**
     * Answers "too large", after reading and discarding up to
     * {@link #drainLimit} more bytes of the body, so that a client still
     * sending is more likely to receive the 413.
     */
    private void tooLarge( HttpExchange exchange, Out out, boolean asJson )
    {
        // Whatever the read ends with, the body stream is closed by the try-with-resources, and a
        // read failure is only logged at debug level.
        try ( InputStream in = exchange.getRequestBody() )
        {
            var sink = new byte[ 8192 ];
            int read;

            // Stops at end of stream or once the drain limit is reached, whichever comes first;
            // the bytes are discarded.
            for ( long drained = 0, cap = drainLimit(); drained < cap && ( read = in.read( sink ) ) >= 0; drained += read );
        }
        catch ( IOException gone )
        {
            log.debug( "ShaWeR could not read the rest of an oversized request ({})", gone.getMessage() );
        }

        // Built-in forms get plain text, extension calls JSON, matching the rest of their replies.
        if ( asJson )
            json( out, 413, "Request too large." );
        else
            plain( out, 413, "Request too large." );
    }

    // ==================================================================
    // The page: straight off the server, deliberately plain.
    // ==================================================================

    /** The root path: the sign-in form, or the list of installed extensions. */
    private void home( HttpExchange exchange, Out out, String method, Address address, String cookie )
    {
        // Only GET and HEAD; any other method on the home path gets a 405.
        if ( !method.equals( "GET" ) && !method.equals( "HEAD" ) )
        {
            plain( out, 405, "Method not allowed." );
            return;
        }

        var session = sessions.find( cookie );

        // The console's sign-in lapsed: every browser session goes with it.
        if ( session.isPresent() && !consoleAuthCurrent.getAsBoolean() )
        {
            sessions.revokeAll();
            session = Optional.empty();
        }

        var query = query( exchange );
        // A next value is kept only if it has a namespace's shape and is installed, so
        // "?next=//elsewhere" or an unknown name is ignored.
        String next = namespaceOf( query.get( NEXT_PARAMETER ) );

        if ( session.isPresent() )
        {
            // A signed-in visitor carried here by a next value goes straight on to that
            // application.
            if ( next != null )
            {
                redirect( out, address.basePath() + next + "/", null );
                return;
            }

            var body = new StringBuilder();
            body.append( "<p class=\"who\">Signed in as <strong>" )
                .append( escape( session.get().user() ) )
                .append( "</strong></p>" );

            // Each application is listed with its title escaped and its namespace unescaped, the
            // namespace being fixed by the registry.
            if ( registry.mounts().isEmpty() )
                body.append( "<p>No application is installed in this BroadSQL instance.</p>" );
            else
            {
                body.append( "<ul class=\"apps\">" );
                for ( var mount : registry.mounts() )
                    body.append( "<li><a href=\"" ).append( address.basePath() ).append( mount.namespace )
                        .append( "/\">" ).append( escape( mount.title ) ).append( "</a></li>" );


                body.append( "</ul>" );
            }

            // Sign-out as a plain form carrying the session's token.
            body.append( "<form method=\"post\" action=\"" ).append( address.basePath() ).append( "logout\">" )
                .append( "<input type=\"hidden\" name=\"csrf\" value=\"" ).append( escape( session.get().csrfToken() ) ).append( "\">" )
                .append( "<button type=\"submit\">Sign out</button></form>" );

            // The heading reflects instanceHeading(), even though this page is the signed-in list.
            html( out, 200, page( BRANDED_TITLE, instanceHeading(), body.toString(), address ) );

            return;
        }

        // The reason is shown only for its known code.
        loginPage( out, 200,
            REASON_ENDED.equals( query.get( REASON_PARAMETER ) ) ? SESSION_ENDED : null,
            next, address );
    }

    /** The namespace asked for, when it has a namespace's form and names an installed mount; {@code null} otherwise. */
    private String namespaceOf( String claimed )
    {
        // Both checks must hold: the shape first, then that the registry has a mount of that name.
        return claimed != null && NAMESPACE_FORM.matcher( claimed ).matches() && registry.mount( claimed ) != null
               ? claimed
               : null;
    }

    /** The heading of the sign-in page; it names the prefix only when the prefix is stable. */
    String instanceHeading()
    {
        // The prefix is escaped before use.
        return stablePrefix ? "Sign in to BroadSQL " + escape( prefix ) : "Sign in to BroadSQL";
    }

    /**
     * Issues a fresh single-use form id on every rendering, error pages included, so each post
     * needs a newly loaded form.
     */
    private void loginPage( Out out, int status, String problem, String next, Address address )
    {
        // A single-use id for this form, redeemed when it is posted.
        String key = formTokens.issue( "login" );
        var body = new StringBuilder();

        // The problem text is escaped, so a message from the sign-in service cannot inject markup.
        if ( problem != null )
            body.append( "<p class=\"error\" role=\"alert\">" ).append( escape( problem ) ).append( "</p>" );

        body.append( "<form method=\"post\" action=\"" ).append( address.basePath() ).append( "login\" autocomplete=\"off\">" )
            .append( "<input type=\"hidden\" name=\"lt\" value=\"" ).append( key ).append( "\">" );

        // next has already passed namespaceOf(), whose shape allows nothing that could break out
        // of the attribute.
        if ( next != null )
            body.append( "<input type=\"hidden\" name=\"" ).append( NEXT_PARAMETER ).append( "\" value=\"" ).append( next ).append( "\">" );

        body.append( "<label for=\"user\">User</label>" )
            .append( "<input id=\"user\" name=\"user\" type=\"text\" autocomplete=\"username\" required maxlength=\"32\" autofocus>" )
            .append( "<label for=\"password\">Password</label>" )
            .append( "<input id=\"password\" name=\"password\" type=\"password\" autocomplete=\"current-password\" required maxlength=\"256\">" )
            .append( "<label for=\"code\">Two-factor code</label>" )
            .append( "<input id=\"code\" name=\"code\" type=\"text\" inputmode=\"numeric\" autocomplete=\"one-time-code\" maxlength=\"20\" " )
            .append( "aria-describedby=\"code-hint\">" )
            .append( "<p id=\"code-hint\" class=\"hint\">The 6 digits of your authenticator application, or a recovery code. Leave it empty if you have " )
            .append( "not set up two-factor authentication.</p>" );

        // The checkbox appears only when remember-me is enabled; the day count is pluralised, e.g.
        // 1 day, 30 days.
        if ( remember.isEnabled() )
            body.append( "<p class=\"check\"><input id=\"remember\" name=\"remember\" type=\"checkbox\" value=\"1\">" )
                .append( "<label for=\"remember\">Remember me on this browser for " ).append( remember.days() )
                .append( " day" ).append( remember.days() == 1 ? "" : "s" ).append( "</label></p>" )
                .append( "<p class=\"hint\">On a shared or public computer, leave it clear. Signing out ends it everywhere it was remembered on this browser.</p>" );

        body.append( "<button type=\"submit\">Sign in</button></form>" );

        html( out, status, page( BRANDED_TITLE, instanceHeading(), body.toString(), address ) );
    }

    /** The private-workspace key of a user, or {@code null} when there is no store or it cannot be read. */
    private String workspaceKeyOf( String user )
    {
        // A null store, or a failed read, gives a session with no workspace key instead of a
        // failed sign-in.
        try
        {
            return store == null ? null : store.workspaceKey( user );
        }
        catch ( SQLException failed )
        {
            // The user name is logged through AuthService.forLog() rather than as typed.
            log.warn( "ShaWeR could not read the private-workspace key of '{}' ({}); this session has no private workspace",
                      AuthService.forLog( user ), failed.getMessage() );
            return null;
        }
    }

    private void login( HttpExchange exchange, Out out, String method, Address address ) throws IOException
    {
        // Sign-in accepts only POST; the form itself is served by home().
        if ( !method.equals( "POST" ) )
        {
            plain( out, 405, "Method not allowed." );
            return;
        }

        // A sign-in form checks for no cookie, so a cross-site post is refused
        // before any credential is looked at.
        if ( crossSite( exchange, address ) )
        {
            refuseCrossSite( exchange, address, out, false );
            return;
        }

        // Reads one byte more than the limit, so 8193 bytes read proves the form too large without
        // buffering the rest.
        byte[] raw = exchange.getRequestBody().readNBytes( LOGIN_BODY_LIMIT + 1 );
        if ( raw.length > LOGIN_BODY_LIMIT )
        {
            tooLarge( exchange, out, false );
            return;
        }

        // Form fields are decoded as UTF-8; for a repeated field, the first value wins.
        var form = parseForm( new String( raw, StandardCharsets.UTF_8 ) );
        // next is revalidated from the posted form, not trusted from the page that sent it.
        String next = namespaceOf( form.get( NEXT_PARAMETER ) );

        // The form's single-use id is redeemed before the credentials are tried.
        if ( formTokens.redeem( form.get( "lt" ) ) == null )
        {
            loginPage( out, 400, "The form expired. Try again.", next, address );
            return;
        }

        // The client address handed to the sign-in service; through the proxy it is the first
        // X-Forwarded-For entry when valid.
        String client = client( exchange, address );

        var outcome = auth.login( form.get( "user" ), form.get( "password" ),
                                  form.get( "code" ), client );

        switch ( outcome.status() )
        {
            case OK ->
            {
                // The workspace key is read at sign-in and stored with the session;
                // Req.userDataDirectory() later relies on it.
                String token = sessions.open( outcome.user(), outcome.admin(), workspaceKeyOf( outcome.user() ) );
                // For base "/ab12/" and next "app", the target is "/ab12/app/"; without next, the
                // home list.
                String target = address.basePath() + ( next == null ? "" : next + "/" );

                var set = new ArrayList< String >();
                set.add( cookieHeader( token, -1, address ) );

                // Only the value "1", which the checkbox sends, asks for remember-me.
                if ( "1".equals( form.get( "remember" ) ) )
                {
                    String rememberToken = remember.issue( outcome.user(), outcome.admin() );
                    if ( rememberToken != null )
                        set.add( rememberCookieHeader( rememberToken, remember.days() * 86_400, address ) );
                }

                redirect( out, target, set );
            }
            // Each outcome maps to a status: throttled 429, enrollment required or unavailable
            // 403, any other failure 401. Each redisplays the form with the service's message and
            // a fresh form id.
            case THROTTLED -> loginPage( out, 429, outcome.message(), next, address );
            case ENROLLMENT_REQUIRED, UNAVAILABLE ->
                loginPage( out, 403, outcome.message(), next, address );
            default -> loginPage( out, 401, outcome.message(), next, address );
        }
    }

    /** Sign-out ends the session and forgets what is remembered on this browser too. */
    private void logout( HttpExchange exchange, Out out, String method, Address address,
                         String cookie, List< String > carriedCookies ) throws IOException
    {
        // Sign-out accepts only POST, so a link or image cannot sign a user out.
        if ( !method.equals( "POST" ) )
        {
            plain( out, 405, "Method not allowed." );
            return;
        }

        var session = sessions.find( cookie );

        // Refused as cross-site before the body is read.
        if ( crossSite( exchange, address ) )
        {
            refuseCrossSite( exchange, address, out, false );
            return;
        }

        // The token comes in a header (answered with JSON) or in the form
        // (answered with a redirect). Never in the URL.
        String header = exchange.getRequestHeaders().getFirst( WebApi.CSRF_HEADER );
        // At most 8 KiB of body is read; anything beyond it is not parsed.
        var form = parseForm( new String( exchange.getRequestBody().readNBytes( 8192 ), StandardCharsets.UTF_8 ) );
        // When both are present, the header wins over the form field.
        String token = header != null ? header : form.get( "csrf" );

        // Accepted only for a live session presenting its own token.
        if ( session.isEmpty() || token == null || !same( session.get().csrfToken(), token ) )
        {
            plain( out, 403, "Missing or wrong request token." );
            return;
        }

        // Revokes this session, then the remember-me token named by this browser's cookie.
        sessions.revoke( cookie );
        remember.forget( cookie( exchange, rememberCookieName ) );

        // Cookies of a session resumed on this request are not sent.
        carriedCookies.clear();

        // Empty values with Max-Age=0 make the browser drop both cookies.
        var deleted = List.of( cookieHeader( "", 0, address ), rememberCookieHeader( "", 0, address ) );

        // A header-bearing call came from script, so it gets JSON with the address to go to. A
        // form post gets a 303 to the same address.
        if ( header != null )
        {
            out.status = 200;
            out.contentType = "application/json; charset=utf-8";
            out.content = ( "{\"signedOut\":true,\"next\":\"" + address.basePath() + "\"}" )
                            .getBytes( StandardCharsets.UTF_8 );

            // put() replaces any Set-Cookie already present, so only the two deletions are sent.
            out.headers.put( "Set-Cookie", new ArrayList<>( deleted ) );

            return;
        }

        redirect( out, address.basePath(), deleted );
    }

    /** Redeems a one-time launch link minted from the console, and opens a session. */
    private void launch( HttpExchange exchange, Out out, String method, Address address )
    {
        // Launch links are followed with GET only.
        if ( !method.equals( "GET" ) )
        {
            plain( out, 405, "Method not allowed." );
            return;
        }

        String client = client( exchange, address );
        // The token maps to the namespace it was minted for; null means unknown, spent or expired.
        String namespace = launchTokens.redeem( query( exchange ).get( "token" ) );

        // Refused when links are turned off or two-factor sign-in is required, even for a token
        // that redeems. The same page is shown for every cause, and only the client is logged.
        if ( namespace == null || registry.mount( namespace ) == null
          || !settings.isLaunchLinksEnabled() || settings.isTotpRequired() )
        {
            log.info( "ShaWeR: a launch link was refused (spent, expired, unknown or turned off) from {}",
                      client );
            html( out, 403, page( BRANDED_TITLE, "This link has already been used or has expired",
                    "<p>For your safety, a link from the BroadSQL console works once, for two minutes. " +
                    "Type the command again in the console to get a new one, or <a href=\"" + address.basePath() +
                    "\">sign in</a> with your ShaWeR user.</p>", address ) );
            return;
        }

        // Opened on behalf of the console, as an administrator.
        String token = sessions.open( "console", true, "console" );

        log.info( "ShaWeR: a browser session was opened with a launch link for '{}'", namespace );
        // The session cookie has no Max-Age, so it lasts only as long as the browser session.
        redirect( out, address.basePath() + namespace + "/", List.of( cookieHeader( token, -1, address ) ) );
    }

    /** The client address: through a trusted proxy, the first X-Forwarded-For entry when it is a valid address; the peer otherwise. */
    private String client( HttpExchange exchange, Address address )
    {
        // Direct requests are attributed to the socket's peer.
        String peer = exchange.getRemoteAddress().getAddress().getHostAddress();
        if ( !address.proxied() )
            return peer;

        // address() has already established that the peer is a trusted proxy.
        String forwarded = exchange.getRequestHeaders().getFirst( "X-Forwarded-For" );
        if ( forwarded != null && !forwarded.isBlank() )
        {
            // Only the first entry is used: for "A, B" the client is A, provided
            // normalizeAddress() accepts it.
            String first = forwarded.split( "," )[ 0 ].trim();

            // A malformed entry is not a client to believe, not even to record.
            String normal = ShawerSettings.normalizeAddress( first );

            // An unparsable entry falls back to the proxy's own address rather than being
            // recorded.
            return normal == null ? peer : normal;
        }

        return peer;
    }

    /**
     * The stylesheet and the icon, served from the jar: {@code style-src 'self'}
     * forbids inline styles.
     */
    private void asset( Out out, String path, String method )
    {
        // Assets are served to GET and HEAD only.
        if ( !method.equals( "GET" ) && !method.equals( "HEAD" ) )
        {
            plain( out, 405, "Method not allowed." );
            return;
        }

        // Only these two names map to resources; every other path, including a prefix of one, gets
        // a 404.
        String resource = switch ( path )
        {
            case "/shawer.css" -> "/shawer/shawer.css";
            case "/broadsql.png" -> "/icons/broadsql.png";
            default -> null;
        };
        byte[] bytes = null;

        if ( resource != null )
            try ( var in = ShawerServer.class.getResourceAsStream( resource ) )
            {
                // A resource absent from the classpath gives null, which becomes the same 404 as
                // an unknown name.
                bytes = in == null ? null : in.readAllBytes();
            }
            catch ( IOException gone )
            {
                bytes = null;
            }

        if ( bytes == null )
        {
            plain( out, 404, "Not found." );
            return;
        }

        out.status = 200;
        // The type follows the requested name: ".css" as UTF-8 text, anything else as PNG.
        out.contentType = path.endsWith( ".css" ) ? "text/css; charset=utf-8" : "image/png";
        out.content = bytes;
    }

    private String cookieHeader( String token, int lifetime, Address address )
    {
        // HttpOnly hides it from page JavaScript; SameSite=Strict withholds it
        // from cross-site requests; Secure is set when the address is served
        // over HTTPS; Path is scoped to this instance.
        return setCookie( cookieName, token, lifetime, address );
    }

    /** The remember-me cookie: same Path, Secure and SameSite discipline as the session's. */
    private String rememberCookieHeader( String token, int lifetime, Address address )
    {
        // Empty value and zero lifetime delete it; a positive lifetime makes it persist across
        // browser restarts.
        return setCookie( rememberCookieName, token, lifetime, address );
    }

    private static String setCookie( String name, String value, int lifetime, Address address )
    {
        // A negative lifetime omits Max-Age, giving a browser-session cookie; zero deletes it.
        // Example: "ShaWeR_ab12cd=tok; Path=/ab12; HttpOnly; SameSite=Strict; Secure" on an HTTPS
        // address.
        return name + "=" + value
             + "; Path=" + address.cookiePath()
             + "; HttpOnly; SameSite=Strict"
             + ( address.secure() ? "; Secure" : "" )
             + ( lifetime >= 0 ? "; Max-Age=" + lifetime : "" );
    }


    /** A page of ShaWeR's own, with its stylesheet and icon linked from the assets path and the documentation footer. */
    private String page( String title, String heading, String body, Address address )
    {
        // All links are absolute under the base path, so they work at any depth and behind the
        // proxy.
        String base = address.basePath();

        // The title and heading are escaped here, while the body is inserted as given: callers
        // escape what they put into it.
        return "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>" + escape( title ) +
               "</title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
               "<meta name=\"robots\" content=\"noindex\">" +
               "<meta name=\"referrer\" content=\"same-origin\">" +
               "<link rel=\"icon\" href=\"" + base + "assets/broadsql.png\" type=\"image/png\">" +
               "<link rel=\"stylesheet\" href=\"" + base + "assets/shawer.css\"></head>" +
               "<body><main><p class=\"brand\"><img src=\"" + base + "assets/broadsql.png\" alt=\"\" " +
               "width=\"28\" height=\"28\"><span>BroadSQL</span></p><h1>" + escape( heading ) + "</h1>" +
               body + footer() + "</main></body></html>";
    }

    /** Links to the documentation on every page, sign-in included. */
    private static String footer()
    {
        // External links open in a new tab with no referrer and no opener handle back to this
        // page.
        return "<footer><a href=\"" + DOCUMENTATION_URL +
               "\" target=\"_blank\" rel=\"noreferrer noopener\">BroadSQL documentation</a>" +
               "<a href=\"" + SIGN_IN_DOCUMENTATION_URL +
               "\" target=\"_blank\" rel=\"noreferrer noopener\">Signing in and the web interface</a></footer>";
    }

    /** Escapes {@code &}, {@code <}, {@code >}, {@code "} and {@code '}. */
    static String escape( String text )
    {
        // The ampersand goes first so the entities made by later steps are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        return text.replace( "&", "&amp;" )
                   .replace( "<", "&lt;" )
                   .replace( ">", "&gt;" )
                   .replace( "\"", "&quot;" )
                   .replace( "'", "&#39;" );
    }

    private static void plain( Out out, int status, String text )
    {
        // Status, type and body are overwritten, but any headers already in out are kept.
        out.status = status;
        out.contentType = "text/plain; charset=utf-8";
        out.content = text.getBytes( StandardCharsets.UTF_8 );
    }

    private static void html( Out out, int status, String html )
    {
        out.status = status;
        out.contentType = "text/html; charset=utf-8";
        out.content = html.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Sets the error text as a JSON object {"error": reason}.
     */
    private static void json( Out out, int status, String reason )
    {
        out.status = status;
        out.contentType = "application/json; charset=utf-8";

        // The reason is always one of ours, but is escaped anyway.
        out.content = ( "{\"error\":\"" + reason.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"}" )
                        .getBytes( StandardCharsets.UTF_8 );
    }

    private static void redirect( Out out, String where, List< String > cookies )
    {
        // 303 makes the browser follow with a GET, even after a POST.
        out.status = 303;

        // put() replaces any Location or Set-Cookie already there. Cookies carried by handle() are
        // added to the list only after this, so they survive.
        out.headers.put( "Location", new ArrayList<>( List.of( where ) ) );
        if ( cookies != null && !cookies.isEmpty() )
            out.headers.put( "Set-Cookie", new ArrayList<>( cookies ) );

        out.content = new byte[ 0 ];
        out.contentType = "text/plain; charset=utf-8";
    }

    /** Constant-time equality for CSRF-token comparison. */
    private static boolean same( String one, String two )
    {
        // MessageDigest.isEqual takes time independent of where the first difference lies; strings
        // of different byte lengths are simply unequal.
        return MessageDigest.isEqual( one.getBytes( StandardCharsets.UTF_8 ),
                                      two.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes the handler's headers, then the fixed security headers with set(). A header of the
     * same name from out is therefore always overwritten here.
     */
    private void send( HttpExchange exchange, Out out, boolean shawerPage ) throws IOException
    {
        Headers headers = exchange.getResponseHeaders();

        for ( var header : out.headers.entrySet() )
            for ( var value : header.getValue() )
                headers.add( header.getKey(), value );

        if ( out.contentType != null )
            headers.set( "Content-Type", out.contentType );

        headers.set( "Cache-Control", "no-store" ); // No response is cached.
        headers.set( "X-Content-Type-Options", "nosniff" );
        headers.set( "Referrer-Policy", "same-origin" );
        headers.set( "X-Frame-Options", "DENY" );
        headers.set( "Cross-Origin-Opener-Policy", "same-origin" );
        headers.set( "Cross-Origin-Resource-Policy", "same-origin" );
        // ShaWeR's own pages may post their forms; extension pages may not.
        headers.set( "Content-Security-Policy", shawerPage ? CSP_SHAWER : CSP_EXTENSION );


        boolean head = exchange.getRequestMethod().equalsIgnoreCase( "HEAD" );
        byte[] bytes = out.content;

        // A length of -1 tells the server there is no body. HEAD therefore sends the headers
        // alone, and an empty body gets no chunked framing.
        exchange.sendResponseHeaders( out.status,
            bytes.length == 0 || head ? -1 : bytes.length );

        // The stream is closed after writing, which completes the fixed-length response.
        if ( bytes.length > 0 && !head )
            try ( OutputStream stream = exchange.getResponseBody() )
            {
                stream.write( bytes );
            }
    }

    // ==================================================================
    // Query, form and cookie.
    // ==================================================================

    static Map< String, String > query( HttpExchange exchange )
    {
        // The raw query is decoded by parseForm(), so "%20" and "+" both become a space.
        return parseForm( exchange.getRequestURI().getRawQuery() );
    }

    static Map< String, String > parseForm( String raw )
    {
        var result = new LinkedHashMap< String, String >();
        // Null or empty input gives an empty, modifiable map.
        if ( raw == null || raw.isEmpty() )
            return result;

        for ( String pair : raw.split( "&" ) )
        {
            // "a=1&a=2&flag" gives a=1 and flag="". The later a is dropped by putIfAbsent, and a
            // pair without "=" gets an empty value.
            int equals = pair.indexOf( '=' );
            try
            {
                String name = URLDecoder.decode( equals < 0 ? pair : pair.substring( 0, equals ), StandardCharsets.UTF_8 );
                String value = equals < 0 ? "" : URLDecoder.decode( pair.substring( equals + 1 ), StandardCharsets.UTF_8 );

                result.putIfAbsent( name, value );
            }
            catch ( IllegalArgumentException malformed ) { /* "%" without two hex digits: ignored. */ }
        }

        return result;
    }

    private static String cookie( HttpExchange exchange, String name )
    {
        // null when the request sent no Cookie header.
        var headers = exchange.getRequestHeaders().get( "Cookie" );
        if ( headers == null )
            return null;

        // Several cookies ride in one header, so each is looked at by name.
        for ( String header : headers )
            for ( String part : header.split( ";" ) )
            {
                String cookie = part.trim();
                // Matched on the name plus "=", so looking for "ShaWeR_ab12cd" does not pick up
                // "ShaWeR_ab12cd_R=…". The first match across all headers wins.
                if ( cookie.startsWith( name + "=" ) )
                    return cookie.substring( name.length() + 1 );
            }

        return null;
    }
}
