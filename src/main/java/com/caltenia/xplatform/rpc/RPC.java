package com.caltenia.xplatform.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method that RPC requests may call, with the permissions a caller needs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RPC {
	/**
	 * Permissions a caller needs before the method is called; permissionsMode says how they are
	 * combined.
	 */
	Permission[] permissions();

	PermissionsMode permissionsMode() default PermissionsMode.AND;

	/**
	 * The result is answered as it is, with contentType and contentDisposition, not as an RPCResponse.
	 */
	boolean rawOutput() default false;

	String contentType() default "";

	String contentDisposition() default "";

	@Retention(RetentionPolicy.RUNTIME)
	@Target({})
	public @interface Permission {
		String name();

		// A permission that gives no action gets this fixed text as its action.
		String action() default "default action";
	}

	public enum PermissionsMode {
		AND, OR
	}
}
