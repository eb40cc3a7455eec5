package com.pelbetor.seattle.annotation;

import com.pelbetor.PelbetorLDAP;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to bind a property bean value to an ldap field name.
 * 
 * Usage:
 * 
 * @LDAP( field = PelbetorLDAP.CN )
 * public String getName() { }
 *
 */
@Retention(value=RetentionPolicy.RUNTIME)
public @interface LDAP {
	/** ldap user field property to look up */
	PelbetorLDAP field();	
}
