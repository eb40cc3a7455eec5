package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;

/**
 * Login/authentication link object
 */
public class ServiceAuthenticationLink extends AbstractAuthenticationLink {

	private final static BioinfoService sService = BioinfoService.SITEMINDER_SERVICE_AUTH_BOUNCE;

	// Looks up the link once when the class is loaded, ignoring any failure.
	static {
		try {
			ServiceAuthenticationLink link = new ServiceAuthenticationLink();
			link.useStrictErrorMode(false);
			link.getLink();
		} catch (Exception e) {
		}
	}

	/**
	 * Constructs the link for the service authentication bounce service.
	 */
	public ServiceAuthenticationLink() {
		super(sService);
	}
}
