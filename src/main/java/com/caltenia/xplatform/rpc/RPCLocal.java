/*
 * Runs an RPC request inside this server: finds the named class and a public method whose name and
 * argument types fit, checks the HTTP method and permissions, picks or creates the target object
 * and invokes it by reflection. The result or the error comes back in an RPCResponse, but
 * SecurityException and OutOfMemoryError propagate to the caller. Resolving the method writes into
 * the request: the chosen method, its RPC annotation and, for suitable null arguments, the current
 * HttpServletRequest.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;

final class RPCLocal {
    private RPCLocal() {
    }

    protected static final Log log = new Log("rpc");
    protected static final Log securityLog = new Log("security");

    public static RPCResponse exec(RPCRequest req) {
        RPCResponse response = new RPCResponse();
        Method targetMethod;
        Object targetObject = null;
        try {
            {
                // Logs argument classes, not values; arguments ("x", null) to a.B.m give "RPC of
                // method a.B.m(java.lang.String,null)."
                StringBuffer sb = new StringBuffer();
                sb.append("RPC of method ").append(req.className).append(".").append(req.methodName).append("(");
                if (req.arguments != null) {
                    boolean first = true;
                    for (Object o : req.arguments) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append(",");
                        }

                        if (o == null) {
                            sb.append("null");
                        } else {
                            sb.append(o.getClass().getName());
                        }
                    }
                }
                sb.append(").");
                log.note("l(3)", "%s", sb.toString());
            }
            Class cls = Class.forName(req.className);
            // getMethods includes inherited public methods in no fixed order, and the first
            // overload whose arguments fit is taken.
            Method allM[] = cls.getMethods();
            int m;
            for (m = 0; m < allM.length; ++m) {
                if (req.methodName.equals(allM[m].getName())) {
                    Class pc[] = allM[m].getParameterTypes();
                    log.note("l(4)", "Trying method %s with %d parameters %s.", req.methodName, pc.length, pc);
                    int argCount = req.arguments == null ? 0 : req.arguments.length;
                    if (argCount == 0) {   // No argument is passed
                        if (pc == null || pc.length == 0) {
                            break;
                        }
                    } else if (pc != null && pc.length == req.arguments.length) { // Parameter count must match
                        log.note("l(4)", "Parameter count matches, checking types.");
                        int i;
                        for (i = 0; i < pc.length; ++i) {
                            // A null argument fits any parameter type; when that type is
                            // HttpServletRequest or a supertype of it, the current request is put
                            // in its place.
                            if (req.arguments[i] == null) {
                                if (pc[i].isAssignableFrom(HttpServletRequest.class)) {
                                    req.arguments[i] = req.httpRequest;
                                    log.note("l(4)", "Asigning current HttpServletRequest %s to parameter %d of %d.", req.httpRequest, i, pc.length);
                                } else {
                                    log.note("l(4)", "Comparing parameter %d of %d, classes %s and null.", i, pc.length, pc[i]);
                                }
                            } else {
                                Class par = pc[i], arg = req.arguments[i].getClass();
                                log.note("l(4)", "Comparing parameter %d of %d, classes %s and %s.", i, pc.length, par, arg);
                                // An argument's class is always a wrapper, so primitive parameters
                                // are boxed before the check; there is no widening, so an Integer
                                // argument does not match a long parameter.
                                if (par.equals(Double.TYPE))
                                    par = Double.class;
                                if (par.equals(Float.TYPE))
                                    par = Float.class;
                                if (par.equals(Long.TYPE))
                                    par = Long.class;
                                if (par.equals(Integer.TYPE))
                                    par = Integer.class;
                                if (par.equals(Short.TYPE))
                                    par = Short.class;
                                if (par.equals(Byte.TYPE))
                                    par = Byte.class;
                                if (par.equals(Boolean.TYPE))
                                    par = Boolean.class;
                                if (par.equals(Character.TYPE))
                                    par = Character.class;

                                // A mismatch leaves i below pc.length, so the check after the loop
                                // rejects this overload and the scan goes on.
                                if (!par.isAssignableFrom(arg))
                                    break;
                            }
                        }
                        if (i == pc.length)
                            break;
                    }
                }
            }
            // m reaches allM.length only when no overload matched; the exception is caught below
            // and returned as an error response.
            if (m >= allM.length) {
                throw new IllegalStateException("Method not found.");
            }
            targetMethod = allM[m];
            req.method = targetMethod;
            req.annotation = targetMethod.getAnnotation(RPC.class);

            // Needs the annotation, so it runs after resolution, and it runs before the permission
            // check and the call.
            checkIfGetHasNoSideEffects(req);

            SecurityManager.checkPermission(req.className, req.methodName, req.annotation);

            if (Modifier.isStatic(targetMethod.getModifiers())) {
                targetObject = null;
                log.note("l(4)", "Static method found, no target object.");
            } else if (req.uuid != null) {
                // The lookup also extends the object's time to live; an unknown or expired UUID
                // gives null, and invoking an instance method on null throws NullPointerException,
                // which becomes an error response.
                targetObject = RPCNamingService.getInstance().get(req.uuid);
                log.note("l(4)", "Method found, target object UUID %s, target object %s.", req.uuid, targetObject);
            } else {
                // Otherwise each call gets a fresh instance, which needs an accessible no-argument
                // constructor.
                targetObject = cls.newInstance();
                log.note("l(4)", "Method found, creating new target object %s.", targetObject);
            }

            // Call the target method through reflection and get the result
            response.result = targetMethod.invoke(targetObject, req.arguments);
        } catch (SecurityException e) {
            // Failures of the GET and permission checks reach the caller; one thrown by the
            // invoked method arrives wrapped in InvocationTargetException and is handled below.
            throw e;
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) throw (OutOfMemoryError)e;
            log.note("l(3)", "Method not found or call failed.");
            log.exception("l(3)", e);
            // Unwrapping lets the client see the exception the method itself threw; errMessage is
            // its toString, class name plus message.
            Throwable target = (e instanceof InvocationTargetException ? e.getCause() : e);
            response.errClass = target.getClass().getName();
            response.errMessage = target.toString();
            response.result = null;
        }

        return response;
    }

    /**
     * GET is accepted only when the RPC annotation sets rawOutput; other HTTP methods pass
     * unchecked.
     */
    private static void checkIfGetHasNoSideEffects(RPCRequest req) {
        if ("GET".equals(req.httpRequest.getMethod())) {
            // check if explicit read only request is OK
            boolean isReadOnlyRequest = req.annotation.rawOutput();
            if (!isReadOnlyRequest) {
                throw new SecurityException("GET not supported.");
            }
        }
    }
}
