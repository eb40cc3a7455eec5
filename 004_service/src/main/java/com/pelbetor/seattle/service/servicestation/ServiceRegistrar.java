package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.xml.XMLTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Service registrar class. Periodically calls ServiceStation and tells them what URL to map
 * a logical Service to.
 */
public class ServiceRegistrar extends Thread {

	private BioinfoService mService;
	private String mURL;
	private ServiceStationConnection mConnection;
	private long mRegFreq = ServiceStation.getInstance().getDefaultRegistrationFrequency();
	private volatile boolean mRunning = true;
	private ServiceMode mMode = ServiceMode.PRODUCTION;
	private boolean mStatic = false;

	/**
	 * Construct usable object to register with Service Station.
	 *
	 * @param aService  the service we are trying to register with Service Registry
	 * @param webUrl    the full URL for contacting this service on this host
	 */
	public ServiceRegistrar(BioinfoService aService, URL webUrl) {
		this(aService, webUrl.toString());
	}

	/**
	 * Construct usable object to register with Service Station.
	 *
	 * @param aService the service we are trying to register with Service Registry
	 * @param webUrl   the full URL for contacting this service on this host
	 */
	public ServiceRegistrar(BioinfoService aService, String webUrl) {
		mService = aService;
		mURL = webUrl;
	}

	/**
	 * Construct usable object to register with Service Station. The registered URL is
	 * the host and port joined by a colon.
	 *
	 * @param aService the service we are trying to register with Service Registry
	 * @param host     the host URL on which this service is available
	 * @param port     the port number on which this service is available
	 */
	public ServiceRegistrar(BioinfoService aService, String host, int port) {
		mService = aService;
		mURL = host + ":" + port;
	}

	/**
	 * Calls the register method. If it is static only, then it only calls it once and
	 * exits. Else it sleeps for the registration frequency between calls.
	 */
	public void run() {
		while (mRunning) {
			try {
				// Register (or refresh the registration of) this service
				register();
			} catch (ServiceStationException e) {
				e.printStackTrace();
			}
			
			// If it is static then just go ahead and exit. The service is already
			// registered on the server so nothing more to be done.
			if (mStatic) {
				mRunning = false;
				continue;
			}
			
			try {
				Thread.sleep(mRegFreq);
			} catch (InterruptedException e) {
				// Somebody just interrupted us -- we're going down!
				// Unregister ourselves by notifying ServiceStation.
				System.out.println("ServiceRegistrar interrupted. Unregistering service " + mService.name() + ".");
				unregister();
			}
		}
	}

	/**
	 * Sets whether the URL is static, i.e. registered only once and never expired.
	 *
	 * @param isStatic true if the URL is static
	 * @return this
	 */
	public ServiceRegistrar setIsStatic(boolean isStatic) {
		mStatic = isStatic;
		return this;
	}

	/**
	 * Sets the ServiceMode for this ServiceRegistrar.
	 *
	 * @param aMode	the mode to set.
	 * @return this
	 */
	public ServiceRegistrar setMode(ServiceMode aMode) {
		mMode	= aMode;
		return this;
	}

	/**
	 * Set a connection to use for this registrar's calls to ServiceStation. This method
	 * replaces the default choice of contacting each registered connection.
	 *
	 * @param aConnection the only connection to use for this registrar.
	 */
	public void setServiceStationConnection(ServiceStationConnection aConnection) {
		mConnection = aConnection;
	}

	/**
	 * Unregisters this URL with Service Station and stops the registration loop.
	 */
	public void unregister() {
		XMLTag request = ServiceStationXML.getServiceStationRequestTag("unregister URL");
		XMLTag serviceTag = ServiceStationXML.getServiceTag(mService.toString());
		request.addSubTag(serviceTag);
		XMLTag urlTag = new XMLTag(ServiceStationXML.URL_TAG, mURL);
		if (mMode != null) {
			urlTag.setAttribute(ServiceStationXML.MODE_ATT, mMode.name());
		}
		serviceTag.addSubTag(urlTag);

		executeRequest(request.toXML());

		mRunning = false;
	}

	/**
	 * Register this URL with Service Station, marking it static if this registrar is static.
	 */
	public void register() {
		XMLTag request = ServiceStationXML.getServiceStationRequestTag("register URL");
		XMLTag serviceTag = ServiceStationXML.getServiceTag(mService.toString());
		request.addSubTag(serviceTag);
		XMLTag urlTag = new XMLTag(ServiceStationXML.URL_TAG, mURL);
		if (mMode != null) {
			urlTag.setAttribute(ServiceStationXML.MODE_ATT, mMode.name());
		}
		if (mStatic) {
			urlTag.setAttribute(ServiceStationXML.STATIC_ATT, "1");
		}
		serviceTag.addSubTag(urlTag);
		
		executeRequest(request.toXML());
	}

	private void executeRequest(String aRequest) {
		List<ServiceStationConnection> connections = new ArrayList<ServiceStationConnection>(5);

		if (mConnection != null) {
			connections.add(mConnection);
		} else {
			connections.addAll(ServiceStationConnection.getAllConnections());
		}

		ServiceStationException failure = null;
		for (ServiceStationConnection connection : connections) {
			ServiceRequest request = new ServiceRequest(connection);
			try {
				request.execute(aRequest);
			} catch (ServiceStationException e) {
				// A station that cannot be reached does not keep the others from being told.
				failure = e;
			}
		}

		if (failure != null) {
			throw failure;
		}
	}
}
