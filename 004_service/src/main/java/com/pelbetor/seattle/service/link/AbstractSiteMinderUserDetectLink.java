package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Link to a SiteMinder user detection page, looked up through the ServiceStation unless a local
 * override URL is set.
 */
public abstract class AbstractSiteMinderUserDetectLink extends ServiceRequestor {

	private URL mLocalOverrideURL;

	protected AbstractSiteMinderUserDetectLink(BioinfoService service) {
		super(service);
	}

	public void setLocalOverrideURL(URL url) {
		mLocalOverrideURL = url;
	}

	public URL getLink() {
		if (mLocalOverrideURL != null) {
			return mLocalOverrideURL;
		}
		try {
			return new URL(getBaseURL());
		} catch (MalformedURLException e) {
			throw new ProgrammingException(e);
		}
	}
}
