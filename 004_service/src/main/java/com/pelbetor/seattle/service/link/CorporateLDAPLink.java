package com.pelbetor.seattle.service.link;

import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;

import java.util.Collection;

/**
 * The corporate LDAP servers registered with the ServiceStation: the ldap:// URLs and the
 * ldaps:// URLs, in the order they are to be tried.
 */
public class CorporateLDAPLink extends ServiceRequestor {

	public CorporateLDAPLink() {
		super(BioinfoService.CORPORATE_LDAP);
	}

	public Collection<String> getLinks() {
		return setService(BioinfoService.CORPORATE_LDAP).getBaseURLs();
	}

	public Collection<String> getLDAPSLinks() {
		return setService(BioinfoService.CORPORATE_LDAPS).getBaseURLs();
	}
}
