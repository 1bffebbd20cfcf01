/*
 * Dispatches RPC calls over HTTP. doPost decodes an X2O request body and doGet builds a request
 * from the path and the "arg" parameters, and both pass it to exec. exec binds a per-thread
 * RequestContext, which HttpContextBridge reaches through the supplier set in init, runs the
 * request, and unbinds the context before writing the answer. The answer is either the raw result
 * under the method's @RPC content type and disposition, or the RPCResponse written as UTF-8 XML.
 * RequestContext reads address, user, headers and session attributes from the servlet request, and
 * it keeps the permissions granted during one call.
 */
package com.caltenia.xplatform.rpc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.caltenia.util.StandardCharsets;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

/**
 * Receives RPC requests at /rpc/&lt;className&gt;/&lt;methodName&gt;: a POST carries the RPCRequest as X2O XML; a
 * GET, allowed only for @RPC(rawOutput = true) methods, takes its arguments from the parameters named arg. The
 * answer is the RPCResponse as XML, or for a rawOutput method the result itself.
 */
public class RPCServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Holds one context per request thread. HttpContextBridge callers on that thread see it only
     * between the set and the remove in exec.
     */
    static final ThreadLocal<HttpContextBridge.Context> context = new ThreadLocal<HttpContextBridge.Context>();

    @Override
    public void init() throws ServletException {
        // The bridge gets a supplier, not a context, so each lookup reads whatever request is
        // bound to the calling thread at that moment; on a thread with nothing bound it yields
        // null.
        HttpContextBridge.set(context::get);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RPCRequest req;
        try {
            req = (RPCRequest) X2O.mapFromXML(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
        } catch (XException | ClassCastException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        exec(req, request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A path info such as "/Cls/method" splits into "", "Cls" and "method", so exactly three
        // parts are required; a missing method or an extra segment gives 404.
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
        if (path.length != 3) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // getParameterValues returns null when no arg parameter is present, so a call without
        // arguments passes null args.
        exec(new RPCRequest(path[1], path[2], request.getParameterValues("arg")), request, response);
    }

    private void exec(RPCRequest req, HttpServletRequest request, HttpServletResponse response) throws IOException {
        req.httpRequest = request;
        RPCResponse resp;
        // Bound before the call so that code run by the RPC method can reach this request's
        // session and permissions; the finally clears it because servlet threads are reused for
        // other requests.
        context.set(new RequestContext(request));
        try {
            resp = req.exec();
        } catch (SecurityException e) {
            resp = new RPCResponse();
            resp.errClass = e.getClass().getName();
            resp.errMessage = e.toString();
        } finally {
            context.remove();
        }
        RPC annotation = req.getAnnotation();
        // A rawOutput method whose call failed falls through to the XML answer, so the client
        // still receives errClass and errMessage.
        if (annotation != null && annotation.rawOutput() && resp.errClass == null) {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            if (!"".equals(annotation.contentType())) {
                response.setContentType(annotation.contentType());
            }
            if (!"".equals(annotation.contentDisposition())) {
                response.setHeader("Content-Disposition", annotation.contentDisposition());
            }
            // A null result gives an empty body; any other result is printed through its toString.
            response.getWriter().print(resp.result == null ? "" : resp.result);
            return;
        }
        response.setContentType("text/xml;charset=UTF-8");
        // Closing the writer at the end of the try flushes the XML into the response stream.
        try (Writer w = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {
            X2O.mapToXML(w, resp);
        } catch (XException e) {
            throw new IOException(e);
        }
    }

    /**
     * The context of one request and its session.
     */
    static class RequestContext implements HttpContextBridge.Context {
        static final String LANGUAGE_ATTRIBUTE = "JLIB_LANGUAGE";

        private final HttpServletRequest request;
        /**
         * Keys are the name and the action joined by a newline, so grant, deny and check must pass
         * the same pair. Grants last only as long as this context, which exec creates anew for
         * each request.
         */
        private final Set<String> granted = new HashSet<String>();

        RequestContext(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public String getRemoteAddr() {
            return request.getRemoteAddr();
        }

        @Override
        public String getRemoteUser() {
            return request.getRemoteUser();
        }

        @Override
        public String getLanguage() {
            // getSession() creates a session when none exists, so even a language lookup can open
            // one.
            Object language = request.getSession().getAttribute(LANGUAGE_ATTRIBUTE);
            return language == null ? null : language.toString();
        }

        @Override
        public void setLanguage(String language) {
            request.getSession().setAttribute(LANGUAGE_ATTRIBUTE, language);
        }

        @Override
        public String getSessionId() {
            return request.getSession().getId();
        }

        @Override
        public String getSessionUniqueId() {
            HttpSession session = request.getSession();
            // This class does not store SESSION_UNIQUE_ID, so the result is null until something
            // else sets that attribute.
            Object id = session.getAttribute(SESSION_UNIQUE_ID);
            return id == null ? null : id.toString();
        }

        @Override
        public String getUserAgent() {
            return request.getHeader("User-Agent");
        }

        @Override
        public String getReferer() {
            return request.getHeader("Referer");
        }

        @Override
        public boolean isUserInRole(String role) {
            return request.isUserInRole(role);
        }

        @Override
        public void grantPermission(String name, String action) {
            granted.add(name + '\n' + action);
        }

        @Override
        public void denyPermission(String name, String action) {
            granted.remove(name + '\n' + action);
        }

        @Override
        public boolean checkPermission(String name, String action) {
            return granted.contains(name + '\n' + action);
        }

        @Override
        public Principal getUserPrincipal() {
            return request.getUserPrincipal();
        }
    }
}
