package com.caltenia.htmlgui;

/**
 * Settings of the web application ims as its Tomcat serves it (tomcat/webapps/ims/WEB-INF).
 */
public class TomcatSettings {
	/**
	 * A single shared instance whose values are fixed. They must match the files under WEB-INF.
	 */
	private static final TomcatSettings instance = new TomcatSettings();

	public static TomcatSettings getInstance() {
		return instance;
	}

	/** org.owasp.csrfguard.TokenName of WEB-INF/Owasp.CsrfGuard.properties. */
	public String getCSRFTokenName() {
		return "OWASP-CSRFTOKEN";
	}

	public String getSessionCookieName() {
		// Tomcat's default session cookie name.
		return "JSESSIONID";
	}

	/** CSRFGuard's JavaScriptServlet in WEB-INF/web.xml. */
	public String getCSRFServletPath() {
		return "/ims/JavaScriptServlet";
	}
}
