package com.pelbetor.seattle.servlet.security;

import com.pelbetor.seattle.service.link.ServiceAuthenticationLink;
import com.pelbetor.seattle.service.link.ServiceSiteMinderLogoffLink;
import com.pelbetor.seattle.service.link.ServiceSiteMinderUserDetectLink;

/**
 * A filter that intercepts all requests, extracts an encrypted cookie if it is
 * present and puts an <code>PelbetorUser</code> object into the session. If no
 * cookie was found, it attempts to authenticate using the SiteMinder
 * Single Sign On platform. It uses the service links for authentication,
 * user detection and logoff.
 */
public class ServiceUserCookieFilter extends AbstractUserCookieFilter {

	/**
	 * The links are set here, before init runs, so the test_mode and override URL parameters that
	 * init reads are applied to these links afterwards.
	 */
	public ServiceUserCookieFilter() {
		// By default, go against the real server - not the test server.
		setAuthenticationLink(new ServiceAuthenticationLink());
		setSiteMinderUserDetectLink(new ServiceSiteMinderUserDetectLink());
		setSiteMinderLogoffLink(new ServiceSiteMinderLogoffLink());
	}
}
