package com.caltenia.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies to fields for direct values and to classes for their instances inside collections and
 * maps.
 */
@Target({ElementType.FIELD , ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
/** This annotations describes how is object displayed in user interface.<br/>
 * Note, that annotations on fields make sense only for direct initialization, annoations on classes make sense only
 * for instances of this class in collections and maps.
 */
public @interface XCfg{
	// Marker meaning "not set" for defaultValue and forcedValue, since annotation members cannot
	// default to null.
	public static final String NULL_STRING = "XCFG_NULL_IDENTIFIER$$!!";

	double order() default 0;

	String label() default "";
	String labelHint() default "";

	boolean hidden() default false;

	String hiddenClassName() default "";
	String hiddenMethod() default "";


	/** Name of field, which is able to save object */
	String saveFunction() default "";



	boolean readOnly() default false;

	boolean nullAllowed() default true;

	/** Default value of field could be everything from string, how could be converted to type of field. (note, that it should be initialized by NULL_STRING directly) */
	String defaultValue() default NULL_STRING;
	/** Forcing value of field could be everything from string, how could be converted to type of field. (note, that it should be initialized by NULL_STRING directly) */
	String forcedValue() default NULL_STRING;

	/** For string editor */
	boolean multiLine() default false;


	/** Defines how to display variant field (combobox,radios, maybe other types later */
	String display() default "";



	@Retention(RetentionPolicy.RUNTIME)
	public @interface Variant {
		/** Id of variat, which links fields from group together */
		String id() default "";

		/** Name of function, which decides whether is this field actually in use */
		String isActiveFunc() default "";

		/** Name of function, which returns label for specific value */
		String labelFunc() default "";

		String parentId() default "";

		String dynamicVariants() default "";
	}
	/** Variants */
	Variant[] variants() default {};
	/** Defines the variant with field belong to.*/
	String variantId() default "";




	@Retention(RetentionPolicy.RUNTIME)
	public @interface Enum{
		/** Id is name of enumeration */
		String group() default "";
		String key();
		String value() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Restriction{
		boolean enabled() default true;
		/** Regular expression */
		String pattern() default "";
		String patternHelp() default "";

		/** Enumeration */
		Enum[] enumeration() default {};

		/** Enum method (as alternate for enumeration) */
		String enumMethod() default "";
		String enumClassName() default "";

		/**
		 * -1 and NaN mean the bound is unset; a range check must treat NaN as absent rather than
		 * compare with it.
		 */
		int length() default -1;
		int minLength() default -1;
		int maxLength() default -1;
		double maxInclusive() default Double.NaN;
		double maxExclusive() default Double.NaN;
		double minInclusive() default Double.NaN;
		double minExclusive() default Double.NaN;

		/** Type of restriction - identifies primitive type supported by GUI */
		String typeXclass() default "";
	}


	// Default restriction is disabled, so an annotation that sets none imposes no checks.
	Restriction restriction() default @Restriction( enabled=false );
	/** Union of restrictions */
	Restriction[] restrictionsUnion() default {};



	/** Size of array - suggests number of initial fields in group of the same fields
	 * (for example when there is a collection of primitive types)*/
	int arraySize() default -1;


 	@Retention(RetentionPolicy.RUNTIME)
 	@Target(ElementType.FIELD)
 	public @interface Multi{
 		XCfg[] xcfgs();
 	}

 	@Retention(RetentionPolicy.RUNTIME)
 	@Target(ElementType.FIELD)
 	public @interface Item{
 		XCfg xcfg();
 	}

 	/** Reference id */
 	String refId() default "";

	/** Possible class list for field. */
	Enum[] xclasses() default {};

	/** Name of method which must create object label */
	String labelFunc() default "";

	/** TypeXclass refers on xclass. It defines item type for collections/arrays
     * (List[][] item type is List[], List item type is null and so on...). */
	String typeXclass() default "";
}
