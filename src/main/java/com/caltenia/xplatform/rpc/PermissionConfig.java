/*
 * Decides whether the current request may use a named permission and action, working from a
 * security configuration that X2O maps from XML. xInitialize compiles the IP rules and builds
 * permissionMap, keyed by permission name and then by action. checkPermission reads only that map,
 * so it must run after xInitialize. On an instance that was never initialized, every name except
 * FreePermission counts as unconfigured. Static helpers list the selectable permission names,
 * export a CSV report, and let RPC calls read security.xml, add, replace or delete items, and pass
 * the result to LoaderAgent.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.htmlgui.ProfileParser;
import com.caltenia.i18n.I18n;
import com.caltenia.ims.cfg.Station;
import com.caltenia.log.Log;
import com.caltenia.util.JTime;
import com.caltenia.util.TcpipRule;
import com.caltenia.xplatform.Conf;
import com.caltenia.xplatform.JS;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XCfg;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.XInitializable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class-level JS and XCfg annotations, like those on the fields below, supply labels,
 * ordering, enumerations and variant rules to the configuration form for this block.
 */
@JS(files = {
                @JS.File(
                                name = "../tomcat/webapps/ims/js/PermissionConfig.js")
} )
@XCfg(
		label = "Security permissions"
)
public class PermissionConfig implements XInitializable {
	

	//ENVIDB begin
	protected static final Log log = new Log( "security" );
	
	// Used as the action key when an item has no action and when a caller passes a null action, so
	// both end up on the same map entry.
	public static final String DEFAULT_ACTION = "default action";
	//ENVIDB end
	
	public static final String CONFIG_FILE_NAME = "../cfg/station/security.xml";
	
	// Like CONFIG_FILE_NAME, a relative path, so java.io.File resolves it against the process
	// working directory.
	public static final String PERMISSION_LIST_FILE_NAME = "../cfg/htmlgui/permissions.xml";
	
	// Levels are compared numerically, so their order matters. checkPermission treats NONE and LOW
	// specially, and every level above LOW follows the same full lookup.
	public static final int STRICTNESS_NONE = 0;
	public static final int STRICTNESS_LOW = 1;
	public static final int STRICTNESS_MEDIUM = 10;
	public static final int STRICTNESS_HIGH = 100;
	
	// Security level configuration
	@XCfg(
			order = 1,
			label = "Security level",
			restriction =
					@XCfg.Restriction(
							enumeration =
							{
									@XCfg.Enum(
											key = "" + STRICTNESS_NONE,
											value = "No special security (allowed is everything)"
									),
									@XCfg.Enum(
											key = "" + STRICTNESS_LOW,
											value = "Low level of security (allowed is what is not forbidden)"
									),
									@XCfg.Enum(
											key = "" + STRICTNESS_MEDIUM,
											value = "Medium level of security (only annotated actions are allowed)"
									),
									@XCfg.Enum(
											key = "" + STRICTNESS_HIGH,
											value = "High level of security (forbidden is what is not explicitly annotated as allowed)"
									),
							}
					),
			nullAllowed = true
	)
	public int strictness = STRICTNESS_NONE;
	
	// Configuration of IP addresses which is a part of permission item configuration
	@XCfg(
			labelFunc = "'IP rule ' + get('allow')"
	)
	public static class Ip {
		// Enumeration of IP address access
		@XCfg(
				order = 1,
				label = "Rule type",
				restriction =
						@XCfg.Restriction(
								enumeration =
								{
										@XCfg.Enum(
												key = "true",
												value = "allow/grant"
										),
										@XCfg.Enum(
												key = "false",
												value = "deny/drop"
										),
								}
						)
		)
		public Boolean allow = true;

		// IP address range or fixed address
		@XCfg(
				order = 2,
				label = "IP match",
				refId = "com.caltenia.util.TcpipRule$IpRule$Conf"
		)
		public TcpipRule.IpRule ipRule;
		
		/**
		 * Gives deny rules a leading "!", which is how pushArray renders the IP column of the CSV
		 * report.
		 */
		public String toString() {
			if ( !allow )
				return "!"+ipRule.toString();
			else
				return ipRule.toString();
		}
	}
	// end of Ip
	
	// Configuration of an individual permission item
	@XCfg(
			label = "Permission ",
			labelFunc = "'\"' + get('name') + '\" ' + get('free')",
			variants = 
			{
					@XCfg.Variant(
							id = "status"
					),
					@XCfg.Variant(
							id = "statusNonFree",
							parentId = "status",
							isActiveFunc = "selectContent('free')=='false'"
					),
					@XCfg.Variant(
							id = "IP",
							parentId = "statusNonFree",
							isActiveFunc = "selectContent('mode')!='0'"
					),
					@XCfg.Variant(
							id = "user",
							parentId = "statusNonFree",
							isActiveFunc = "selectContent('mode')=='0' || selectContent('mode')=='2' || selectContent('mode')=='3'"
					)
			}
	)
	public static class Item {
		// Permission name is selected from the enumeration
		@XCfg(
				order = 1,
				label = "Permission name",
				nullAllowed = false,
				restriction =
						@XCfg.Restriction(
								enumMethod = "enumPermissions",
								enumClassName = "com.caltenia.xplatform.rpc.PermissionConfig"
						)
		)
		public String name;
		
		// Permission label, hidden - ENVIDB
		@XCfg(
				order = 1.1,
				label = "Permission label",
				nullAllowed = true,
				hidden = true
		)
		public String label;

		// Permission action label
		@XCfg(
				order = 2,
				label = "Action",
				nullAllowed = true,
				hidden = true
		)
		public String action = DEFAULT_ACTION;

		// Granted or not for all users
		@XCfg(
				order = 3,
				label = "Status ",
				restriction =
						@XCfg.Restriction(
								enumeration =
								{
										@XCfg.Enum(
												key = "false",
												value = "granted only to user/roles/IP address"
										),
										@XCfg.Enum(
												key = "true",
												value = "granted to anybody"
										),
								}
						),
				nullAllowed = false,
				variantId = "status"
		)
		public boolean free = false;
		
		// The type of permission: allowed to user, to IP address or both
		public static final int USER_AUTHORIZED = 0;
		// checkPermission tests roles and users for every mode except IP_AUTHORIZED, and tests the
		// address for every mode except USER_AUTHORIZED. The Item variants match this: the IP
		// field shows when mode is not 0, and the role and user fields show when mode is 0, 2 or
		// 3.
		public static final int IP_AUTHORIZED = 1;
		public static final int IP_OR_USER_AUTHORIZED = 2;
		public static final int IP_AND_USER_AUTHORIZED = 3;
		@XCfg(
				order = 3.5,
				label = "Authorization",
				restriction =
						@XCfg.Restriction(
								enumeration =
								{
										@XCfg.Enum(
												key = "" + USER_AUTHORIZED,
												value = "granted only to user/roles"
										),
										@XCfg.Enum(
												key = "" + IP_AUTHORIZED,
												value = "only to IP address/hostname"
										),
										@XCfg.Enum(
												key = "" + IP_OR_USER_AUTHORIZED,
												value = "granted to user/roles or IP address/hostname"
										),
										@XCfg.Enum(
												key = "" + IP_AND_USER_AUTHORIZED,
												value = "granted only to user/roles and IP address/hostname"
										),
								}
						),
				nullAllowed = false,
				variantId = "statusNonFree"
		)
		public Integer mode = USER_AUTHORIZED;

		// Roles with this permission
		@XCfg(
				order = 4,
				variantId = "user",
				label = "Permitted roles"
		)
		@XCfg.Item(
				xcfg =
						@XCfg(
								label = "Role",
								nullAllowed = false
						)
		)
		public String[] roles;
		
		// Users with this permission
		@XCfg(
				order = 5,
				variantId = "user",
				label = "Permitted users"
		)
		@XCfg.Item(
				xcfg =
						@XCfg(
								label = "Users",
								nullAllowed = false
						)
		)
		public String[] users;
		
		// IP addresses with permission
		@XCfg(
				variantId = "IP",
				label = "IP addresses/hostnames"
		)
		public Ip[] ips;
	}
	// end of Item
	
	// Permission items array
	@XCfg(
			order = 10,
			label = "Security permissions"
	)
	public Item[] items;

	// Default configuration to be used when no configuration was given
	protected static final PermissionConfig DEFAULT_CONFIG;
	static {
		// The fallback has no items and strictness NONE, so its map stays empty and its checks
		// return at once. Exceptions from xInitialize are logged rather than thrown so that class
		// initialization still completes.
		DEFAULT_CONFIG = new PermissionConfig();
		DEFAULT_CONFIG.strictness = STRICTNESS_NONE;
		DEFAULT_CONFIG.items = new Item[0];
		try {
			DEFAULT_CONFIG.xInitialize();
		} catch ( Exception e ) {
			
			log.exception( null, e );
			
		}
	}
	// Permission map, created on xInitialize
	// Level 1: permission name, level 2: permission action
	// Contents: pointer to appropriate permission item
	private Map<String, HashMap<String, Item>>
			  permissionMap = new HashMap<String, HashMap<String, Item>>();
			  ////  permission name -->  [ action --> Item ] 

	//ENVIDB begin
	protected static final String DEFAULT_PERMISSION_NAME = "SecurityManagement";
	// checkPermission lets this name through once the context's own check has failed, before any
	// map lookup and at any strictness above NONE.
	protected static final String FREE_PERMISSION_NAME = "FreePermission";
	private static final String COMMA = ",";
	private static final String SPACE = " ";
	private static final String QUOT = "\"";
	// Set once at class load. It decides whether enumEnviDBStationPermsFromDB makes its reflective
	// call.
	private static boolean isDBConn = false;
	private static ArrayList<String> enviDBStationPermPrefixes = null;
	static {
		// Computed once per class load, so a change to the profile flag only takes effect after a
		// reload.
		isDBConn = ProfileParser.isEnabled("IMS_ENVIDB");
		// Runs after the DEFAULT_CONFIG block, since static initializers run in source order. If
		// the lookup fails the list may be empty, and then isEnviDBPermission always returns
		// false.
		enviDBStationPermPrefixes = getStationPermPrefixes();
	}
	//ENVIDB end
	
	public static final String BLOCK_NAME = "c/security";


	// Items with a null name are skipped entirely. Each other item's (name, action) pair must be
	// unique. For example, two items named "X" that both lack an action both get DEFAULT_ACTION,
	// and the second one throws. The map is never cleared, so a second call on the same instance
	// meets its own earlier entries and throws the duplicate error.
	@Override
	public void xInitialize() throws XException {
		if ( items != null ) {
			for ( Item i : items ) {
				if ( i.name != null ) {
					
					// The action is normalized before the map key is chosen, so a null action and
					// an explicit DEFAULT_ACTION count as duplicates of each other.
					if ( i.action == null )
						i.action = DEFAULT_ACTION;
					
					// Preparing IP address records 
					if ( i.ips != null ) {
						for ( int j = 0; j < i.ips.length; ++j  ) {
							// An empty row in the IP list becomes a new Ip, whose allow field
							// starts as true.
							if ( i.ips[ j ] == null ) {
								i.ips[ j ] = new Ip();
							};
							if ( i.ips[ j ].ipRule == null ) {
								// A rule with no address becomes TcpipRule.IpRuleAny, so compile()
								// and matches() always have a rule object to work on.
								i.ips[ j ].ipRule = new TcpipRule.IpRuleAny();
							};
							try {
								// compiling the IP records so they 
								// get ready for access check
								i.ips[ j ].ipRule.compile();
							} catch ( Exception e ) {
								// The reported position is 1-based: a failure at j = 0 reads
								// "faulty ip address 1". The original exception is kept as the
								// cause.
								throw new XException(
										String.format( I18n.tr(
												"Permission %s: faulty ip address %d."), i.name, j + 1), e );
							}
						}
					}
					
					// The inner map is created when the name is first seen. Putting it back on
					// every pass is harmless because it is the same object.
					HashMap<String, Item> actionMap = permissionMap.get( i.name );
					if ( actionMap == null )
						actionMap = new HashMap<String, PermissionConfig.Item>();
					// Only the same name together with the same action counts as a duplicate. The
					// same name with a different action becomes another entry in the inner map.
					if ( actionMap.get( i.action ) != null ) {
						throw new XException( String.format( I18n.tr(
	"Duplicit permission settings for permission \"%s\", action \"%s\"."), i.name, i.action ) );
					}
					actionMap.put( i.action, i);
					permissionMap.put( i.name, actionMap );
				} // if ( i.name != null )
				
			}
		}
	}
	
	// Checking the access to a particular permission for a particular user
	// or from a particular IP address
	protected void checkPermission( String name, String pAction)
			throws SecurityException {
		
		// This exits before the request context is fetched, so a configuration with strictness
		// NONE never touches the context.
		if ( strictness == STRICTNESS_NONE ) {
			return;
		}
		
		// Passes the current request context on. If it is null, the overload below returns without
		// denying.
		HttpContextBridge.Context ctx = HttpContextBridge.getContext();
		checkPermission( name, pAction, ctx );
	}

	// The order of checks is: strictness NONE, then null context or null name, then the context's
	// own grant, then FreePermission, then lowering to LOW for station permissions, then the name
	// lookup, the action lookup, the free flag, the mode evaluation, and finally the implicit
	// admin fallback. The first check that passes returns. Reaching the end throws
	// SecurityException.
	public void checkPermission( String name, String pAction, HttpContextBridge.Context ctx )
			throws SecurityException {

		//ENVIDB begin
		int currStrictness = strictness;
		// Works on a local copy so that lowering the level for station permissions never changes
		// the configured field.
		if ( currStrictness == STRICTNESS_NONE ) {
			return;
		}
		
		// A missing request context or a missing name ends the check without denying anything.
		if ( ctx == null ) {
			return;
		}
		if ( name == null ) {
			return;
		}
		
		String action = DEFAULT_ACTION; 
		if ( pAction != null )
			action = pAction;
		//ENVIDB end
		
		if ( ctx.checkPermission( name, action ) ) {
			// If the context grants the name and action itself, the configured items are never
			// consulted.
			return;
		}
		//ENVIDB begin
		if ( name.equals( FREE_PERMISSION_NAME ) ) {
			return;
		}
		
		// Station permissions are capped at LOW. For example, with strictness HIGH, a name that
		// starts with a station prefix and is missing from the map returns at the LOW check below
		// instead of being denied.
		if ( isEnviDBPermission( name ) 
				&& currStrictness > STRICTNESS_LOW ) {
			currStrictness = STRICTNESS_LOW;
		}
		//ENVIDB end
		
		String user = ctx.getRemoteUser();
		HashMap<String, Item> actionMap = permissionMap.get( name );
		// A name that is not configured is allowed only at LOW, or to role "admin" for
		// SecurityManagement. At any higher level it is denied.
		if ( actionMap == null ) {
			
			//ENVIDB begin
			if ( currStrictness == STRICTNESS_LOW ) {
				
				return;
				
			}
			if ( isImplicitAdminRole( name, ctx ) ) {
				
				return;
				
			}
			//ENVIDB end
			
	PermissionConfig.log.warning( null, "Access denied: unconfigured security permission %s.", name );

			throw new SecurityException( "Access denied: unconfigured security permission " + name + "." );
		}
		
		Item item = actionMap.get( action );
		// Once the name is configured, a missing action is denied even at LOW, because the LOW
		// leniency covers only names missing from the map.
		if ( item == null ) {

			PermissionConfig.log.warning( null, "Access denied: unconfigured action %s for security permission %s.", action, name );

			throw new SecurityException( "Access denied: unconfigured action " + action + " for security permission " + name + "." );
		}
		// Free access is granted to everybody
		if ( item.free ) {
			// A free item skips every user and IP test.
			return;
		}
		
		// Both flags stay false for the part the mode skips. The table below only reads the flags
		// that the mode needs.
		boolean isUser = false; // access for the user to a specific permission
		boolean isIP = false;   // access via IP address to a specific permission
		
		// User access to the permission - testing the roles
		if ( item.mode != Item.IP_AUTHORIZED ) {
			// Roles are checked through the context, and the first match is enough.
			if ( item.roles != null ) {
				for ( String role : item.roles ) {
					if ( ctx.isUserInRole( role ) ) {
						isUser = true;
						break;
					}
				}
			}
			// Usernames must match exactly. An anonymous request, where user is null, cannot match
			// the users list.
			if ( ( user != null ) && ( item.users != null ) ) {
				for ( String u : item.users ) {
					if ( user.equals( u ) ) {
						isUser = true;
						break;
					}
				}
			}
		}
		
		// The address stays null in USER_AUTHORIZED mode, and the denial message then leaves out
		// the address part.
		InetAddress address = null;
		// Access via IP address to the permission - testing the address
		if ( item.mode != Item.USER_AUTHORIZED ) {
			try {
				// If the remote address cannot be resolved, the address is null and isIP stays
				// false.
				address = InetAddress.getByName( ctx.getRemoteAddr() );
			} catch ( UnknownHostException e ) {
				address = null;
			}
			if ( ( item.ips != null ) && ( address != null ) ) { // enabled address
				// An allow match sets isIP but keeps scanning, while a deny match clears it and
				// stops. So the last rule does not simply win. With a broad allow rule followed by
				// a deny rule for one host, that host ends up false. With the deny rule placed
				// first, the host is also false and the scan stops at once.
				for ( Ip p : item.ips  ) {
					if ( ( p != null ) && ( p.ipRule != null ) && ( p.ipRule.matches( address )) ) {
						if ( !p.allow ) {       // access forbidden
							isIP = false;
							break;
						} else {                // access permitted
							isIP = true;
						}
					}
				}
			}
		}
		
		// Each mode needs its own combination of flags. For example, IP_AND_USER_AUTHORIZED with
		// isUser true and isIP false falls through to the admin fallback and then to denial.
		if ( ( item.mode == Item.USER_AUTHORIZED && isUser )
				|| ( item.mode == Item.IP_AUTHORIZED && isIP )
				|| ( item.mode == Item.IP_OR_USER_AUTHORIZED && ( isIP || isUser ) )
				|| ( item.mode == Item.IP_AND_USER_AUTHORIZED && isIP && isUser ) ) {
			return;
		}
		
		//ENVIDB begin
		if ( isImplicitAdminRole( name, ctx ) ) {
			// Even a configured SecurityManagement item that the current user fails is still
			// passed for role "admin".
			return;
		}
		//ENVIDB end
		
		PermissionConfig.log.note( null, 
				"User access is denied."
					+ " This operation requires%s%s%s to have permission '%s'.",
					( ( pAction == null ) 
							|| ( pAction.equals( DEFAULT_ACTION ) ) ) ? "" : " for action '" + pAction + "'",
					( user == null ) ? "" : " for user '" + user + "'",
					( address == null ) ? "" : " for address '" + address + "'",
					name);

		throw new SecurityException( String.format( I18n.tr(
		"User access is denied."
		+ " This operation requires%s%s%s to have permission '%s'."),
		( ( pAction == null ) 
				|| ( pAction.equals( DEFAULT_ACTION ) ) ) ? "" : " for action '" + pAction + "'",
		( user == null ) ? "" : " for user '" + user + "'",
		( address == null ) ? "" : " for address '" + address + "'",
		name ) );
	}
	
	//ENVIDB begin
	private boolean isImplicitAdminRole( String name, HttpContextBridge.Context ctx ) {
		// This applies only to DEFAULT_PERMISSION_NAME and only to role "admin". No other
		// permission has an implicit holder.
		return name.equals( DEFAULT_PERMISSION_NAME ) 
				&& ctx.isUserInRole( "admin" );
	}
	
	// A prefix match against the list loaded at class init. The name must not be null, because
	// startsWith is called on it directly.
	private static boolean isEnviDBPermission( String permissionName ) {
		
		log.note( "l(2)", "Testing if permission '%s' is envidb station permission"
				 , permissionName);
		
		for ( String prefix : enviDBStationPermPrefixes )  {
			if ( permissionName.startsWith( prefix ) ) {
				
				log.note( "l(3)", "Permission is envidb station permission");
				
				return true;
			}
		}
		
		log.note( "l(3)", "Permission is not envidb station permission");
		
		return false;
	}
	
	// Reads two static String fields by reflection from a class that may be absent. Fields are
	// added in order, so if the first read works and the second fails, the list holds one prefix.
	private static ArrayList<String> getStationPermPrefixes() {
		ArrayList<String> stationPermPrefixes = new ArrayList<String>();
		
		log.note( "l(3)", "Finding prefixes for envidb station permissions");
		
		try {
			Class cls = Class.forName( 
					"com.caltenia.envidb.util.DBData" );
			stationPermPrefixes.add( (String) cls.getField( 
					"STATION_PERMISSIN_PREFIX" ).get( null ) );
			stationPermPrefixes.add( (String) cls.getField( 
					"WRITE_PERMISSIN_PREFIX" ).get( null ) );
		} catch (Throwable e) {
			// OutOfMemoryError is rethrown. Every other Throwable, including a missing class or
			// field, is only logged.
			if (e instanceof OutOfMemoryError) {
				throw (OutOfMemoryError)e;
			}
			log.exception( "l(3)", e);
		}
		return stationPermPrefixes;
	}
	//ENVIDB end
	
	// Load the list of permissions from file, extended by envidb station permissions
	public static ArrayList<Conf.EnumItem> enumPermissions() {
		// Any load failure or null result becomes an empty list, so the two additions below always
		// have a list to work on.
		ArrayList<Conf.EnumItem> result = null;
		try {
			
			// The mapped object is cast unchecked. A file that maps to another type fails with
			// ClassCastException, which the catch below handles.
			result = (ArrayList<Conf.EnumItem>)X2O
					.mapFromXML(new File(PERMISSION_LIST_FILE_NAME));
			
			log.note( "l(2)", "enumerated permissions:\n%s\n", X2O.mapToXML( result ) );

			if (result == null) {
				result = new ArrayList<Conf.EnumItem>();
			}
		} catch (Exception e) {
			log.error(null, "Cannot load list of permissions: %s", e.getMessage());
			result = new ArrayList<Conf.EnumItem>();
		}

		//ENVIDB begin
		result.addAll( enumEnviDBStationPermsFromDB( result ) );
		result.addAll( enumEnviDBStationPerms( result ) );
		//ENVIDB end

		return result;
	}
	
	@Deprecated
	private static ArrayList<Conf.EnumItem> enumEnviDBStationPermsFromDB( 
						 ArrayList<Conf.EnumItem> configPermissions  ) {
		
		// Returns only new entries and never touches the list passed in.
		ArrayList<Conf.EnumItem> envidbResult = null;
		ArrayList<Conf.EnumItem> result = new ArrayList<Conf.EnumItem>();
		Set<String> permissionSet = new HashSet<String>();

		for ( Conf.EnumItem pItem : configPermissions ) {
			if ( pItem != null && pItem.key != null ) {
				permissionSet.add( pItem.key );
			}
		}

		try {
			// Get envidb station permissions
			if ( isDBConn ) {
				// The DB helper is loaded and its static method is called by reflection, so this
				// class builds and runs without it. Any failure leaves an empty list.
				Class cls = Class.forName( 
						"com.caltenia.envidb.util.DBDataRPC" );
				Method m = cls.getMethod( "getStationsPermissions" );
				envidbResult = (ArrayList<Conf.EnumItem>) m.invoke( null );
			} else {
				log.note( "l(2)", "Skipping permission retrieval from DB" );
			}

		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				throw (OutOfMemoryError)e;
			}
			
			envidbResult = new ArrayList<Conf.EnumItem>();
			log.exception( "l(1)", e);
		}	
		
		log.note( "l(1)"
				, "Envidb permissions: %d permissions"
				, envidbResult == null ? 0 : envidbResult.size() );
		
		if ( envidbResult != null ) {
			for ( Conf.EnumItem item : envidbResult ) {
				// Entries missing a key or a value are dropped silently. Keys already in the given
				// list are logged as duplicates and skipped.
				if ( item != null && item.key != null && item.value != null ) {
					if ( permissionSet.contains( item.key )) {
						
						log.warning( "l(1)"
								, "Duplicit permission '%s', ignored"
								, item.key );
						
					} else {
						
						// The returned item is changed in place. Key "S1" with value "A" becomes
						// "S1: " followed by the translation of the whole phrase that ends in "A".
						item.value = item.key + ": " + I18n.tr( 
								"permission to modify the data at station "
										+ item.value );
						result.add( item );
						
						log.note( "l(1)", "Adding permission '%s'", item.value );
						
					}
				}
			}
		}

		return result;
	}
	
	// Takes item names from security.xml itself that start with a station prefix and are not yet
	// listed, and adds each with the name as both key and label.
	private static ArrayList<Conf.EnumItem> enumEnviDBStationPerms( 
			 ArrayList<Conf.EnumItem> configPermissions  ) {
		
		ArrayList<Conf.EnumItem> result = new ArrayList<Conf.EnumItem>();
		Set<String> permissionSet = new HashSet<String>();

		for ( Conf.EnumItem pItem : configPermissions ) {
			if ( pItem != null && pItem.key != null ) {
				permissionSet.add( pItem.key );
			}
		}

		try {
			// Get envidb station permissions
			PermissionConfig securityCfg = (PermissionConfig)X2O.mapFromXML(
					new File( CONFIG_FILE_NAME ) );

			// A null items array or a file of another type throws here, and the catch turns that
			// into an empty result.
			for ( PermissionConfig.Item item : securityCfg.items ) {
				String newName = item.name;
				if ( newName != null && isEnviDBPermission( newName ) 
						&& !permissionSet.contains ( newName ) ) {
					result.add( new Conf.EnumItem( newName, newName ) );
				}
			}

		} catch ( Exception e ) {
			log.error( null, "Cannot load list of DB station permissions: %s"
					, e.getMessage() );
			result = new ArrayList<Conf.EnumItem>();
		}	
		
		log.note( "l(1)"
				, "Envidb station permissions: %d permissions"
				, result.size() );
		
		return result;
	}
	
	// Export of current configuration in the CSV format
	public String toCSV() {
		// Each call reruns enumPermissions, which reads the list file, may call into the database,
		// and reads security.xml. The names it returns supply the Comment column.
		StringBuilder result = new StringBuilder();
		// Nejdříve si uložíme uživatelsky čitelné názvy výčtů
		ArrayList<Conf.EnumItem> ep = enumPermissions();
		Map<String, String> nameMap = new HashMap<String, String>();
		for ( Conf.EnumItem ei : ep )
			nameMap.put( ei.key, ei.value );
		
		// CSV format header
		pushCSVHeader( result );
		
		// And finally the permissions table
		if ( items != null ) {
			for ( int i = 0; i < items.length; i++ ) {
				Item item = items[ i ];
				// Rows are numbered from 0 and the name is written unquoted. The columns follow
				// the header order: No., name, status, users, roles, IPs, comment.
				result.append( i ).append(COMMA);
				
				result.append( item.name ).append(COMMA);
				
				result.append( QUOT );
				if ( item.free )
					result.append( I18n.tr( "anybody" ) );
				else {
					// Unboxes mode. A value outside the four constants leaves the status cell as
					// an empty quoted string.
					switch( item.mode ) {
					case Item.USER_AUTHORIZED:
						result.append( I18n.tr( "usernames/roles" ) );
						break;
					case Item.IP_AUTHORIZED:
						result.append( I18n.tr( "IP addresses" ) );
						break;
					case Item.IP_OR_USER_AUTHORIZED:
						result.append( I18n.tr( "usernames/roles or IP" ) );
						break;
					case Item.IP_AND_USER_AUTHORIZED:
						result.append( I18n.tr( "usernames/roles and IP" ) );
						break;
					}
				}
				
				result.append( QUOT ).append(COMMA);
				// A null or empty array writes nothing, which leaves an empty cell between the
				// commas.
				pushArray( item.users, result );
				result.append(COMMA);
				pushArray( item.roles, result );
				result.append(COMMA);
				
				pushArray( item.ips, result );

				result.append(COMMA);
				String comment = nameMap.get( item.name );
				if ( comment != null ) {
					result.append( "\"" ).append( I18n.tr( comment ) ).append( "\"" );
				} else {
					// Marks a permission whose name is not in the enumerated list.
					result.append( "???" );
				}
				
				result.append( "\n" );
			}
		}
		
		return result.toString();
	}
	
	
	// Writes the UTF-8 byte order mark as text first, then a line with station name, security
	// level, timestamp and title, then the column header row.
	private void pushCSVHeader(StringBuilder result) {
		try {
			result.append(new String(X2O.BOM_UTF_8_BYTES, "UTF-8"));
			
		} catch (UnsupportedEncodingException e) {
			log.error(null, "Error printing BOM header, unsupported encoding UTF-8");
		}
		// Takes the first matching Station record, so at least one must exist. Otherwise the array
		// access fails.
		Station station = (Station)LocalSpace.readMatching("DATA", "c/Station")[0];
		String sname = station.stationName;
		
		JTime jtime = JTime.getDefault();
		
		result.append( QUOT ).append( I18n.tr( sname ) ).append( QUOT ).append(COMMA);
		result.append( QUOT );
		
		// The labels repeat the XCfg enumeration texts. A level outside the four constants leaves
		// the cell empty.
		switch ( strictness ) {
		case STRICTNESS_NONE:
			result.append( I18n.tr(
					"No special security (allowed is everything)" ) );
			break;
		case STRICTNESS_LOW:
			result.append( I18n.tr(
					"Low level of security (allowed is what is not forbidden)" ) );
			break;
		case STRICTNESS_MEDIUM:
			result.append( I18n.tr(
					"Medium level of security (only annotated actions are allowed)" ) );
			break;
		case STRICTNESS_HIGH:
			result.append( I18n.tr( 
					"High level of security (forbidden is what is not explicitly annotated as allowed)" ) );
			break;
		}
		result.append( QUOT ).append(COMMA);
		
		// The time comes from JTime's default formatter, followed by the translated word "UTC".
		result.append( QUOT ).append( jtime.format( System.currentTimeMillis() ) ).append(SPACE)
				.append( I18n.tr( "UTC" ) ).append( "\"" ).append(COMMA).append( "\"" ).append(
						I18n.tr( "Security Configuration Report" ) ).append( "\"" ).append("\n");

        result.append(QUOT).append( I18n.tr( "No." ) ).append(QUOT).append(COMMA)
				.append(QUOT).append( I18n.tr( "Permission name" ) ).append(":").append(QUOT).append(COMMA)
				.append(QUOT).append( I18n.tr( "Status" ) ).append(":").append(QUOT).append(COMMA)
				.append(QUOT).append( I18n.tr( "Users" ) ).append(":").append(QUOT).append(COMMA)
				.append(QUOT).append( I18n.tr( "Roles" ) ).append(":").append(QUOT).append(COMMA)
				.append(QUOT).append( I18n.tr( "IP addresses/hostnames" ) ).append(":").append(QUOT).append(COMMA)
                .append(QUOT).append( I18n.tr( "Comment" ) ).append(":").append(QUOT)
				.append("\n");


	}

	// Elements are joined by single spaces inside one pair of quotes through their toString, so Ip
	// entries show as rules with "!" in front of deny entries.
	private void pushArray( Object[] array, StringBuilder result ) {
		if ( array != null ) {
			if ( array.length > 0 ) {
				result.append( QUOT );
				result.append( array[ 0 ] );
				for ( int i = 1; i < array.length; i++ ) {
					result.append( SPACE ).append( array[ i ] );
				}
				result.append( QUOT );
			}
		}
	}
	
	@Override
	public String toString() {
		// Building the string runs the whole CSV export, including the file reads and the
		// LocalSpace lookup.
		return toCSV();
	}
	
	// Declares SecurityManagement as the permission for this RPC. The value is written as XML
	// straight to security.xml, without any type check and without LoaderAgent. An IOException or
	// XException gives false.
	@RPC( permissions = {
			@RPC.Permission( name=DEFAULT_PERMISSION_NAME)
	})
	
	//This method writes new 'security' config into the config file
	public static boolean writeToBlock(Object value) {
		//Uloz do cfg
        boolean res = true;
        File f = new File( CONFIG_FILE_NAME );
        try {
        	X2O.mapToXML( f, value );
        } catch ( IOException e ) {
            res = false;
            log.exception( null, e );
        } catch ( XException e ) {
            res = false;
            log.exception( null, e );
        }
        
        return res;
	}
	
	@RPC( permissions = { @RPC.Permission( name = DEFAULT_PERMISSION_NAME ) } )
	public static boolean addPermissions( List<Item> itemsToAdd ) {
		// The whole file is read first. Names that already exist are logged and skipped, which
		// makes the result false, but the other items are still added and the update is still
		// passed on.
		log.note( null, "addPermissions: number of items: '%s'", (itemsToAdd == null) ? "null" : itemsToAdd.size() );
		 
		try {
			// A null list, or an item with a null name (rejected by getItemPosition), ends up in
			// the catch, which returns false without passing anything on.
			if ( itemsToAdd == null ) {
				throw new IllegalArgumentException( "Argument itemsToAdd cannot be null" );
			}
			PermissionConfig permConfig = readConfigFromFile();
			
			List<Item> newItemsList = permConfig.items != null ? new ArrayList<>(Arrays.asList(permConfig.items))
					: new ArrayList<Item>();
	
			boolean result = true;
			for ( Item itemToAdd : itemsToAdd ) {
				if ( itemExist( itemToAdd, permConfig.items ) ) {
					log.error( null, "addPermissions: Item named '%s' already exists", itemToAdd.name );
					result = false;
					continue;
				} else {
					log.note( null, "addPermissions: Adding item '%s' to list", itemToAdd.name );
					newItemsList.add( itemToAdd );
				}
			}
			// The merged array goes to LoaderAgent through updateLoader and is not written to the
			// file here.
			permConfig.items = newItemsList.toArray( new Item[ newItemsList.size() ] );
			updateLoader( permConfig );
			return result;
		} catch ( Exception e ) {
			log.exception( null, e );
			return false;
		}
 	}
	
	@RPC( permissions = { @RPC.Permission( name=DEFAULT_PERMISSION_NAME) } )
	public static boolean modifyPermissions( List<Item> itemsToMod ) {
		log.note( null, "modifyPermissions: number of items: '%s'", ( itemsToMod == null ) ? "null" : itemsToMod.size() );
		
		try {
			if ( itemsToMod == null ) {
				throw new IllegalArgumentException( "Argument itemsToMod cannot be null" );
			}

			PermissionConfig permConfig = readConfigFromFile();
			boolean result = true;
			for ( Item itemToMod : itemsToMod ) {
				// The item is matched by name to the first item with that name, and the found item
				// is replaced whole in the array read from the file.
				Integer index = getItemPosition( itemToMod, permConfig.items );
				// A name that is not found makes the result false but does not stop the other
				// replacements, and updateLoader still runs with whatever changed.
				if ( index == null ) {
					log.error( null, "modifyPermissions: Item named '%s' was not found", itemToMod.name );
					result = false;
					continue;
				} else {
					log.note( null, "modifyPermissions: Replacing item '%s' with new item", itemToMod.name );
					permConfig.items[ index ] = itemToMod;
				}
			}
			updateLoader( permConfig );
			return result;
		} catch ( Exception e ) {
			log.exception( null, e );
			return false;
		}
	}
	
	@RPC( permissions = { @RPC.Permission( name = DEFAULT_PERMISSION_NAME ) } )
	public static boolean deletePermissions( List<String> itemNamesToDel ) {
		log.note( null, "deletePermissions: itemsToDel: '%s'", itemNamesToDel );
		
		try {
			PermissionConfig permConfig = readConfigFromFile();
			List<Item> newItemsList = permConfig.items != null ? new ArrayList<>(Arrays.asList(permConfig.items))
					: new ArrayList<Item>();
	
			boolean result = true;
			for ( String itemNameToDel : itemNamesToDel ) {
				// Each name is searched in the list as it shrinks, so positions stay correct.
				// Deleting [A, C] from [A, B, C] removes A at 0, and then finds C at 1 in [B, C].
				Integer index = getItemPosition( itemNameToDel, newItemsList );
				if ( index == null ) {
					log.error( null, "deletePermissions: Item named '%s' was not found", itemNameToDel );
					result = false;
					continue;
				} else {
					log.note( null, "deletePermissions: Deleting item '%s'", itemNameToDel );
					// The cast to int picks remove(int index) rather than remove(Object), which
					// would look for an Integer element.
					newItemsList.remove( ( int )index );
				}
			}
			permConfig.items = newItemsList.toArray( new Item[ newItemsList.size() ] );
			updateLoader( permConfig );
			return result;
		} catch ( Exception e ) {
			log.exception( null, e );
			return false;
		}
 	}
	// A null result also fails the instanceof test, so the caller always gets a PermissionConfig
	// or an exception.
	private static PermissionConfig readConfigFromFile() throws IOException, XException {
		File f = new File( CONFIG_FILE_NAME );
		Object o = X2O.mapFromXML( f );
		if ( !( o instanceof PermissionConfig ) ) {
			log.error( null, "Content of file '%s' is not instance of PermissionConfig", CONFIG_FILE_NAME );
			throw new IllegalStateException( "Content of file '" + CONFIG_FILE_NAME 
					+ "' is not instance of PermissionConfig");
		}
		return ( PermissionConfig )o;
	}
	
	private static boolean itemExist( Item item, PermissionConfig.Item[] items ) {
		return getItemPosition( item, items ) != null;
	}
	
	// Reduces an item to its name. A null item or a null name throws IllegalArgumentException,
	// which the RPC methods turn into false.
	private static Integer getItemPosition( Item item, Item[] items ) {
		if ( item != null && item.name != null ) {
			return getItemPosition( item.name, items );
		} else {
			throw new IllegalArgumentException( "Item and item.name cannot be null" );
		}
	}
	
	private static Integer getItemPosition( String itemName, List<PermissionConfig.Item> items ) {
		if ( itemName == null ) {
			throw new IllegalArgumentException( "ItemName cannot be null" );
		}
		if ( items == null ) {
			return null;
		}
		// Copies the list into an array so that one scan serves both the list and the array forms.
		return getItemPosition( itemName, items.toArray( new Item[ items.size() ] ) );
	}
	
	private static Integer getItemPosition( String itemName, PermissionConfig.Item[] items ) {
		if ( itemName == null ) {
			throw new IllegalArgumentException( "ItemName cannot be null" );
		}
		if ( items == null )
			return null;
		// A linear scan that returns the first index whose name is equal, or null when there is
		// none or the array is null.
		for ( int i = 0; i < items.length; i++ ) {
			if ( itemName.equals( items[i].name ) ) {
				return i;
			}
		}
		return null;
	}
	
	private static void updateLoader( PermissionConfig permConfig ) throws Exception {
		// Serializes the whole configuration to a DOM document and hands it to LoaderAgent under
		// BLOCK_NAME "c/security".
		LoaderAgent.Xml xml = new LoaderAgent.Xml( X2O.mapToDocument( permConfig ) );
		LoaderAgent.setXml( BLOCK_NAME, xml, "", false );
	}
	
}
