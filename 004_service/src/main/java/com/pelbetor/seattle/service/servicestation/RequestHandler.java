/*
 * Reads an XML request from a socket stream, sends it by its type attribute to the registry in
 * BigGiantHead, and returns an XML response tag. Control runs processRequest, then
 * composeResponse, then dispatchServiceStationRequest, which picks the mode and then does one of
 * five things: look up one URL, look up all URLs, register, unregister, or dump the registry. Any
 * Exception raised on that path, including NoRegisteredURLsException, becomes an error tag in
 * processRequest, so the socket layer receives a response tag instead. The handler keeps no state
 * of its own; the registry lives in BigGiantHead's static synchronized methods.
 */
package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.service.ServiceLocation;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.util.io.TextInputProducer;
import com.pelbetor.seattle.util.io.ZeroTerminatedInputStream;
import com.pelbetor.seattle.util.net.AmgnSocketHandler;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Handles input from any socket based connection.
 */
class RequestHandler implements AmgnSocketHandler {

	/** Static values for indicating "actions" desired to be handled by the registration method. */
	protected static final int REGISTER = 1;
	/**
	 * registration accepts only these two action values; any other int makes it throw.
	 */
	protected static final int UNREGISTER = 2;

	/**
	 * Any Exception from parsing or dispatch is caught here, so this method returns a response tag
	 * rather than throwing.
	 */
	public TextInputProducer processRequest(InputStream anInputStream) {
		XMLTag outputXML = null;

		try {
			XMLTag inputXML = new XMLTag(new ZeroTerminatedInputStream(anInputStream));

			outputXML = composeResponse(inputXML);
		} catch (Exception ex) {
			// The error tag holds the whole stack trace. A service with no URLs therefore reaches
			// the client as an error tag, not as an empty service tag.
			outputXML = composeErrorResponse(ExceptionUtil.getStackTrace(ex));
		}

		return outputXML;
	}

	/**
	 * Given an input tag, this method registers or unregisters a ServiceLocation for every URL tag
	 * of every service tag.
	 *
	 * @param anInputXML the tag to act upon.
	 * @param anAction   the action to perform (REGISTER or UNREGISTER).
	 */
	protected static void registration(XMLTag anInputXML, int anAction) {
		// Every direct child must be a service tag. A wrong tag throws in the middle of the loop,
		// and the locations already handled for earlier tags stay changed.
		for (XMLTag serviceTag : anInputXML.getSubTags()) {
			if (serviceTag.getTagName().equalsIgnoreCase(ServiceStationXML.SERVICE_TAG.name()) == false) {
				throw new ServiceStationException("Found a '" + serviceTag.getTagName() + "' tag where a '" +
												  ServiceStationXML.SERVICE_TAG + "' tag should have been!");
			}

			String serviceName = serviceTag.getAttribute(ServiceStationXML.NAME_ATT);

			for (XMLTag urlTag : serviceTag.getSubTags()) {
				if (urlTag.getTagName().equalsIgnoreCase(ServiceStationXML.URL_TAG.name()) == false) {
					throw new ServiceStationException("Found a '" + urlTag.getTagName() + "' tag where a '" +
													  ServiceStationXML.URL_TAG + "' tag should have been!");
				}
				String url = urlTag.getUnescapedContent();
				// Mode precedence is: an explicit mode attribute wins, then the mere presence of
				// the test attribute gives TEST, otherwise PRODUCTION. An unknown mode name makes
				// valueOf throw IllegalArgumentException, which processRequest turns into an error
				// tag.
				ServiceMode serviceMode = ServiceMode.PRODUCTION;
				if (urlTag.getAttribute(ServiceStationXML.MODE_ATT) != null) {
					serviceMode = ServiceMode.valueOf(urlTag.getAttribute(ServiceStationXML.MODE_ATT));
				} else if (urlTag.getAttribute(ServiceStationXML.TEST_ATT) != null) {
					serviceMode = ServiceMode.TEST;
				}

				ServiceLocation serviceLocation = new ServiceLocation(serviceName, url, serviceMode);

				// Only the attribute's presence is checked, so any value, even "0", marks the
				// location static.
				if (urlTag.getAttribute(ServiceStationXML.STATIC_ATT) != null) {
					serviceLocation.setIsStatic(true);
				}

				// Registering a URL already listed for this service only refreshes its timestamp.
				// Unregistering matches by URL within the service, whatever the mode.
				if (anAction == REGISTER) {
					BigGiantHead.registerServiceLocation(serviceLocation);
				} else if (anAction == UNREGISTER) {
					BigGiantHead.unregisterServiceLocation(serviceLocation);
				} else {
					throw new ServiceStationException("Unknown action!");
				}
			}
		}
	}

	/**
	 * Composes the output XML tag based on the passed in input XML tag.  Throws a ServiceStationException
	 * if a problem occurs.
	 *
	 * @param anInputXML  the request tag.
	 * @return the XMLTag containing the output response.
	 */
	private XMLTag composeResponse(XMLTag anInputXML) {
		XMLTag responseTag = null;

		// The root tag name is compared case-insensitively; anything else is rejected before
		// dispatch.
		if (anInputXML.getTagName().equalsIgnoreCase(ServiceStationXML.SERVICE_STATION_REQUEST_TAG.name())) {
			responseTag = dispatchServiceStationRequest(anInputXML);
		} else {
			throw new ServiceStationException("Invalid request for ServiceStation: '" +
											  anInputXML.getTagName() + "'.");
		}

		return responseTag;
	}

	private XMLTag dispatchServiceStationRequest(XMLTag anInputXML) {
		XMLTag responseTag = null;
		// The mode falls back to PRODUCTION and is never null here. Every lookup and dump is
		// therefore filtered to a single mode, not to all modes.
		ServiceMode serviceMode = ServiceMode.PRODUCTION;

		if (anInputXML.getAttribute(ServiceStationXML.MODE_ATT) != null) {
			serviceMode = ServiceMode.valueOf(anInputXML.getAttribute(ServiceStationXML.MODE_ATT));
		} else if (anInputXML.getAttribute(ServiceStationXML.TEST_ATT) != null) {
			serviceMode = ServiceMode.TEST;
		}
		
		// The request type is matched case-insensitively against the five phrases below.
		String requestType = anInputXML.getAttribute(ServiceStationXML.TYPE_ATT);
		if (null == requestType) {
			throw new ServiceStationException("No request type specified!");
		} else if (requestType.equalsIgnoreCase("get URL")) {
			String serviceName = getNameOfRequestedService(anInputXML);
			// BigGiantHead shuffles and then stably sorts the locations. Equally ranked locations
			// keep their shuffled order, so repeated requests can return different URLs among
			// them.
			String url = BigGiantHead.getURLForService(serviceName, serviceMode);
			if (null == url) {
				// notice, let our original caller decide whether this is going to be treated as an error or not.
				throw new NoRegisteredURLsException("No " + serviceMode + " URLs currently registered for " +
				                                    "service '" + serviceName + "'.");
			} else {
				List<String> urlList = new ArrayList<String>();
				urlList.add(url);
				responseTag = composeURLResponse(serviceName, urlList);
			}
		} else if (requestType.equalsIgnoreCase("get URLs")) {
			String serviceName = getNameOfRequestedService(anInputXML);
			Collection<String> urls = BigGiantHead.getURLsForService(serviceName, serviceMode);
			// getURLsForService returns an empty collection, never null, when nothing matches.
			if (urls.size() == 0) {
				// notice, let our original caller decide whether this is going to be treated as an error or not.
				throw new NoRegisteredURLsException("No " + serviceMode + " URLs currently registered for " +
                                                    "service '" + serviceName + "'.");
			} else {
				responseTag = composeURLResponse(serviceName, urls);
			}
		} else if (requestType.equalsIgnoreCase("register URL")) {
			// On success the reply is a bare response tag; failures throw and become error tags.
			registration(anInputXML, REGISTER);
			responseTag = ServiceStationXML.getServiceStationResponseTag();
		} else if (requestType.equalsIgnoreCase("unregister URL")) {
			registration(anInputXML, UNREGISTER);
			responseTag = ServiceStationXML.getServiceStationResponseTag();
		} else if (requestType.equalsIgnoreCase("data dump")) {
			responseTag = composeDataDump(serviceMode);
		} else {
			throw new ServiceStationException("'" + requestType + "' is not a recognized request type.");
		}

		return responseTag;
	}

	private String getNameOfRequestedService(XMLTag anInputXML) {
		List<XMLTag> serviceTags = anInputXML.getSubTags();
		// Exactly one child is allowed. Both zero and two or more service tags are rejected before
		// the name is read.
		if (serviceTags.size() == 0) {
			throw new ServiceStationException("Invalid get URL request! No " + ServiceStationXML.SERVICE_TAG +
			                                  " specified.");
		} else if (serviceTags.size() > 1) {
			throw new ServiceStationException("Invalid get URL request! Only one " +
											  ServiceStationXML.SERVICE_TAG + " can be specified.");
		}

		XMLTag serviceTag = serviceTags.get(0);
		if (serviceTag.getTagName().equalsIgnoreCase(ServiceStationXML.SERVICE_TAG.name()) == false) {
			throw new ServiceStationException("Found a '" + serviceTag.getTagName() + "' tag where a '" +
											  ServiceStationXML.SERVICE_TAG + "' tag should have been!");
		}
		String serviceName = serviceTag.getAttribute(ServiceStationXML.NAME_ATT);
		if (null == serviceName) {
			throw new ServiceStationException(ServiceStationXML.SERVICE_TAG +
											  " tag found without a '" + ServiceStationXML.NAME_ATT + "' " +
											  "attribute!");
		}
		return serviceName;
	}

	/**
	 * One URL tag is added per URL, in collection order. A null list yields a service tag with no
	 * URL children.
	 */
	private XMLTag composeURLResponse(String aServiceString, Collection<String> anURLList) {
		XMLTag response = ServiceStationXML.getServiceStationResponseTag();
		XMLTag serviceTag = ServiceStationXML.getServiceTag(aServiceString);
		response.addSubTag(serviceTag);
		if (anURLList != null) {
			for (String url : anURLList) {
				serviceTag.addSubTag(new XMLTag(ServiceStationXML.URL_TAG, url));
			}
		}

		return response;
	}

	private XMLTag composeErrorResponse(String anErrorMessage) {
		XMLTag response = ServiceStationXML.getServiceStationResponseTag();
		response.addSubTag(new XMLTag(ServiceStationXML.ERROR_TAG, anErrorMessage));

		return response;
	}

	/**
	 * getServiceMap returns a snapshot taken after expiring old locations, so the XML is built
	 * without holding BigGiantHead's lock.
	 */
	private XMLTag composeDataDump(ServiceMode serviceMode) {
		XMLTag dump = ServiceStationXML.getServiceStationResponseTag();
		Map<String, List<ServiceLocation>> map = BigGiantHead.getServiceMap();

		for (String serviceString : map.keySet()) {
			XMLTag service = null;
			for (ServiceLocation serviceLocation : map.get(serviceString)) {	
				if (serviceMode == null || serviceLocation.getServiceMode().equals(serviceMode)) {
					// The service tag is created only on the first matching location. Services
					// with no location in the requested mode are left out of the dump entirely.
					if (null == service) {
						service = ServiceStationXML.getServiceTag(serviceString);
						dump.addSubTag(service);
					}
					XMLTag url = new XMLTag(ServiceStationXML.URL_TAG, serviceLocation.getURL());
					if (serviceLocation.getServiceMode() != null) {
						url.setAttribute(ServiceStationXML.MODE_ATT, serviceLocation.getServiceMode().name());
					}
					if (serviceLocation.getIsStatic()) {
						// "1" is written to mark a static location, matching the presence-only
						// check in registration.
						url.setAttribute(ServiceStationXML.STATIC_ATT, "1");
					}

					service.addSubTag(url);
				}
			}
		}

		return dump;
	}
}
