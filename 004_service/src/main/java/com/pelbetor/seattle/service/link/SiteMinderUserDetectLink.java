package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;

/**
 * User detection link object
 */
public class SiteMinderUserDetectLink extends AbstractSiteMinderUserDetectLink {

	private final static BioinfoService sService = BioinfoService.SITEMINDER_USER_DETECT;

	// Looks up the link once when the class is loaded, ignoring any failure.
	static {
		try {
			SiteMinderUserDetectLink link = new SiteMinderUserDetectLink();
			link.useStrictErrorMode(false);
			link.getLink();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Constructs the link for the user detection service.
	 */
	public SiteMinderUserDetectLink() {
		super(sService);
	}

}
