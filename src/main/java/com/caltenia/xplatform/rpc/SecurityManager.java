/*
 * Decides whether a caller may run an operation, using a PermissionConfig held by one instance
 * created when the class loads. The constructor maps the XML file at PERMISSION_FILE_NAME into
 * that configuration and falls back to PermissionConfig.DEFAULT_CONFIG when nothing is mapped.
 * reload and setConfig replace the configuration later, each first demanding the default
 * permission. The static checkPermission overloads pass names and actions to the current
 * configuration, while grantPermission and denyPermission hand them to HttpContextBridge. For RPC
 * methods, checkPermissionImpl combines the configured strictness with the annotation's permission
 * list and its OR or AND mode.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.i18n.I18n;
import com.caltenia.log.Log;
import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.util.HashMap;

/**
 * Менеджер привилегий.
 * 
 * Чтобы привилегия выполнялась, сделайте так:
 * 
 * grantPermission("PermissionName");
 * try {
 *     // - выполняйте операции, которые требуют такой проверки.
 * finally {
 *     denyPermission("PermissionName");
 * }
 */
public class SecurityManager {

	public static final String SECURITY_BLOCK = "c/security";
	
	protected final static Log log = new Log("security", I18n.tr("Security log"));
	/**
	 * Created during class initialization, so the file read and any error logging happen the first
	 * time the class is used. PERMISSION_FILE_NAME can be read here although it is declared later,
	 * because it is a compile-time constant.
	 */
	private static final SecurityManager singleton = new SecurityManager();

	// Конфигурация привилегии.
	private PermissionConfig config;
	
    // -----------------------
	
	protected SecurityManager() {
		/*
		 * Считываем конфигурация привилегий.
		 */
		log.note(null, "---------------------------------------------");
		
		config = null;
		try {
			config = (PermissionConfig) X2O.mapFromXML(
				new File(PERMISSION_FILE_NAME)
			);
			log.note(null, "Security settings loaded from file %s", PERMISSION_FILE_NAME);
		}
		catch (Exception e) {
			log.error(null, "Cannot load permission configuration, default values used.");
			log.exception(null, e);
		}

		// Covers both a failed read and a mapper that returns null, so config is never null once
		// construction ends.
		if (config == null) {
			config = PermissionConfig.DEFAULT_CONFIG;
		}
	}
	
	// ---------------------------------------
	// Reload
	// ---------------------------------------

	@RPC (permissions = @RPC.Permission (name = PermissionConfig.DEFAULT_PERMISSION_NAME))
	public static void reload () {
		checkPermission(PermissionConfig.DEFAULT_PERMISSION_NAME);
		singleton.reloadImpl();
	}
	
	// reloadImpl () - перезагружэ конфигурацию из файла.
	private synchronized void reloadImpl() {

		try {
			// On a failed read the assignment is skipped, so the configuration already in use
			// stays in force; the null check below only replaces a mapped null with the defaults.
			config = (PermissionConfig) X2O.mapFromXML(
				new File(PERMISSION_FILE_NAME)
			);
			log.note(null, "Security settings reloaded from file %s", PERMISSION_FILE_NAME);
		}
		catch (Exception e) {
			log.error(null, "Cannot load permission configuration, default values used.");
			log.exception(null, e);
		}

		if (config == null) {
			config = PermissionConfig.DEFAULT_CONFIG;
		}
	}

	// ----------------------------------
	// Настройка конфигурации.
	// ----------------------------------
	
	@RPC (permissions = @RPC.Permission (name = PermissionConfig.DEFAULT_PERMISSION_NAME))
	public static void setConfig (PermissionConfig config) {
		checkPermission(PermissionConfig.DEFAULT_PERMISSION_NAME);
		singleton.setConfigImpl(config);
	}
	
	private synchronized void setConfigImpl(PermissionConfig config) {
		// A null argument resets to the defaults instead of leaving no configuration.
		if (config != null) {
			this.config = config;
		}
		else {
			this.config = PermissionConfig.DEFAULT_CONFIG;
		}
		
		log.note(null, "Security settings changed, new settings:");
		log.note(null, "%s", new ToXMLStringDecorator(this.config));
		
	}
	
	// ---------------------------------------
	// Привилегии
	// ---------------------------------------
	
	/**
	 * Выдать привилегию.
	 * 
	 * @param permissionName имя привилегии.
	 */
	public static void grantPermission(String permissionName) {
		grantPermission(permissionName, PermissionConfig.DEFAULT_ACTION);
	}

	public static void grantPermission(String permissionName, String action) {
		HttpContextBridge.grantPermission(permissionName, action);
	}

	/**
	 * Отозвать привилегию.
	 * 
	 * @param permissionName имя привилегии для удаления.
	 */
	public static void denyPermission(String permissionName) {
		denyPermission(permissionName, PermissionConfig.DEFAULT_ACTION);
	}

	public static void denyPermission(String permissionName, String action) {
		HttpContextBridge.denyPermission(permissionName, action);
	}

	/**
	 * Проверка привилегии.
	 * 
	 * @param permissionName имя проверяемой привилегии.
	 * @throws SecurityException
	 */
	@RPC(permissions = @RPC.Permission(name = PermissionConfig.FREE_PERMISSION_NAME))
	public static void checkPermission(String permissionName)
			throws SecurityException {
		checkPermission(permissionName, PermissionConfig.DEFAULT_ACTION);
	}
	
    @RPC(permissions = @RPC.Permission(name = PermissionConfig.FREE_PERMISSION_NAME))
	public static void checkPermission(String permissionName, String action)
			throws SecurityException {
		// Denial is signalled only by the SecurityException from the configuration; a normal
		// return means the permission is held.
		singleton.config.checkPermission(permissionName, action);
	}

	public static void checkPermission(String permissionName, String action, HttpContextBridge.Context ctx)
			throws SecurityException {
		singleton.config.checkPermission(permissionName, action, ctx);
	}

	/**
	 * Узнать, разрешено ли пользователю производить вызов метода с данной 
	 * аннотацией (но только с учетом привилегий; остальные проверки могут
	 * всплыть позжее, когда конкретные методы запрашивают разрешение
	 * на проведение операций).
	 * 
	 * @param annotation аннотация вызываемого метода или null, если аннотации
	 * 		на методе нет.
	 * @throws SecurityException привилегии не соответствуют - вызов не следует
	 * 		допускать.
	 */
	public static void checkPermission(String className, String methodName, RPC annotation)
			throws SecurityException {
	    singleton.checkPermissionImpl(className, methodName, annotation);
	}
	
	private void checkPermissionEmpty(String className, String methodName) {
		// Reached for an annotated method with an empty permission list, which is allowed only at
		// low or medium strictness and denied at every other level.
		if (
			config.strictness != PermissionConfig.STRICTNESS_LOW && 
			config.strictness != PermissionConfig.STRICTNESS_MEDIUM
			) {
			log.note(null, "Call of annotated method %s.%s(...) without permissions not allowed.", className, methodName);
			throw new SecurityException("Access denied. Consider decreasing the security level.");
		}
		else {
			log.note(null, "Call of method %s.%s(...) without explicit permissions allowed.", className, methodName);
		}
	}
	
	private void checkPermissionOr (RPC.Permission[] permissions) {
		
		// Keeps the first denial, so when every entry fails, the reported reason is the one from
		// the earliest entry.
		SecurityException ex = null;
		
		for (RPC.Permission permission : permissions) {
			if (permission != null) {
				try {
					// The first permission that passes ends the check and later entries are not
					// evaluated. Example: with [A, B] where A is denied and B granted, the call is
					// allowed and A's exception is discarded.
					config.checkPermission(permission.name(), permission.action());
					// Разрешили.
					return;
				}
				catch (SecurityException e) {
					if (ex == null) {
						ex = e;
					}
				}
			}
		}

		// If every entry was null, ex stays null and the call is allowed without any check.
		if (ex != null) { // Отказали.
			throw ex;
		}
		else { // Пустой список, проверки нет.
		
		}
	}
	
	private void checkPermissionAnd (RPC.Permission[] permissions) {
		
		for (RPC.Permission permission : permissions) {
			// Null entries are skipped, and every non-null permission must pass; the first denial
			// propagates unchanged, so later entries are never checked.
			if (permission != null) {
				try {
					config.checkPermission(
							permission.name(), 
							permission.action()
							);
					// Разрешили.
				}
				catch (SecurityException e) {
					throw e;
				}
			}
		}
	}
	
    private void checkPermissionImpl(String className, String methodName, RPC annotation)
		throws SecurityException
	{
		// 0 - проверка отключена
		if (config.strictness == PermissionConfig.STRICTNESS_NONE) {
			return;
		}
		// Without an annotation only LOW strictness allows the call, and any other level denies
		// it. This is the only place in this class where LOW and MEDIUM behave differently.
		if (annotation == null) {
			// 1 - вызов методов без аннотации разрешен
			if (config.strictness == PermissionConfig.STRICTNESS_LOW) {
				log.note(null, 
						"Call of unannotated method %s.%s(...) allowed.", 
						className, methodName);
				return;
			}
			else {
				log.note(null, 
						"Call of unannotated method %s.%s(...) not allowed.", 
						className, methodName);
				throw new SecurityException("Access denied. Consider decreasing the security level.");

			}
		}
		
		RPC.Permission[] permissions = annotation.permissions();
		
		// Null and empty lists both go to checkPermissionEmpty, and any mode other than OR is
		// treated as AND.
		if (permissions == null || permissions.length == 0) {
			checkPermissionEmpty(className, methodName);
		}
		else if (annotation.permissionsMode() == RPC.PermissionsMode.OR) {
			checkPermissionOr(permissions);
		}
		else {
			checkPermissionAnd(permissions);
		}
		
	}
	
	@RPC(permissions = @RPC.Permission(name = PermissionConfig.FREE_PERMISSION_NAME))
	public static HashMap<String, Boolean> getPermissions(String[] permissionsArray){
		String[] permissions = permissionsArray;
		HashMap<String, Boolean> out = new HashMap<String, Boolean>();
		// A null array yields an empty map; a name given twice keeps one key, holding the result
		// of its last check.
		if (permissions == null) {
			permissions = new String[0];
		}
		for (String permission : permissions) {
			Boolean hasPermission = Boolean.TRUE;
			try {
				// Any exception, not only SecurityException, counts as a missing permission, so a
				// failure inside the check shows as FALSE rather than reaching the caller.
				SecurityManager.checkPermission(permission);
			}
			catch (Exception e) {
				hasPermission = Boolean.FALSE;
			}
			out.put(permission, hasPermission);
		}
		return out;
	}

	@RPC (
		permissions = @RPC.Permission (name = "SecurityConfigurationReport"),
		contentType = "text/csv;charset=utf-8",
		contentDisposition = "attachment; filename=\"security.csv\"",
		rawOutput = true
		)
	public static String toCSV() {
		// Any failure during export is logged and turned into an empty string, so the caller
		// receives an empty body rather than an exception.
		try {
			return singleton.config.toCSV();
		}
		catch (Exception e) {
			log.error(null, "Error exporting configuration to CSV!");
			log.note(null, e.toString());
			log.exception(null, e);
			return "";
		}
	}
	
    /**
     * A relative path, resolved by File against the working directory, so the file that is read
     * depends on where the process was started.
     */
    public static final String PERMISSION_FILE_NAME
        = "../cfg/station/security.xml";

}
