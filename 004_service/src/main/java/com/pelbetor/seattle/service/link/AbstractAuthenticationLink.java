package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Link to a SiteMinder authentication bounce page, looked up through the ServiceStation unless a
 * local override URL is set. getLink(target) adds the page to return to as the TARGET parameter.
 */
public abstract class AbstractAuthenticationLink extends ServiceRequestor {

	private URL mLocalOverrideURL;

	protected AbstractAuthenticationLink(BioinfoService service) {
		super(service);
	}

	public void setLocalOverrideURL(URL url) {
		mLocalOverrideURL = url;
	}

	public URL getLink() {
		return getLink(null);
	}

	public URL getLink(String target) {
		String base = (mLocalOverrideURL != null ? mLocalOverrideURL.toString() : getBaseURL());
		try {
			return new URL(addTarget(base, target));
		} catch (MalformedURLException e) {
			throw new ProgrammingException(e);
		}
	}

	/** Adds target, URL-encoded, as the TARGET parameter of url; a null target adds nothing. */
	static String addTarget(String url, String target) {
		if (null == target) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "TARGET="
			+ URLEncoder.encode(target, StandardCharsets.UTF_8);
	}
}
