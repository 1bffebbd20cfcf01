package com.caltenia.xplatform.rpc;

import static com.caltenia.xplatform.rpc.TestServer.admin;
import static com.caltenia.xplatform.rpc.TestServer.call;
import static com.caltenia.xplatform.rpc.TestServer.observer;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.i18n.Languages;
import com.caltenia.util.Disposable;
import com.caltenia.xplatform.Conf;
import com.caltenia.xplatform.X2O;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RPCServerTest {

	/**
	 * Resolved against the working directory; tests overwrite this file and then call
	 * SecurityManager.reload so the new rules take effect.
	 */
	static final Path SECURITY = Paths.get(SecurityManager.PERMISSION_FILE_NAME);
	static final String SM = SecurityManager.class.getName();
	static final String PC = PermissionConfig.class.getName();
	static final String SELF = Target.class.getName();

	/** Methods the tests call through the server. */
	public static class Target implements Disposable {
		/**
		 * Static, so the test can read it after a remote call has disposed an instance the test
		 * never holds.
		 */
		public static boolean disposed;
		/**
		 * Counts constructor runs; the permission test resets it to check that a refused call
		 * builds no instance.
		 */
		public static int created;
		/**
		 * Per-instance running total, so repeated calls on one named object accumulate.
		 */
		public int count;

		public Target() {
			created++;
		}

		/**
		 * An empty permission list: callable before the file is rewritten, refused once strictness
		 * is 100.
		 */
		@RPC(permissions = {})
		public static String withoutPermissions() {
			return "called";
		}

		/**
		 * Callers send null for the request, yet a session id comes back, so the server supplies
		 * the current request in its place.
		 */
		public static String sessionId(HttpServletRequest request) {
			return request.getSession().getId();
		}

		/**
		 * Replaces the session's CSRF token, so the client's copy goes stale and its next call
		 * must recover.
		 */
		public static void changeToken(HttpServletRequest request) {
			request.getSession().setAttribute("OWASP_CSRFTOKEN", "changed by the server");
		}

		public static void fail(String why) {
			throw new IllegalArgumentException(why);
		}

		/**
		 * The compound assignment returns the new total: adding 2 twice yields 2, then 4.
		 */
		public int add(Integer n) {
			return count += n;
		}

		@Override
		public void dispose() {
			// Set when the naming service removes an object that was flagged for disposal.
			disposed = true;
		}
	}

	/**
	 * Leaves strictness 0 behind so the strict rules of one test do not leak into the next.
	 */
	@AfterEach
	void openSecurity() throws Exception {
		Files.writeString(SECURITY, "<x xclass=\"" + PC + "\" strictness=\"0\"/>");
		SecurityManager.reload();
	}

	@Test
	void clientCallsMethodsOverHttpWithTheSessionsCsrfToken() throws Exception {
		// The cast passes one null argument instead of a null varargs array.
		String session = (String) call(admin(), SELF, "sessionId", (Object) null);
		assertEquals(session, call(admin(), SELF, "sessionId", (Object) null), "the session cookie is kept");

		call(admin(), SELF, "changeToken", (Object) null);
		// The same session id after the token change shows the call succeeded within the existing
		// session.
		assertEquals(session, call(admin(), SELF, "sessionId", (Object) null), "a 403 fetches the token again");

		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call(admin(), SELF, "fail", "no data"));
		// The expected text is exactly what execThrow reports, with the class name appearing
		// twice.
		assertEquals("java.lang.IllegalArgumentException: java.lang.IllegalArgumentException: no data", e.getMessage());
		// exec returns the failure in the response instead of throwing; an unknown method is
		// reported as IllegalStateException.
		RPCResponse missing = new RPCRequest(SELF, "noSuchMethod", new Object[0]).exec(admin());
		assertEquals("java.lang.IllegalStateException", missing.errClass);
		assertNull(new RPCRequest(SELF, "sessionId", new Object[] { null }).exec(admin()).errClass);
	}

	@Test
	void serverDispatchesToObjectsOfTheNamingService() throws Exception {
		RPCNamingService names = RPCNamingService.getInstance();
		// Requests carrying this uuid reach this instance, so count persists between the two add
		// calls.
		String uuid = names.put(new Target());
		RPCRequest add = new RPCRequest(SELF, "add", uuid, new Object[] { 2 });
		assertEquals(2, add.execThrow(admin()));
		assertEquals(4, add.execThrow(admin()));

		Target.disposed = false;
		// The object is flagged before removal; the assertion below expects remove to have called
		// dispose.
		new RPCRequest(RPCNamingService.class.getName(), "setToDispose", RPCNamingService.OBJECT_MANAGER_UUID, new Object[] { uuid, true })
				.execThrow(admin());
		new RPCRequest(RPCNamingService.class.getName(), "remove", RPCNamingService.OBJECT_MANAGER_UUID, new Object[] { uuid })
				.execThrow(admin());
		assertTrue(Target.disposed);
		assertNull(names.get(uuid));
	}

	@Test
	void expiredObjectsAreRemoved() throws Exception {
		RPCNamingService names = RPCNamingService.getInstance();
		// The second argument limits the object's life; sleeping past one purge period lets a
		// purge run after it has expired.
		String uuid = names.put(new Target(), 1);
		Thread.sleep(61000); // the naming service purges once a minute
		assertNull(names.get(uuid));
	}

	static void secure() throws Exception {
		Files.writeString(SECURITY, "<x xclass=\"" + PC + "\" strictness=\"10\"><items>"
				+ "<x name=\"SecurityManagement\" mode=\"0\"><roles><x>admin</x></roles></x>"
				+ "<x name=\"SecurityConfigurationReport\" mode=\"0\"><users><x>observer</x></users></x>"
				+ "<x name=\"FromThisMachine\" mode=\"1\"><ips><x allow=\"true\"><ipRule rule=\"127.0.0.0/8\"/></x></ips></x>"
				+ "<x name=\"FromOtherNetwork\" mode=\"1\"><ips><x allow=\"true\"><ipRule rule=\"10.0.0.0/8\"/></x></ips></x>"
				+ "<x name=\"Granted\" mode=\"0\"/>"
				+ "</items></x>");
		SecurityManager.reload();
	}

	@Test
	void permissionsRefuseCallersWithoutRoleUserOrAddress() throws Exception {
		secure();
		// observer lacks the admin role, so reloading is refused.
		InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> call(observer(), SM, "reload"));
		assertTrue(refused.getMessage().startsWith("java.lang.SecurityException"), refused.getMessage());
		Target.created = 0;
		// add has no @RPC annotation, so strictness 10 refuses it even for admin.
		assertThrows(InvocationTargetException.class, () -> call(admin(), SELF, "add", 1), "an unannotated method");
		assertEquals(0, Target.created, "nothing is created for a refused call");
		// With no request in progress, the check answers false.
		assertFalse(HttpContextBridge.checkPermission("Granted", "default action"), "outside a request");
		call(admin(), SM, "reload");
		assertNotNull(call(observer(), "com.caltenia.i18n.I18n", "getLanguages"), "FreePermission");

		call(observer(), SM, "checkPermission", "FromThisMachine");
		assertThrows(InvocationTargetException.class, () -> call(observer(), SM, "checkPermission", "FromOtherNetwork"));
		assertThrows(InvocationTargetException.class, () -> call(observer(), SM, "checkPermission", "NotConfigured"));
		@SuppressWarnings("unchecked")
		Map<String, Boolean> permissions = (Map<String, Boolean>) call(admin(), SM, "getPermissions",
				(Object) new String[] { "SecurityManagement", "FromOtherNetwork" });
		assertEquals(Boolean.TRUE, permissions.get("SecurityManagement"));
		assertEquals(Boolean.FALSE, permissions.get("FromOtherNetwork"));

		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
				(proxy, method, args) -> null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? "192.0.2.1"
						: method.getName().equals("getSession") ? session : null);
		// Makes the fake request current for SecurityManager; the finally removes it so later code
		// on this thread does not see it.
		RPCServlet.context.set(new RPCServlet.RequestContext(request));
		try {
			assertThrows(SecurityException.class, () -> SecurityManager.checkPermission("Granted"));
			// The grant lasts until denyPermission; the finally restores the refusal even if the
			// check throws.
			SecurityManager.grantPermission("Granted");
			try {
				SecurityManager.checkPermission("Granted");
			} finally {
				SecurityManager.denyPermission("Granted");
			}
			assertThrows(SecurityException.class, () -> SecurityManager.checkPermission("Granted"));
		} finally {
			RPCServlet.context.remove();
		}
	}

	@Test
	void highStrictnessRefusesAnnotatedMethodsWithoutPermissions() throws Exception {
		assertEquals("called", call(admin(), SELF, "withoutPermissions"));
		// Strictness 100 refuses annotated methods that name no permissions.
		Files.writeString(SECURITY, "<x xclass=\"" + PC + "\" strictness=\"100\"/>");
		SecurityManager.reload();
		InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> call(admin(), SELF, "withoutPermissions"));
		assertTrue(refused.getMessage().startsWith("java.lang.SecurityException"), refused.getMessage());
	}

	@Test
	void httpsNodesMustShowATrustedCertificateForTheirHost(@TempDir Path dir) throws Exception {
		String keystore = dir.resolve("node.p12").toString();
		// Creates a self-signed RSA certificate for localhost that the client has no reason to
		// trust.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "node", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650",
				"-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(Paths.get(keystore)), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// The server only presents its key, so no trust managers are given.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer node = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		node.setHttpsConfigurator(new HttpsConfigurator(tls));
		node.createContext("/", exchange -> {
			// A length of -1 sends headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		node.start();
		try {
			// The handshake fails, and exec reports it in errClass rather than throwing.
			RPCResponse response = new RPCRequest(SELF, "sessionId", new Object[] { null })
					.exec("https://localhost:" + node.getAddress().getPort() + "/ims/");
			assertEquals("javax.net.ssl.SSLHandshakeException", response.errClass, "a self-signed certificate is not trusted");
		} finally {
			node.stop(0);
		}
		// A session offering no certificate data, so the verifier has nothing that names
		// 127.0.0.1.
		SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SSLSession.class },
				(proxy, method, args) -> null);
		assertFalse(RPCRemoteConnection.certificateHostnameVerifier.verify("127.0.0.1", session), "a host its certificate does not name");
	}

	@Test
	void securityIsAdministeredThroughTheServer() throws Exception {
		secure();
		// Fetches the CSV report with a plain GET on the rpc path, as observer.
		HttpURLConnection csv = (HttpURLConnection) new URL(observer() + "rpc/" + SM + "/toCSV").openConnection();
		assertEquals(200, csv.getResponseCode());
		assertEquals("attachment; filename=\"security.csv\"", csv.getHeaderField("Content-Disposition"));
		String report = new String(csv.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(report.contains("\"Caltenia\",\"Medium level of security (only annotated actions are allowed)\""), report);
		// The leading 2 is FromThisMachine's position among the five items written by secure().
		assertTrue(report.contains("2,FromThisMachine,\"IP addresses\",,,\"127.0.0.0/8\",???"), report);

		PermissionConfig.Item item = new PermissionConfig.Item();
		item.name = "StationData";
		item.users = new String[] { "observer" };
		// The first add succeeds; a second add with the same name returns false.
		assertEquals(true, call(admin(), PC, "addPermissions", new ArrayList<>(List.of(item))));
		assertEquals(false, call(admin(), PC, "addPermissions", new ArrayList<>(List.of(item))), "a name is added once");
		item.users = new String[] { "admin" };
		assertEquals(true, call(admin(), PC, "modifyPermissions", new ArrayList<>(List.of(item))));
		PermissionConfig saved = (PermissionConfig) X2O.mapFromXML(SECURITY.toFile());
		// Index 5 is the sixth item, StationData, appended after secure()'s five.
		assertEquals("admin", saved.items[5].users[0]);
		assertSame(LocalSpace.getInstance().read(PermissionConfig.BLOCK_NAME).getClass(), PermissionConfig.class);
		// Removing two of the six items leaves four.
		assertEquals(true, call(admin(), PC, "deletePermissions", new ArrayList<>(List.of("StationData", "Granted"))));
		assertEquals(4, ((PermissionConfig) X2O.mapFromXML(SECURITY.toFile())).items.length);
		assertThrows(InvocationTargetException.class, () -> call(observer(), PC, "deletePermissions", new ArrayList<>(List.of("FromThisMachine"))));

		call(admin(), SM, "reload");
		// Writing the saved six-item configuration restores it in the file.
		assertEquals(true, call(admin(), PC, "writeToBlock", saved));
		assertEquals(6, ((PermissionConfig) X2O.mapFromXML(SECURITY.toFile())).items.length);
		PermissionConfig open = new PermissionConfig();
		call(admin(), SM, "setConfig", open);
		// After the empty configuration is set, observer may reload, which secure()'s rules had
		// refused.
		call(observer(), SM, "reload");

		List<Conf.EnumItem> names = PermissionConfig.enumPermissions();
		assertEquals("SecurityManagement", names.get(0).key);
		assertTrue(new File(PermissionConfig.PERMISSION_LIST_FILE_NAME).exists());
	}

	@Test
	void translationsAndSchemaAreServed() throws Exception {
		String base = observer();
		Languages languages = (Languages) call(base, "com.caltenia.i18n.I18n", "getLanguages");
		// Index 0 is the starting language; choosing cs makes it 1, and tr then answers in Czech.
		assertEquals(Integer.valueOf(0), languages.chosenLanguage);
		call(base, "com.caltenia.i18n.I18n", "setLanguage", "cs");
		assertEquals(Integer.valueOf(1), ((Languages) call(base, "com.caltenia.i18n.I18n", "getLanguages")).chosenLanguage);
		assertEquals("Dohlednost", call(base, "com.caltenia.i18n.I18n", "tr", "Visibility"));
		// getFields describes PermissionConfig's form, including the nested IP rule type.
		Conf.ConfField[] fields = (Conf.ConfField[]) call(base, Conf.class.getName(), "getFields", PC);
		assertEquals("Security permissions", fields[0].label);
		assertTrue(Arrays.stream(fields).anyMatch(f -> "com.caltenia.util.TcpipRule$IpRule$Conf".equals(f.id)));
	}
}
