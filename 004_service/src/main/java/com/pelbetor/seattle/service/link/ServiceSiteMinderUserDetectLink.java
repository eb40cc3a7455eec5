package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;

/**
 * User detection link object
 */
public class ServiceSiteMinderUserDetectLink extends AbstractSiteMinderUserDetectLink {

	private final static BioinfoService sService = BioinfoService.SITEMINDER_SERVICE_USER_DETECT;

	// Looks up the link once when the class is loaded, ignoring any failure.
	static {
		try {
			ServiceSiteMinderUserDetectLink link = new ServiceSiteMinderUserDetectLink();
			link.useStrictErrorMode(false);
			link.getLink();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Constructs the link for the service user detection service.
	 */
	public ServiceSiteMinderUserDetectLink() {
		super(sService);
	}

}
