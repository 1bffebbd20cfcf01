package com.caltenia.xplatform.rpc;

import com.caltenia.htmlgui.TomcatSettings;
import com.caltenia.log.Log;
import com.caltenia.util.StandardCharsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class provides communication between servers / nodes
 *  send HTTP or HTTPs request
 *
 */
public final class RPCRemoteConnection {
    private RPCRemoteConnection(){}

    /**
     * Customizes the request, sends request data to the server and reads the response data.
     */
    public static interface ExecRemoteConnectionDataHandler<K>  {
        /**
         * Requests and responses of these handlers are read and written as UTF-8.
         */
        static final Charset ENCODING = StandardCharsets.UTF_8;

        static final String TEXT_XML = "text/xml";
        static final String HEADER_ACCEPT = "Accept";
        static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
        static final String HEADER_COOKIE = "Cookie";
        static final String HEADER_CONTENT_TYPE = "Content-type";
        static final String HEADER_ORIGINAL_REMOTE_ADDRESS = "caltenia.originalRemoteAddress";
        static final String HEADER_SET_COOKIE = "Set-Cookie";

        /**
         *
         * @param o an output stream that sends some data to  server
         * @throws RPCRemoteConnectionException if the data cannot be sent
         */
        void sendData(OutputStream o) throws RPCRemoteConnectionException;

        /**
         * gets input stream and return the data from server
         * @param i - from server
         * @param contentType  - data type
         * @return the data read from the server response
         * @throws RPCRemoteConnectionException
         */
        K getData(InputStream i, String contentType) throws RPCRemoteConnectionException;

        /**
         * Sets request properties of the connection before it is opened
         *
         * @param huc
         */
        void setRequestProperty(HttpURLConnection huc);
    }

    /**
     * Hostname verifier of a host that its certificate does not name: refuses it, as the default one does
     */
    static HostnameVerifier certificateHostnameVerifier = new HostnameVerifier() {
        // Gives the same answer as the JVM default verifier, looked up at each call, so a default
        // set later also applies here.
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Built once in the static block below from the JVM's default key and trust managers.
     */
    static SSLSocketFactory trustStoreFactory;
    static {
        try {
            // A system property, so it applies to every HttpURLConnection in the JVM, not only
            // these.
            System.getProperties().put("http.keepAlive", "true");
        } catch(Exception e) {}

// Install the default trust managers, which validate certificate chains against the JVM's trust store
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the JVM defaults.
            sc.init(null, null, new SecureRandom());
            trustStoreFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static final Log LOG =  new Log("csrf");
    private static final TomcatSettings TOMCAT_SETTINGS  =  TomcatSettings.getInstance();
    /**
     * Keyed by host and session cookie value; LRUMap drops the least recently used entry beyond
     * 1000. Even get reorders an LRUMap, hence the synchronized wrapper.
     */
    private static final Map<Key<String, String>, String> CACHE  =  Collections.synchronizedMap(new LRUMap<Key<String, String>, String>(1000)); // host +  session  -> CSRF token

    /**
     * Getting the instance here installs it as the JVM cookie handler before any connection opens,
     * so session cookies from responses are stored.
     */
    private static final RPCCookieManager COOKIE_MANAGER    =   RPCCookieManager.getInstance();

    /**
     * Class exception - produced by RPCRemote during communication between nodes
     */
    public static class RPCRemoteConnectionException extends Exception  {
        private static final long serialVersionUID = 1L;
        /**
         * Name of the exception class.
         */
        public final String errClass;

        /**
         * Error message.
         */
        public final String errMessage;

        /**
         * Additional error data.
         */
        public final String errData;


        /**
         *  Creates a new <code>RPCRemoteConnectionException</code> with the
         * specified error class and error message.
         *
         * @param errClass   exception type.
         * @param errMessage message error.
         */
        public RPCRemoteConnectionException(String errClass, String errMessage) {
            this(errClass, errMessage, null);
        }

        /**
         * Creates a new <code>RPCRemoteConnectionException</code> with the specified
         * error class, error message and error data.
         *
         * @param errClass   exception type.
         * @param errMessage message error.
         * @param errData    error data.
         */
        public RPCRemoteConnectionException(String errClass, String errMessage,
                                            String errData)
        {
            // The message joins all three, e.g. "java.io.IOException timeout null" when errData is
            // absent.
            super(errClass + " " + errMessage + " " + errData);

            this.errClass     = errClass;
            this.errMessage   = errMessage;
            this.errData = errData;
        }


    }

    /**
     * Thrown when the server answers with HTTP 403
     */
    public static class RPCRemoteConnection403Exception extends RPCRemoteConnectionException {
        private static final long serialVersionUID = 1L;

        public RPCRemoteConnection403Exception(String errClass, String errMessage) {
            super(errClass, errMessage);
        }
    }

    /**
     * Executes the request with a CSRF token (cached per host and session); on HTTP 403
     * it fetches a new token and tries once more.
     *
     * @param u          remote endpoint
     * @param method     request method, POST if null
     * @param sessionID  session ID used when there is no CSRF token
     * @param timeout    connect and read timeout in milliseconds
     * @param close      whether the connection is closed afterwards
     * @param h          handler that sends and reads the data
     * @param <K>        type of the response data
     * @return response data, or null if the handler is null
     * @throws RPCRemoteConnectionException
     */
    public static <K> K execRemoteConnection(
            URL u,
            String method,
            @Deprecated String sessionID,
            int timeout,
            boolean close,
            ExecRemoteConnectionDataHandler<K> h) throws RPCRemoteConnectionException {

        if (h == null) {
            return null;
        }

        // A cached token is looked up only when a session cookie for the host is stored.
        String cacheCsrfToken = null;
        Key<String, String> cacheCsrfKey = getCsrfCacheKey(u);
        if (cacheCsrfKey != null) {
            cacheCsrfToken = CACHE.get(cacheCsrfKey);
        }
        // The key is recomputed because the token request can set a new session cookie.
        if (cacheCsrfToken == null) {
            LOG.note("l(1)", "RPCRemoteConnection: creating new csrf token (not in cache)");
            cacheCsrfToken = getNewCsrfToken(u, method, timeout, close, sessionID);
            cacheCsrfKey = getCsrfCacheKey(u);
        } else {
            LOG.note("l(1)", "RPCRemoteConnection: csrf token from cache");
        }

        K result = null;
        try {
            // Try 1 attempt
            LOG.note("l(1)", "RPCRemoteConnection: 1. attempt");
             // Failures other than 403 propagate without a retry.
             result = execSimpleConnection(u, method, timeout, close, cacheCsrfToken, sessionID, h);
        } catch (RPCRemoteConnection403Exception e) {

            // A 403 is taken as a stale token: fetch a new one and retry exactly once; a second
            // 403 reaches the caller.
            LOG.note("l(1)", "RPCRemoteConnection: 2. attempt with new csrf token");
            cacheCsrfToken = getNewCsrfToken(u, method, timeout, close, sessionID);
            cacheCsrfKey = getCsrfCacheKey(u);
            result = execSimpleConnection(u, method, timeout, close, cacheCsrfToken, sessionID, h);
        }

        // Stored under the key taken after the token request, so it belongs to the session that
        // request may have created. A null or empty token is never cached, so the next call
        // fetches again.
        if (cacheCsrfKey != null && StringUtils.isNoneEmpty(cacheCsrfToken)) {
            CACHE.put(cacheCsrfKey, cacheCsrfToken);
        }

        return result;
    }

    /**
     * Tomcat session + host -> key
     * @param u - remote endpoint
     * @return the cache key, or null if there is no session cookie
     */
    private static Key<String, String> getCsrfCacheKey(URL u) {
        // Null when no session cookie is stored for the URL, so nothing is looked up or cached.
        if (u != null) {
            final String sessionId = getActualSessionID(u);
            if (sessionId != null) {
                return new Key<String, String>(u.getHost(), sessionId);
            }
        }

        return null;
    }

    /**
     * Asks the CSRF servlet on the same host and port for a token. Any failure, including a body
     * without the expected prefix, gives null, and the caller then goes on without a token.
     */
    private static String getNewCsrfToken(URL u, String method, int timeout, boolean close, String sessionID) {
        try {
            URL csrfUrl = getCsrfUrl(u);
            // Sent without a token, so the server sees only the session.
            return execSimpleConnection(csrfUrl, method, timeout, close, null, sessionID,
                    new ExecRemoteConnectionDataHandler<String>() {

                        @Override
                        public void sendData(OutputStream o)     throws RPCRemoteConnectionException   {
                        }

                        @Override
                        public void setRequestProperty(HttpURLConnection huc) {
                            huc.setRequestProperty("FETCH-CSRF-TOKEN", "1");
                        }

                        @Override
                        public String getData(InputStream i, String contentType) throws RPCRemoteConnectionException {
                            String data = null;
                            try {
                                // A read error leaves data null, so the token is null.
                                data = IOUtils.toString(i, ENCODING.name());
                            } catch (IOException e) {
                            }

                            String csrfToken = null;
                            if (data != null && data.startsWith(TOMCAT_SETTINGS.getCSRFTokenName() + ":")) {
                                // The body has the form name:token; only the text between the
                                // first and second colon is kept, e.g. "T:ab:cd" with name "T"
                                // gives "ab".
                                csrfToken = data.split(":")[1];
                            }

                            return csrfToken;
                        }
                    });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Value of the first stored cookie whose name matches the session cookie name, ignoring case;
     * null if there is none or the URL is not a valid URI.
     */
    private static String getActualSessionID(URL u) {
        if (u != null) {
            try {
                List<HttpCookie> cookies = COOKIE_MANAGER.getCookiesFromStore(u.toURI());

                if (cookies != null) {
                    for (HttpCookie cookie : cookies) {
                        if (TOMCAT_SETTINGS.getSessionCookieName().equalsIgnoreCase(cookie.getName())) {
                            return cookie.getValue();
                        }
                    }
                }
            } catch (URISyntaxException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * method sends request data to a remote server
     * and gets the response from it.
     *
     * @param url         - A URL object: the URL to connect to.
     * @param method      - The request method that will be used with the Server: POST, GET.
     * @param timeout     - The connection timeout in milliseconds to apply to all URL connections.
     * @param close       - A 'true/false' flag to indicate whether or not the connection to the Server will be closed.
     * @param csrfToken   - A 'real CSRF token'
     * @param sessionID   - Session ID sent as cookie when there is no CSRF token and no session cookie.
     * @param h           - Inner event-handler interface used to send/receive data to/from the Server during interaction.
     *                    methods  of this object will be called automatically in the generic method so the caller of
     *                    that generic method is responsible for the proper implementation of those methods.
     * @return the data returned by the handler
     * @throws RPCRemoteConnectionException
     */
    private static <K> K execSimpleConnection(
            URL url,
            String method,
            int timeout,
            boolean close,
            String csrfToken,
            @Deprecated String sessionID,
            ExecRemoteConnectionDataHandler<K> h)
                                        throws RPCRemoteConnectionException
    {

        // Zero is allowed and means no timeout for HttpURLConnection.
        if (timeout < 0)   {
            throw new RPCRemoteConnectionException("java.lang.IllegalArgumentException","RPCRemoteConnection.exec(): invalid timeout");
        }
        // Only http and https are accepted; any other scheme is reported as a
        // MalformedURLException error.
        if (url == null || !("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())))    {
            throw new RPCRemoteConnectionException("java.net.MalformedURLException","RPCRemoteConnection.exec(): null argument URL");
        }
        if (method == null) {
            method = "POST";
        }

        HttpURLConnection    huc             = null;
        InputStream          is              = null;
        OutputStream         os              = null;
        K                    data;

        try {
            // open the connection, configure it, write request data, get response
            huc = (HttpURLConnection)url.openConnection();
            // HTTPS connections get the default-trust socket factory and the default hostname
            // check.
            if (huc instanceof HttpsURLConnection) {
                HttpsURLConnection shuc = (HttpsURLConnection)huc;

                shuc.setSSLSocketFactory( trustStoreFactory );
                shuc.setHostnameVerifier( certificateHostnameVerifier );
            }

            huc.setRequestMethod(method);
            // Output is always enabled and written, even when the handler sends nothing.
            huc.setDoOutput(true);
            huc.setDoInput(true);
            huc.setConnectTimeout(timeout);
            huc.setReadTimeout(timeout);
            if   (close)
                huc.setRequestProperty("Connection", "close");
            else{
                huc.setRequestProperty("Connection", "keep-alive");
            }

            // call some event handling methods for pre-connection customization
            h.setRequestProperty(huc);

            // Set after the handler, so a handler cannot turn caching back on.
            huc.setDefaultUseCaches(false);
            huc.setUseCaches(false);

            //CSRF
            if (StringUtils.isNotEmpty(csrfToken)) {
                // With a token, the session travels only in the stored cookies; sessionID is not
                // sent.
                huc.setRequestProperty(
                       TOMCAT_SETTINGS.getCSRFTokenName(),
                       csrfToken);
                huc.setRequestProperty(
                        "X-Requested-With",
                        "XMLHttpRequest");
            } else if (StringUtils.isNotEmpty(sessionID) && StringUtils.isEmpty(getActualSessionID(url))) {
                // sessionID is sent as a cookie only when there is no token and the cookie store
                // holds no session for this URL.
                huc.setRequestProperty(
                        ExecRemoteConnectionDataHandler.HEADER_COOKIE,
                        TomcatSettings.getInstance().getSessionCookieName() + "=" + sessionID);
            }

            final String userAgent = RPCRequest.getUserAgent();
            if (userAgent != null) {
                huc.setRequestProperty("User-Agent", userAgent);
            }

            // All request properties must be set before connect; setting them afterwards throws
            // IllegalStateException.
            huc.connect();

            //-- get an output stream to write data in it, send data to Server  --------
            os = huc.getOutputStream();
            h.sendData(os);    //does not closes stream
            os.flush();

            //-- get an response code, get an input stream to read data in it ----------
            int code = huc.getResponseCode();

            // Only 200 counts as success, so 204 is an error too. 403 has its own type so
            // execRemoteConnection can retry with a new token.
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new RPCRemoteConnection403Exception(
                            "java.lang.RuntimeException",
                            "RPCRemoteConnection: HTTP response "+code);
                }
                throw new RPCRemoteConnectionException(
                            "java.lang.RuntimeException",
                            "RPCRemoteConnection: uncorrect HTTP response "+code);
            }

            //-- get input stream to read data from Server ----------------------------
            is = huc.getInputStream();

            //-- get response data from Server -----------------------------------------
            data = h.getData(is, huc.getContentType());

        } catch (IOException exp) {
            // Handler exceptions are already RPCRemoteConnectionException and pass through
            // unchanged; only I/O errors are wrapped here.
            throw new RPCRemoteConnectionException(exp.getClass().getName(), exp.getMessage());
        } finally {
            // Streams are closed on every path; the connection is disconnected only when close was
            // asked, so keep-alive connections can be reused.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);

            try {
                if (close && huc != null) {
                    huc.disconnect();
                }
            } catch (Exception exp) {}
        }

        return data;
    }

    private static URL getCsrfUrl(URL u) {
        if (u != null) {
            try {
                // Same protocol, host and port, with the servlet path replacing path and query; a
                // port of -1 keeps the protocol default.
                return new URL(
                        u.getProtocol(),
                        u.getHost(),
                        u.getPort(),
                        TOMCAT_SETTINGS.getCSRFServletPath());
            } catch (MalformedURLException e) {
                return null;
            }
          }

          return null;
    }

    /**
     * Cache key of host and session ID; two keys are equal when both parts are equal, nulls
     * included.
     */
    private static class Key<K1, K2> {
        public K1 key1;
        public K2 key2;

        public Key(K1 key1, K2 key2) {
            this.key1 = key1;
            this.key2 = key2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            if (key1 != null ? !key1.equals(key.key1) : key.key1 != null) return false;
            if (key2 != null ? !key2.equals(key.key2) : key.key2 != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = key1 != null ? key1.hashCode() : 0;
            result = 31 * result + (key2 != null ? key2.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "[" + key1 + ", " + key2 +"]";
        }
    }

}
