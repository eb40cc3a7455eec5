package com.pelbetor.seattle.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates whether a method should use a property stereotype when regenerating 
 * a getter/setter in a bean.  Example usage:
 * <code>
 * @JavaMethodType( getter = true )
 * public String getId() {
 * </code>
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JavaMethodType {
	/** the method is a getter */
	boolean getter() default false;
	/**
	 * Both flags default to false, so a bare annotation marks the method as neither a getter nor a
	 * setter.
	 */
	boolean setter() default false;
}
