package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class whose JavaScript class file (written by O2JS) is copied to the given files.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JS {
	/**
	 * Each File names one destination path; the generated .js is copied to every one of them in
	 * order.
	 */
	File[] files();

	/**
	 * The empty target means File can appear only as a value inside JS, never on a declaration.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({})
	public @interface File {
		String name();
	}
}
