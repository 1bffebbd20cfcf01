package com.caltenia.htmlgui;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;

import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.i18n.I18n;

/**
 * Serves the web application ims (../tomcat/webapps/ims) with an embedded Tomcat, its users and roles from
 * ../tomcat/conf/tomcat-users.xml, after loading the translations and the configuration blocks.
 */
public class TomcatServer {
	public static final String WEBAPP_DIRECTORY = "../tomcat/webapps/ims";
	public static final String USERS_FILE = "../tomcat/conf/tomcat-users.xml";

	public static Tomcat start(int port) throws Exception {
		// Translations and configuration blocks load before the connector starts, so no request
		// finds them empty.
		I18n.reload();
		LoaderAgent.loadAll();
		Tomcat tomcat = new Tomcat();
		// Each start gets a fresh temporary base directory. The web application itself is served
		// from WEBAPP_DIRECTORY.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		// Creates the connector on the port set above; without it no port is opened.
		tomcat.getConnector();
		MemoryRealm realm = new MemoryRealm();
		realm.setPathname(new File(USERS_FILE).getAbsolutePath());
		tomcat.getEngine().setRealm(realm);
		// No default web.xml is merged in, so only the application's own WEB-INF/web.xml applies.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		tomcat.addWebapp("/ims", new File(WEBAPP_DIRECTORY).getAbsolutePath());
		tomcat.start();
		return tomcat;
	}

	/**
	 * @param args the port, 8080 when not given
	 */
	public static void main(String[] args) throws Exception {
		// await blocks until the server is stopped. A non-numeric port throws
		// NumberFormatException before anything starts.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
	}
}
