package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;

/**
 * Logoff link object
 */
public class ServiceSiteMinderLogoffLink extends AbstractSiteMinderLogoffLink {
	
	private final static BioinfoService sService = BioinfoService.SITEMINDER_SERVICE_LOGOFF;

	// Looks up the link once when the class is loaded, ignoring any failure.
	static {
		try {
			ServiceSiteMinderLogoffLink link = new ServiceSiteMinderLogoffLink();
			link.useStrictErrorMode(false);
			link.getLink();
		} catch (Exception e) {
		}
	}

	/**
	 * Constructs the link for the service logoff service.
	 */
	public ServiceSiteMinderLogoffLink() {
		super(sService);
	}
}
