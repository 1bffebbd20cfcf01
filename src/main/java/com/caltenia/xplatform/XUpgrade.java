package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jdom.Element;

/**
 * A legacy field of the XML format: never mapped; when present in loaded XML the class's
 * <code>public static void xUpgrade(XUpgrade.Xml)</code> is called with the normalized element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XUpgrade {

	/**
	 * The argument handed to xUpgrade. It carries the legacy field's element as loaded, after
	 * normalization.
	 */
	public static class Xml {
		public final Element element;

		public Xml(Element element) {
			this.element = element;
		}
	}
}
