package com.pelbetor.seattle.annotation;

import com.pelbetor.seattle.util.HorizontalAlign;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Metadata describing how a property is displayed and edited.
 * 
 */
@Retention(value=RetentionPolicy.RUNTIME)
public @interface FieldData {
	/**
	 * An enum nested in an annotation is implicitly public and static. It is referenced as
	 * FieldData.Type.
	 */
	static public enum Type { bool, string, number, date, datetime, list, 
		summary, map, object, password, array, htmltag, extra };
	
	/** display name used to show ui labels */
	String displayName();
	/** value type for this property */ 
	Type type();
	
	/** additional metadata about what ui so use to show this property */ 
	static public enum Editor { text, textarea, select };

	/** special display width to apply to this property  */
	int displayWidth() default 0;
	
	String title() default "";
	
	/** whether this property is a property that can be omitted in the display */ 
	boolean isOptional() default false;
	
	/** set of properties that should be grouped together */
	String fieldset() default "";
	
	/** group name for this property */
	String group() default "Properties";
	
	/** minor ordering for the property */
	public int orderMinor() default -1;
	
	/** major ordering for the property */
	public int orderMajor() default 999;
	
	/** how to format non-text values as strings */ 
	public String formatString() default "";
	
	/** preset style to apply to property */
	public String style() default "";
	
	/** horizontal alignment of the property */
	public HorizontalAlign alignment() default HorizontalAlign.NONE;

	/** width and height to apply to the field */
	public int width() default 25;
	/**
	 * Has the same default as width, so an unannotated field gets a 25 by 25 size.
	 */
	public int height() default 25;
	
	/** whether we should include a tool tip on the field name */ 
	public boolean tooltip() default false;	
	
	/** whether the this field should perform escaping or not **/
	public boolean isEscaped() default false;
	
	/** whether this property is inherited */
	public boolean inherit() default true;
	
	public boolean isDebug() default false;
	
	/**
	 * Defaults to a plain text editor when no editor is given.
	 */
	public Editor editor() default Editor.text;
	
	/**
	 * Annotation members cannot default to null, so Object.class is the value left in place when
	 * no enum is given.
	 */
	public Class selectEnum() default Object.class;

	/**
	 * Annotation members cannot default to null, so the empty string is the value for "not given".
	 */
	public String setterMethod() default "";
	
	/**
	 * Object.class is the value left in place when no interface is given, for the same reason as
	 * selectEnum.
	 */
	public Class interfaceClass() default Object.class;
	
	/** sort method override */
	public String sortMethod() default "";
}
