package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Link to a SiteMinder logoff page, looked up through the ServiceStation. getLink(target) adds the
 * page to go to after the logoff as the TARGET parameter.
 */
public abstract class AbstractSiteMinderLogoffLink extends ServiceRequestor {

	protected AbstractSiteMinderLogoffLink(BioinfoService service) {
		super(service);
	}

	public URL getLink() {
		return getLink(null);
	}

	public URL getLink(String target) {
		try {
			return new URL(AbstractAuthenticationLink.addTarget(getBaseURL(), target));
		} catch (MalformedURLException e) {
			throw new ProgrammingException(e);
		}
	}
}
