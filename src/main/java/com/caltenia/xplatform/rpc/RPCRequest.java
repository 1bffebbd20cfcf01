/*
 * Describes one call by target class name, method name and arguments, and runs it either in this
 * process through RPCLocal or on another server through RPCRemote. The String-based exec and
 * execThrow overloads first turn a base address and servlet name into a URL with getURL, then
 * delegate to the execAtURL and execAtURLThrow families. Those families fill in
 * DEFAULT_RPC_TIMEOUT and a kept-alive connection when these are not given. The Throw variants
 * turn an error in the response into an exception and otherwise return only the result. The static
 * user agent is shared by all requests; RPCRemoteConnection reads it and sends it as the
 * User-Agent header when it is not null.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.xplatform.NoMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Инкапсулирует RPC-запрос, который можно выполнить локально или отослать
 * на удаленный сервер.
 */
public class RPCRequest {

    /**
     * Process-wide rather than per request, and read while each remote connection is being
     * configured, so it must be set before the calls that should carry it.
     */
    private static String userAgent;
    static
    {
    	try
    	{
    		// Enables HTTP keep-alive for URL connections across the whole JVM; a failure to write
    		// the system property is swallowed so that class initialization still completes.
    		System.getProperties().put( "http.keepAlive", "true" );
    	}
    	catch( Exception e ) {}
    	userAgent = null;
    }

    public static void setUserAgent(String ua) {
    	userAgent = ua;
    }

    public static String getUserAgent() {
    	return userAgent;
    }

    /**
     * Таймаут по умолчанию в миллисекундах.
     */
	public static final int DEFAULT_RPC_TIMEOUT = 1000 * 10;

    public String           className;

    public String           methodName;

    public String               uuid;
    public Object[]             arguments;
    public String             sID; // SessionID
    
    @NoMap 
    public HttpServletRequest httpRequest;

    /**
     * No constructor here assigns these, so getMethod and getAnnotation return null for a freshly
     * built request until something else sets them.
     */
    Method                     method;
    protected RPC              annotation;

    public Method getMethod() { return method; }
    public RPC getAnnotation() { return annotation; }

    public RPCRequest() {
    }

    public RPCRequest(String className, String methodName, String uuid, Object[] arguments, String _sID) {
        this.methodName = methodName;
        this.className  = className;
        this.arguments  = arguments;
        this.uuid       = uuid;
        this.sID        = _sID;
    }

    /**
     * Leaves the session ID null; the three-argument constructor below additionally leaves uuid
     * null.
     */
    public RPCRequest(String className, String methodName, String uuid, Object[] arguments) {
        this(className, methodName, uuid, arguments, null);
    }

    public RPCRequest(String className, String methodName, Object[] arguments) {
        this(className, methodName, null, arguments);
    }

    public RPCResponse exec() {
        return RPCLocal.exec(this);
    }

    public RPCResponse execAtURL(URL url, int timeout, boolean close) {
        return RPCRemote.execAtURL(url, this, timeout, close);
    }

    public RPCResponse execAtURL(URL url, int timeout) {
        return RPCRemote.execAtURL(url, this, timeout, false);
    }

    public RPCResponse execAtURL(URL url) {
        return RPCRemote.execAtURL(url, this, DEFAULT_RPC_TIMEOUT, false);
    }

    public RPCResponse exec(String URLBase) {
        URL url = getURL(URLBase);
        return execAtURL(url);
    }

    public RPCResponse exec(String URLBase, String servlet) {
        URL url = getURL(URLBase, servlet);
        return execAtURL(url);
    }

    public RPCResponse exec(String URLBase, int timeout) {
        URL url = getURL(URLBase);
        return execAtURL(url, timeout);
    }

    public RPCResponse exec(String URLBase, String servlet, int timeout) {
        URL url = getURL(URLBase, servlet);
        return execAtURL(url, timeout);
    }

    public RPCResponse exec(String URLBase, String servlet, int timeout, boolean close) {
        URL url = getURL(URLBase, servlet);
        return execAtURL(url, timeout, close);
    }

    public Object execAtURLThrow(URL u, int timeout, boolean close) throws InvocationTargetException  {
        RPCResponse resp = execAtURL(u, timeout, close);
        // A non-null errClass marks a failed call; the thrown exception has no target cause and
        // carries only errClass and errMessage joined by a colon, so any other response data is
        // dropped.
        if(resp.errClass != null)
            throw new InvocationTargetException(null, resp.errClass + ": "  + resp.errMessage );
        return resp.result;
    }

    public Object execAtURLThrow(URL u, int timeout) throws InvocationTargetException  {
        return execAtURLThrow(u, timeout, false);
    }

    public Object execAtURLThrow(URL u) throws InvocationTargetException  {
        return execAtURLThrow(u, DEFAULT_RPC_TIMEOUT, false);
    }

    public Object execThrow(String URLBase) throws InvocationTargetException  {
        URL u = getURL(URLBase);
        return execAtURLThrow(u);
    }

    public Object execThrow(String URLBase, String servlet) throws InvocationTargetException  {
        URL u = getURL(URLBase, servlet);
        return execAtURLThrow(u);
    }

    public Object execThrow(String URLBase, int timeout) throws InvocationTargetException  {
        URL u = getURL(URLBase);
        return execAtURLThrow(u, timeout);
    }

    public Object execThrow(String URLBase, String servlet, int timeout) throws InvocationTargetException  {
        URL u = getURL(URLBase, servlet);
        return execAtURLThrow(u, timeout);
    }

    public Object execThrow(String URLBase, String servlet, int timeout, boolean close) throws InvocationTargetException  {
        URL u = getURL(URLBase, servlet);
        return execAtURLThrow(u, timeout, close);
    }

    public Object execThrow(String URLBase, int timeout, boolean close) throws InvocationTargetException  {
        URL u = getURL(URLBase);
        return execAtURLThrow(u, timeout, close);
    }

    /**
     * @param URLBase  - например: https://127.0.0.1/dso/
     * @return URL сервлета "rpc" для класса и метода запроса
     */
    public URL getURL(String URLBase) {
        return getURL(URLBase, "rpc");
    }

    public URL getURL(String URLBase, String servletName) {
        try {
            StringBuilder sb =  new StringBuilder(URLBase);
            if (URLBase.charAt(URLBase.length() - 1) != '/')
                sb.append("/");
            sb.append(servletName);
            sb.append("/");
            sb.append(className);
            sb.append("/");
            sb.append(methodName);
            sb.append("?action=rpc");
            return new URL(sb.toString());
        } catch (MalformedURLException e) {
            // A malformed base, such as one with an unknown protocol, surfaces as an unchecked
            // IllegalStateException, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    // -----------------------------------------------------------------
    // ВСПОМОГАТЕЛЬНЫЕ УТИЛЫ ДЛЯ РАБОТЫ С НОДАМИ

    public static String getServletNode( int node ) {
        // Servlet name for one node: node 3 gives "rpc3", and the String overload concatenates the
        // same way, so "A" gives "rpcA".
        return "rpc"+node;
    }

    public static String getServletNode( String node )
    {
        return "rpc"+node;
    }

    public static String getServletAll() {
        return "rpcAll";
    }

}
