package com.caltenia.xplatform.rpc;

import java.security.Principal;

/**
 * Allows access to the HTTP session context (current user authentication, roles, permissions, etc.).
 */
public class HttpContextBridge {
    /**
     * Supplies the context for the current call. An implementation may return null, and every
     * helper below treats that like having no implementation.
     */
    public interface Impl {
        Context getContext();
    }

    public interface Context {
        String SESSION_UNIQUE_ID = "uniqueId";

        /**
         * HTTP request - get the remote address.
         */
        String  getRemoteAddr();

        /**
         * HTTP request - get authenticated remote user.
         */
        String  getRemoteUser();

        /**
         * Get the language set for the current session.
         */
        String  getLanguage();

        /**
         * Set the language for the current session.
         */
        void    setLanguage(String language);

        /**
         * HTTP session - get session id.
         */
        String  getSessionId();

        /**
         * HTTP session - get XPlatform unique id.
         */
        String  getSessionUniqueId();

        /**
         * HTTP request - get user agent identification.
         */
        String  getUserAgent();

        /**
         * HTTP request - get referer URL.
         */
        String  getReferer();

        /**
         * HTTP request - check if the current authenticated user is in the specified @role.
         */
        boolean isUserInRole(String role);

        /**
         * Permission support - grant the current user the specified permission.
         */
        void    grantPermission(String name, String action);

        /**
         * Permission support - deny the current user the specified permission.
         */
        void    denyPermission(String name, String action);

        /**
         * Permission support - check if the current user is granted the specified permission.
         */
        boolean checkPermission(String name, String action);

        /**
         * HTTP request - get user principal.
         */
        Principal getUserPrincipal();
    }

    /**
     * One implementation for the whole process. Until set is called, the getters return null, the
     * setters do nothing and checkPermission returns false.
     */
    private static Impl impl;

    /**
     * Returns the HTTP session context, or null if no implementation is set.
     * @return application context
     */
    public static Context getContext() {
        // The context is fetched on every call and never cached here, so two calls may see
        // different contexts.
        return impl != null ? impl.getContext() : null;
    }

    /**
     * Convenience method which returns the HTTP remote address.
     */
    public static String getRemoteAddr() {
        Context ctx = getContext();
        return ctx != null ? ctx.getRemoteAddr() : null;
    }

    /**
     * Convenience method which returns the HTTP remote user (as authenticated while processing the request).
     */
    public static String getRemoteUser() {
        Context ctx = getContext();
        return ctx != null ? ctx.getRemoteUser() : null;
    }

    /**
     * Convenience method which returns the language set for the current session.
     */
    public static String getLanguage() {
        Context ctx = getContext();
        return ctx != null ? ctx.getLanguage() : null;
    }

    /**
     * Convenience method which sets the language in the current session.
     */
    public static void setLanguage(String language) {
        Context ctx = getContext();
        if (ctx != null) {
            ctx.setLanguage(language);
        }
    }

    /**
     * Convenience method which grants the current user the specified permission.
     */
    protected static void grantPermission(String name, String action) {
        // The permission helpers are protected, so only the package and subclasses can grant, deny
        // or check.
        Context ctx = getContext();
        if (ctx != null) {
            ctx.grantPermission(name, action);
        }
    }

    /**
     * Convenience method which denies the current user the specified permission.
     */
    protected static void denyPermission(String name, String action) {
        Context ctx = getContext();
        if (ctx != null) {
            ctx.denyPermission(name, action);
        }
    }

    /**
     * Convenience method which checks if the current user is granted the specified permission; without a context
     * it is not.
     */
    protected static boolean checkPermission(String name, String action) {
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        // With a context present, the answer is entirely the implementation's.
        return ctx.checkPermission(name, action);
    }

    /**
     * Sets context implementation.
     */
    public static void set(Impl implementation) {
        // Replaces any earlier implementation. Passing null returns every helper to its no-context
        // behaviour.
        impl = implementation;
    }
}
