package com.pelbetor;

/**
 * Constants for the company domain.
 */
public class Pelbetor {
	/** The company domain. */
	public static final String DOMAIN = "company.example";
}
