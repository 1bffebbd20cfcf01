package com.caltenia.xplatform.rpc;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The JVM's cookie handler, so that the session cookies of RPC connections are kept and can be read.
 */
public class RPCCookieManager extends CookieManager {
    private static RPCCookieManager instance;

    /**
     * The first call also installs this manager as the JVM-wide CookieHandler, so
     * HttpURLConnection stores response cookies in it from then on.
     */
    public static synchronized RPCCookieManager getInstance() {
        if (instance == null) {
            instance = new RPCCookieManager();
            CookieHandler.setDefault(instance);
        }
        return instance;
    }

    public List<HttpCookie> getCookiesFromStore(URI uri) {
        return getCookieStore().get(uri);
    }
}
