/*
 * Implements the java.net.HttpURLConnection contract on top of Apache HttpClient. A caller opens a
 * connection through a static openConnection factory, sets the method, headers and timeouts,
 * writes any body into an in-memory buffer, and then calls connect or getResponseCode. That call
 * builds a single Apache request, executes it, and records the status, response headers and
 * content stream, which the getters then serve. Each client comes with its own pooled connection
 * manager, redirect and authentication policy, and gzip/brotli decoders. Clients built with NTLM
 * credentials are cached in a static map until removeApacheCommonsClient, while disconnect closes
 * all others. Static settings affect only connections opened or connected after they change.
 */
package net.sf.torlevia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Permission;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import net.sf.torlevia.util.Utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.entity.InputStreamFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.brotli.dec.BrotliInputStream;

/**
 * Apache HTTP Client Based implementation of HttpURLConnection
 *
 */

public class ApacheHttpURLConnection extends HttpURLConnection {

    /**
     * Shared by all instances; connect failures, close errors and FINE-level request tracing go
     * here.
     */
    private static Logger logger = Logger.getLogger(ApacheHttpURLConnection.class.getName());

    /**
     * Request headers collected before connect and copied into the Apache request when it is
     * built.
     */
    private HttpHeaders2 requestHeaders = new HttpHeaders2();
    /**
     * Holds the whole request body in memory until connect attaches it as one entity.
     */
    private ByteArrayOutputStream requestPayloadByteStream = new ByteArrayOutputStream();
    /**
     * Filled by connect and read by every header getter, so those getters return nothing useful
     * before connecting.
     */
    private HttpHeaders2 responseHeaders = new HttpHeaders2();

    /**
     * May be shared with other connections when it comes from the NTLM cache.
     */
    private CloseableHttpClient httpClient;
    /**
     * Kept so that disconnect can close the response and hand its connection back to the pool.
     */
    private CloseableHttpResponse cresp;
    /**
     * Only the last six characters of this id are ever written to the log.
     */
    private String sessionId;
    /**
     * Decoded response body taken from the entity; it stays null before connect and when the
     * response has no entity.
     */
    private InputStream contentStream;

    public static boolean avoidHostnameVerificationForSSL = false;

    /**
     * When set, connections without explicit NTLM credentials are built with WinHttpClients
     * instead of HttpClients.
     */
    private static boolean isUseTransparentAuth = false;
    /**
     * Used for HTTPS when openConnection gets no SSLContext; if it is also null,
     * SSLContexts.createDefault() is used.
     */
    private static SSLContext defaultSSLContext = null;
    /**
     * Matched with case-sensitive equals in connect, so "post" in lower case does not count as
     * POST-like.
     */
    private static String[] methodsToHandleAsPost = new String[]{"POST", "PUT", "DELETE", "PATCH", "PROPFIND"};
    private String requestMethod = "GET";
    /**
     * Registered with every client as its content decoder registry, so responses with these
     * Content-Encoding values arrive already decompressed.
     */
    private static Map<String, InputStreamFactory> contentDecoderMap = new LinkedHashMap<String, InputStreamFactory>();

    static {
        // One factory instance serves both the "gzip" and "x-gzip" encodings.
        InputStreamFactory GZIP = new InputStreamFactory() {

            public InputStream create(InputStream instream) throws IOException {
                return new GZIPInputStream(instream);
            }
        };
        InputStreamFactory BR = new InputStreamFactory() {

            public InputStream create(InputStream instream) throws IOException {
                return new BrotliInputStream(instream);
            }
        };
        contentDecoderMap.put("gzip", GZIP);
        contentDecoderMap.put("x-gzip", GZIP);
        contentDecoderMap.put("br", BR);
    }

    /**
     * Passes no NTLM credentials, so unless the cache already holds a client under the session
     * key, a fresh client is built.
     */
    public static ApacheHttpURLConnection openConnection(URL url, String sessionId, boolean followRedirects) {
        return openConnection(url, sessionId, false, null, null, null, null, followRedirects);
    }

    public static ApacheHttpURLConnection openConnection(URL url, String sessionId) {
        return openConnection(url, sessionId, false, null, null, null, null, false);
    }

    public static ApacheHttpURLConnection openConnection(URL url, String sessionId, SSLContext sslContext) {
        return openConnection(url, sessionId, false, null, null, null, sslContext, false);
    }

    private static ConcurrentMap<String, CloseableHttpClient> existingClientInstances = new ConcurrentHashMap<String, CloseableHttpClient>();

    public static ApacheHttpURLConnection openConnection(URL url, String sessionId, boolean hasNtlmCredentials,
                                                         String domain, String username, String password, SSLContext sslContext, boolean followRedirects) {
        // Example: session "s1", domain "CORP" and user "bob" give the key "s1_CORP_bob"; with no
        // domain or user the key is just "s1".
        String key = getClientInstanceKey(sessionId, domain, username);
        CloseableHttpClient httpClient = getApacheCommonsClient(key);
        if (httpClient != null)
            return new ApacheHttpURLConnection(url, sessionId, httpClient);

        // Math.max keeps ids shorter than six characters whole instead of throwing;
        // "abcdefgh123456" logs as "123456".
        if (logger.isLoggable(Level.FINE) && sessionId != null && !sessionId.isEmpty())
            logger.fine(String.format("Creating new HttpClient for session %s\n", sessionId.substring(Math.max(0, sessionId.length() - 6))));

        HttpClientBuilder builder = null;
        if (useTransparentAuth() && !hasNtlmCredentials) {
            builder = WinHttpClients.custom();
        } else {
            builder = HttpClients.custom();
            if (hasNtlmCredentials) {
                // Only the NTLM scheme is registered, so the client answers NTLM challenges only.
                Registry<AuthSchemeProvider> authSchemeRegistry =
                        RegistryBuilder.<AuthSchemeProvider>create()
                                .register("NTLM", new NTLMSchemeFactory())
                                .build();

                BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
                // AuthScope.ANY offers these credentials to every host and realm this client talks
                // to.
                credsProvider.setCredentials(AuthScope.ANY,
                        new NTCredentials(username, password, null, domain));
                builder.setDefaultAuthSchemeRegistry(authSchemeRegistry)
                        .setDefaultCredentialsProvider(credsProvider);
            } else {
                // Without credentials, the strategy never reports a challenge, so a 401 response
                // goes back to the caller unchanged instead of being answered by the client.
                builder.disableAuthCaching()
                        .setTargetAuthenticationStrategy(new AuthenticationStrategy() {
                            @Override
                            public boolean isAuthenticationRequested(HttpHost host, HttpResponse response, HttpContext context) {
                                return false;
                            }

                            @Override
                            public Map<String, Header> getChallenges(HttpHost host, HttpResponse response, HttpContext context) throws MalformedChallengeException {
                                return null;
                            }

                            @Override
                            public Queue<AuthOption> select(Map<String, Header> challenges, HttpHost host, HttpResponse response, HttpContext context) throws MalformedChallengeException {
                                return null;
                            }

                            @Override
                            public void authSucceeded(HttpHost host, AuthScheme authScheme, HttpContext context) {
                            }

                            @Override
                            public void authFailed(HttpHost host, AuthScheme authScheme, HttpContext context) {
                            }
                        });
            }
        }

        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        // Order of preference: the argument, then the default set through setSSLContext, then the
        // library's default context.
        if (sslContext == null) sslContext = defaultSSLContext != null ? defaultSSLContext : SSLContexts.createDefault();

        if (avoidHostnameVerificationForSSL)
            sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
        else
            sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext);

        // By default no redirect is followed, so a 3xx status and its Location header reach the
        // caller.
        RedirectStrategy redirectStrategy = new RedirectStrategy() {
            public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                return false;
            }

            public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                return null;
            }
        };
        // LaxRedirectStrategy also follows redirects of POST requests, which the standard strategy
        // does not.
        if (followRedirects)    redirectStrategy = new LaxRedirectStrategy();
        // Maps each URL scheme to its socket factory; the custom SSL factory applies only to
        // "https".
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", sslConnectionSocketFactory)
                        .build());
        // Caps the pool at 100 connections in all; the per-route limit keeps the manager's
        // default.
        connectionManager.setMaxTotal(100);

        // The client owns this pool because it is not shared, so closing the client also shuts the
        // pool. Proxies come from the JVM's default ProxySelector.
        builder.setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build())
                .setConnectionManager(connectionManager)
                .setConnectionManagerShared(false)
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                .setRedirectStrategy(redirectStrategy)
                .setContentDecoderRegistry(contentDecoderMap);

        httpClient = builder.build();
        // Only NTLM clients are kept for reuse; every other client serves this one connection and
        // is closed by disconnect.
        if (hasNtlmCredentials) {
            addApacheCommonsClient(key, httpClient);
        }
        return new ApacheHttpURLConnection(url, sessionId, httpClient);
    }

    public static boolean useTransparentAuth() {
        return isUseTransparentAuth;
    }

    public static void setTransparentAuth(boolean set) {
        isUseTransparentAuth = set;
    }

    public static void setSSLContext(SSLContext sslContext) {
        defaultSSLContext = sslContext;
    }

    private static CloseableHttpClient getApacheCommonsClient(String key) {
        // A null key, such as one from a null session id with no domain or user, disables caching.
        if (key == null || key.isEmpty()) return null;
        return existingClientInstances.get(key);
    }

    private static void addApacheCommonsClient(String key, CloseableHttpClient client) {
        if (key == null || key.isEmpty()) return;
        existingClientInstances.put(key, client);
    }

    /**
     * Rebuilds the same key openConnection used, so the arguments must match those given when the
     * client was created.
     */
    public static void removeApacheCommonsClient(String sessionId, String domain, String username) {
        String key = getClientInstanceKey(sessionId, domain, username);
        if (key == null || key.isEmpty()) return;
        CloseableHttpClient client = existingClientInstances.remove(key);
        if (client != null) {
            try {
                // Closing the client also shuts its pool; close failures are only logged.
                client.close();
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    private static String getClientInstanceKey(String sessionId, String domain, String username) {
        // A null sessionId with a non-empty domain turns into the text "null_" plus the domain,
        // through string concatenation.
        String key = sessionId;
        if (domain != null && !domain.isEmpty()) key += "_" + domain;
        if (username != null && !username.isEmpty()) key += "_" + username;
        return key;
    }

    protected ApacheHttpURLConnection(URL u) {
        super(u);
    }

    /**
     * The caller keeps control of httpClient; disconnect closes it only if it is not in the cache.
     */
    public ApacheHttpURLConnection(URL url, String sessionId, CloseableHttpClient httpClient) {
        super(url);
        this.sessionId = sessionId;
        this.httpClient = httpClient;
    }

    public void disconnect() {
        try {
            // Closing the response first frees its pooled connection before the client itself may
            // be closed.
            if (cresp != null) cresp.close();
            // A client made for this connection alone is closed with it; a kept NTLM client stays.
            if (!existingClientInstances.containsValue(httpClient)) httpClient.close();
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    public boolean usingProxy() {
        return false;
    }

    public void connect() throws IOException {
        // The request is sent once; later calls reuse its response.
        if (connected) return;
        // Parsing url.toString() keeps any percent-encoding the URL already has.
        URI uri = null;
        try {
            uri = new URI(url.toString());
        } catch (URISyntaxException e1) {
            uri = null;
        }
        try {
            RequestBuilder requestBuilder = RequestBuilder.create(getRequestMethod());
            if (uri == null)
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            requestBuilder.setUri(uri);
            // 0, the HttpURLConnection default, means no timeout in both APIs.
            requestBuilder.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES)
                    .setConnectTimeout(getConnectTimeout()).setSocketTimeout(getReadTimeout()).build());
            boolean postLikeMethod = false;
            for (int i = 0; i < getHandleAsPostMethod().length; i++) {
                if (getHandleAsPostMethod()[i].equals(getRequestMethod())) {
                    postLikeMethod = true;
                    break;
                }
            }
            boolean dontAddContentLength = false;
            // A body is attached only for POST-like methods or GET, and only when bytes were
            // written; for other methods the buffer is ignored.
            if (postLikeMethod || getRequestMethod().equalsIgnoreCase("GET")) {
                byte[] requestPayloadByteArray = requestPayloadByteStream.toByteArray();
                if (requestPayloadByteArray.length > 0) {
                    EntityBuilder entityBuilder = EntityBuilder.create();
                    entityBuilder.setBinary(requestPayloadByteArray);
                    requestBuilder.setEntity(entityBuilder.build());
                    // The entity sets its own length, so a Content-Length header set by the caller
                    // is dropped below to avoid a second, clashing one.
                    dontAddContentLength = true;
                } else if (postLikeMethod) {
                    logger.fine("Content length is zero for request method=" + getRequestMethod() + ", url=" + url.toString());
                }
            }

            for (Map.Entry<String, List<String>> header : requestHeaders.getHeaderFields().entrySet()) {
                if (dontAddContentLength && header.getKey().equalsIgnoreCase("content-length"))
                    continue;
                for (String value : header.getValue())
                    requestBuilder = requestBuilder.addHeader(header.getKey(), value);
            }
            HttpUriRequest httpUriRequest = requestBuilder.build();
            if (logger.isLoggable(Level.FINE) && sessionId != null && !sessionId.isEmpty())
                logger.fine(String.format("Executing apache commons request for session [%s] %s\n", sessionId.substring(Math.max(0, sessionId.length() - 6)), httpUriRequest.getRequestLine()));
            if (logger.isLoggable(Level.FINE)) {
                Header[] requestheaders = httpUriRequest.getAllHeaders();
                for (Header header : requestheaders)
                    System.out.printf("%s: %s\n", header.getName(), header.getValue());
            }
            // connected is set only after execute returns, so a failed attempt can be retried by
            // calling connect again.
            cresp = httpClient.execute(httpUriRequest);
            connected = true;
            Header[] headers = cresp.getAllHeaders();

            // The status line goes under a null key, as HttpURLConnection reports it; responseCode
            // is then taken from the same status line.
            responseHeaders.setHeader(null, cresp.getStatusLine().toString());
            this.responseCode = cresp.getStatusLine().getStatusCode();
            for (Header header : headers) {
                if (logger.isLoggable(Level.FINE))
                    System.out.printf("%s: %s\n", header.getName(), header.getValue());
                // addHeader keeps repeated response headers, such as several Set-Cookie lines, as
                // separate values.
                responseHeaders.addHeader(header.getName(), header.getValue());
            }
            HttpEntity httpEntity = cresp.getEntity();
            if (httpEntity != null) {
                contentStream = httpEntity.getContent();
            }
        } catch (java.io.IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            System.out.println("Exception while connecting using Apache http client : " + e);
            logger.warning(Utils.getStackTraceString(e));
            throw new IOException(e);
        }
    }

    public static void setMethodsToHandleAsPost(String[] postLikeMethods) {
        // Replaces the array for every instance; it takes effect on the next connect call of any
        // connection.
        methodsToHandleAsPost = postLikeMethods;
    }

    public static String[] getHandleAsPostMethod() {
        return methodsToHandleAsPost;
    }

    public String getHeaderFieldKey(int index) {
        return responseHeaders.getKey(index);
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        super.setFixedLengthStreamingMode(contentLength);
    }

    public void setChunkedStreamingMode(int chunklen) {
        super.setChunkedStreamingMode(chunklen);
    }

    public String getHeaderField(int index) {
        return responseHeaders.getValue(index);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        super.setInstanceFollowRedirects(followRedirects);
    }

    public boolean getInstanceFollowRedirects() {
        return super.getInstanceFollowRedirects();
    }

    /**
     * Stores the method without the superclass's checks on method name or connected state; connect
     * hands it to RequestBuilder.create as given.
     */
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        requestMethod = method;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public int getResponseCode() throws IOException {
        // Sends the request on the first call; later calls return the cached code.
        connect();
        return this.responseCode;
    }

    public String getResponseMessage() throws IOException {
        return super.getResponseMessage();
    }

    public long getHeaderFieldDate(String name, long Default) {
        return super.getHeaderFieldDate(name, Default);
    }

    public Permission getPermission() throws IOException {
        return super.getPermission();
    }

    /**
     * Returns the same stream as getInputStream, whatever the status code.
     */
    public InputStream getErrorStream() {

        return contentStream;
    }

    public void setConnectTimeout(int timeout) {
        super.setConnectTimeout(timeout);
    }

    public int getConnectTimeout() {
        return super.getConnectTimeout();
    }

    public void setReadTimeout(int timeout) {
        super.setReadTimeout(timeout);
    }

    public int getReadTimeout() {
        return super.getReadTimeout();
    }

    public URL getURL() {
        return super.getURL();
    }

    /**
     * The superclass gets this value through getContentLengthLong, overridden below, and returns
     * -1 for lengths above Integer.MAX_VALUE.
     */
    public int getContentLength() {
        return super.getContentLength();
    }

    public long getContentLengthLong() {
        // A missing header (null) or a non-numeric value such as "abc" makes parseLong throw,
        // which yields -1.
        String value = getHeaderField("content-length");
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * The superclass reads this through getHeaderField(String), so it comes from responseHeaders,
     * as do the encoding, date, expiration and last-modified getters below.
     */
    public String getContentType() {
        return super.getContentType();
    }

    public String getContentEncoding() {
        return super.getContentEncoding();
    }

    public long getExpiration() {
        return super.getExpiration();
    }

    public long getDate() {
        return super.getDate();
    }

    public long getLastModified() {
        return super.getLastModified();
    }

    public String getHeaderField(String name) {
        return responseHeaders.findValue(name);
    }

    public Map<String, List<String>> getHeaderFields() {
        return responseHeaders.getHeaderFields();
    }

    public int getHeaderFieldInt(String name, int Default) {
        int retInt = Default;
        try {
            // A missing header gives parseInt(null), which throws NumberFormatException, so
            // Default is returned, as it is for "12x".
            retInt = Integer.parseInt(responseHeaders.findValue(name));
        } catch (NumberFormatException e) {
        }
        return retInt;
    }

    public long getHeaderFieldLong(String name, long Default) {
        String value = getHeaderField(name);
        try {
            // Catches any exception, so a missing or malformed value returns Default.
            return Long.parseLong(value);
        } catch (Exception e) {
        }
        return Default;
    }

    public Object getContent() throws IOException {
        return null;
    }

    public Object getContent(Class[] classes) throws IOException {
        return null;
    }

    public InputStream getInputStream() throws IOException {
        // Does not call connect, so it returns null until connect or getResponseCode has run.
        return contentStream;
    }

    public OutputStream getOutputStream() throws IOException {
        // Every call returns the same buffer; only bytes written before connect are sent, and
        // doOutput is not checked.
        return requestPayloadByteStream;
    }

    public String toString() {
        return super.toString();
    }

    public void setDoInput(boolean doinput) {
        super.setDoInput(doinput);
    }

    public boolean getDoInput() {
        return super.getDoInput();
    }

    public void setDoOutput(boolean dooutput) {
        super.setDoOutput(dooutput);
    }

    public boolean getDoOutput() {
        return super.getDoOutput();
    }

    public void setUseCaches(boolean usecaches) {
        super.setUseCaches(usecaches);
    }

    public boolean getUseCaches() {
        return super.getUseCaches();
    }

    public void setIfModifiedSince(long ifmodifiedsince) {
        super.setIfModifiedSince(ifmodifiedsince);
    }

    public long getIfModifiedSince() {
        return super.getIfModifiedSince();
    }

    public boolean getDefaultUseCaches() {
        return super.getDefaultUseCaches();
    }

    public void setDefaultUseCaches(boolean defaultusecaches) {
        super.setDefaultUseCaches(defaultusecaches);
    }

    public void setRequestProperty(String key, String value) {
        // Unlike addRequestProperty, this does no connected or null-key check; values take effect
        // only if set before connect builds the request.
        requestHeaders.setHeader(key, value);
    }

    public void addRequestProperty(String key, String value) {
        // Headers added after connecting would never be sent, so this fails fast instead.
        if (connected)
            throw new IllegalStateException("Already connected");
        if (key == null)
            throw new NullPointerException("Key is null");
        if (requestHeaders == null)
            requestHeaders = new HttpHeaders2();
        requestHeaders.addHeader(key, value);
    }

    public String getRequestProperty(String key) {
        // Reads back what was set here, not what the client added during execution, such as Host
        // or Accept-Encoding.
        return requestHeaders.findValue(key);
    }

    public Map<String, List<String>> getRequestProperties() {
        return requestHeaders.getHeaderFields();
    }


}
