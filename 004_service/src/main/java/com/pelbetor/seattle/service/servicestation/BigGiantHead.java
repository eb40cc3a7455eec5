package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.service.ServiceLocation;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.EmailCentral;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <P>Holds the registration data for all services. Allows any operations on it that would be requested
 * by users of ServiceStation.</P>
 */
class BigGiantHead {

	private static Map<String, List<ServiceLocation>> sMap = new HashMap<String, List<ServiceLocation>>();
	
	// A location is delisted after 200 default registration periods without a check-in.
	private static long sDelistingTimeMillis =
		ServiceStation.getInstance().getDefaultRegistrationFrequency() * 200L;
	
	private static Debug debug = Debug.getInstance();

	/**
	 * Registers a given ServiceLocation if it is not already registered.
	 *
	 * @param aServiceLocation the ServiceLocation to compare calls to.
	 */
	public static synchronized void registerServiceLocation(ServiceLocation aServiceLocation) {
		List<ServiceLocation> locationList = sMap.get(aServiceLocation.getServiceString());
		if (null == locationList) {
			locationList = new ArrayList<ServiceLocation>(5);

			sMap.put(aServiceLocation.getServiceString(), locationList);
		}

		boolean found = false;
		for (ServiceLocation current : locationList) {
			if (current.getURL().equals(aServiceLocation.getURL())) {
				current.touch();
				found = true;
				break;
			}
		}

		if (!found) {
			aServiceLocation.touch();
			locationList.add(aServiceLocation);
			debug.msg("Added " +
					  (aServiceLocation.getIsStatic() ? "static " : "") + aServiceLocation.getServiceMode() +
					  " URL " + StringUtil.singleQuote(aServiceLocation.getURL()) +
					  " for service " + StringUtil.singleQuote(aServiceLocation.getServiceString()) + ".");
		}
	}

	/**
	 * Unregisters a given ServiceLocation.
	 *
	 * @param aServiceLocation the ServiceLocation to unregister.
	 */
	public static synchronized void unregisterServiceLocation(ServiceLocation aServiceLocation) {
		List<ServiceLocation> locationList = sMap.get(aServiceLocation.getServiceString());

		if (locationList != null) {
			ServiceLocation deleted = null;
			for (int i = 0; i < locationList.size(); i++) {
				if (locationList.get(i).getURL().equals(aServiceLocation.getURL())) {
					deleted = locationList.remove(i);
					break;
				}
			}

			if (deleted != null) {
				debug.msg("Removed " +
						  (aServiceLocation.getIsStatic() ? "static " : "") + aServiceLocation.getServiceMode() +
						  " URL " + StringUtil.singleQuote(aServiceLocation.getURL()) +
						  " for service " + StringUtil.singleQuote(aServiceLocation.getServiceString()) + ".");
			}
		}
	}

	/**
	 * Returns the first registered URL for a given service after shuffling and sorting the locations.
	 *
	 * @param aServiceName   the service for which URLs are being requested
	 * @param aServiceMode   the mode for which a URL is requested.  This is not the mode of the registered service, but a filter value
	 * 						 to only return the type requested
	 * @return the requested URL, or null if none registered
	 */
	public static synchronized String getURLForService(String aServiceName, ServiceMode aServiceMode) {
		String url = null;

		removeExpiredLocations();

		List<ServiceLocation> locationList = sMap.get(aServiceName);
		if (CollectionUtil.isSet(locationList)) {
			if (locationList.size() > 1) {
				Collections.shuffle(locationList);
				Collections.sort(locationList);
			}
			for (ServiceLocation location : locationList) {
				if (null == aServiceMode || location.getServiceMode().equals(aServiceMode)) {
					url = location.getURL();
					break;
				}
			}
		}

		return url;
	}

	/**
	 * Returns an ordered collection of the registered URLs for a given service.
	 *
	 * @param aServiceName   the service for which URLs are being requested.
	 * @param aServiceMode   the mode for which URLs are requested.  This is not the mode of the found service, but only a filter value
	 * 						 to return just a certain type.
	 * @return the requested URLs, in the sorted order of their locations
	 */
	public static synchronized Collection<String> getURLsForService(String aServiceName, ServiceMode aServiceMode) {
		Collection<String> urls = new ArrayList<String>();

		removeExpiredLocations();

		List<ServiceLocation> locationList = sMap.get(aServiceName);
		if (CollectionUtil.isSet(locationList)) {
			Collections.sort(locationList);
			for (ServiceLocation location : locationList) {
				if (null == aServiceMode || location.getServiceMode().equals(aServiceMode)) {					
					urls.add(location.getURL());
				}
			}
		}

		return urls;
	}

	/**
	 * Returns a snapshot of the entire Map maintained by the ServiceStation.
	 *
	 * @return the full contents of the ServiceStation registry.
	 */
	public static synchronized Map<String, List<ServiceLocation>> getServiceMap() {
		removeExpiredLocations();

		Map<String, List<ServiceLocation>> copy = new HashMap<String, List<ServiceLocation>>();
		for (Map.Entry<String, List<ServiceLocation>> entry : sMap.entrySet()) {
			copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<ServiceLocation>(entry.getValue())));
		}
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Returns the status of an HTTP URL request.
	 *
	 * @param anURL the URL to validate
	 * @return true if URL reported a valid HTTP status (200); false otherwise.
	 */
	private static boolean validateURL(URL anURL) {
		boolean valid = false;
		try {
			HttpURLConnection con = (HttpURLConnection)anURL.openConnection();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				valid = true;
			} else {
				debug.msg("HTTP RESPONSE CODE: " + con.getResponseCode() + " FOR URL '" + anURL + "'.");
			}
		} catch (IOException e) {
			// Do nothing, just return false
		}

		return valid;
	}

	/**
	 * Removes instances of ServiceLocations from the sMap that are not static and have not refreshed
	 * their registration for more than sDelistingTimeMillis.
	 */
	private static synchronized void removeExpiredLocations() {
		for (String serviceName : sMap.keySet()) {
			List<ServiceLocation> locationList = sMap.get(serviceName);
			for (int i = 0; i < locationList.size(); i++) {
				ServiceLocation location = locationList.get(i);
				
				// Expire paths that are not static and haven't refreshed in a while
				if (!location.getIsStatic() &&
					System.currentTimeMillis() - location.getLastRefreshTime() > sDelistingTimeMillis) {
					
					// Only send this notification for production URLs
					if (location.getServiceMode() == ServiceMode.PRODUCTION) {
						sendDelistingEmail(location);
					}

					locationList.remove(i--);
				}
			}
		}
	}

	/**
	 * Emails the ServiceStation email list that the given location has been delisted.
	 *
	 * @param aLocation the delisted location
	 */
	private static void sendDelistingEmail(ServiceLocation aLocation) {
		if (ServiceStation.getInstance().getEmailList() != null) {
			Email email = EmailCentral.createEmail();
			email.addRecipients(ServiceStation.getInstance().getEmailList());
			email.setSubject("ServiceStation has delisted a URL for " + aLocation.getServiceString());
			email.setBody("The URL '" + aLocation.getURL() + "' has been " +
	                      "delisted by ServiceStation because it has not checked in in more than " +
	                      sDelistingTimeMillis/TimeSpan.MINUTE.getMilliseconds() + " min.");
	        try {
	        	email.send();
	        } catch (Exception e) {
	        	// Just posting to stderr. We can't have anything mucking up our program if this doesn't get sent here.
	        	e.printStackTrace();
	        }
		}
	}
}
