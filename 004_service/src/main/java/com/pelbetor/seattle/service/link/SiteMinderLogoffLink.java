package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;

/**
 * Logoff link object
 */
public class SiteMinderLogoffLink extends AbstractSiteMinderLogoffLink {
	
	
	private final static BioinfoService sService = BioinfoService.SITEMINDER_LOGOFF;
	
	// Looks up the link once when the class is loaded, ignoring any failure.
	static {
		try {
			SiteMinderLogoffLink link = new SiteMinderLogoffLink();
			link.useStrictErrorMode(false);
			link.getLink();
		} catch (Exception e) {
		}
	}

	/**
	 * Constructs the link for the logoff service.
	 */
	public SiteMinderLogoffLink() {
		super(sService);
	}
}
