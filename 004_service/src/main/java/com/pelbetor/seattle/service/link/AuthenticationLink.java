package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;

/**
 * Login/authentication link object
 */
public class AuthenticationLink extends AbstractAuthenticationLink {

	/**
	 * Constructs the link for the authentication bounce service.
	 */
	public AuthenticationLink() {
		super(BioinfoService.SITEMINDER_AUTH_BOUNCE);
	}
}
