package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * String fields holding user interface text, translated when cloned for a language or mapped to JavaScript.
 * On a class it gives the translation context of its fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface XI18n {
	// The default empty context translates the text without a context.
	String context() default "";
}
