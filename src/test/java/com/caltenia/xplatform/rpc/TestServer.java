package com.caltenia.xplatform.rpc;

import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.catalina.startup.Tomcat;

import com.caltenia.htmlgui.TomcatServer;

/**
 * The web application, started once for the tests on a free port of this machine. The client is admin at
 * 127.0.0.1 and observer at localhost (users of the sample tomcat-users.xml).
 */
public final class TestServer {
	private static Tomcat tomcat;

	public static synchronized String admin() throws Exception {
		return "http://127.0.0.1:" + port() + "/ims/";
	}

	public static synchronized String observer() throws Exception {
		return "http://localhost:" + port() + "/ims/";
	}

	/**
	 * Callers must hold the class lock, taken by `admin` and `observer`, so that only one server
	 * is ever started.
	 */
	static int port() throws Exception {
		if (tomcat == null) {
			// Port 0 asks for any free port; `getLocalPort` reports the one actually bound.
			tomcat = TomcatServer.start(0);
			// Both URLs reach the same server; the user depends only on the host name used. The
			// password equals the user name.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					String user = "localhost".equals(getRequestingHost()) ? "observer" : "admin";
					return new PasswordAuthentication(user, user.toCharArray());
				}
			});
		}
		return tomcat.getConnector().getLocalPort();
	}

	/**
	 * RPCRequest.execThrow, with the error's message also as the cause so that JUnit can report it.
	 */
	public static Object call(String base, String className, String method, Object... args) throws Exception {
		try {
			return new RPCRequest(className, method, args).execThrow(base);
		} catch (InvocationTargetException e) {
			// Only the message survives here; the original cause and its stack trace are dropped.
			throw new InvocationTargetException(new RuntimeException(e.getMessage()), e.getMessage());
		}
	}
}
