package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.EmailCentral;
import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Given a {@link BioinfoService} parameter, this class returns the base URL of the registered
 * ServiceStation service. 
 * <p>ServiceRequestor maintains a static cache of previously-requested URLs, shared by all
 * instances. The ServiceStation won't be hit for a URL that has already been fetched until
 * the cached entry has expired or {@link #expireCache()} is called. After a cached entry for
 * a URL is considered "expired", an attempt is made to fetch the entry. If an
 * exception is thrown the cached value is then returned.</p>
 * <p>{@link #expireCache()} should be called sparingly, as over-usage could overload the ServiceStation. 
 * Its use is intended for cases where a single ServiceRequestor instance lives for an extended
 * period of time. In these cases it is reasonable for
 * a particular service to go down and then come back up, requiring a new URL to be fetched. The
 * timeout value for a cache entry can be set by calling {@link #setTTL(TimeSpan, int)} with 
 * a {@link TimeSpan} and an int multiplier to convert the timespan to milliseconds. The default 
 * value is one minute.</p>
 */
public class ServiceRequestor
{
    /**
     * The requested {@link BioinfoService}. If null, no URL will be returned.
     */
    private BioinfoService mService;
    
    /**
     * The optional {@link ServiceStationConnection} to use for 
     * communicating with the ServiceStation. If null, all known
     * ServiceStation connections will be tried. 
     */
    private ServiceStationConnection mConnection;
    
    /**
     * The optional {@link ServiceMode} to pass to the ServiceStation
     * when requesting a URL. If null, no mode is sent.
     */
    private ServiceMode mMode = ServiceMode.PRODUCTION;
    
    /**
     * A set of email addresses to contact in the event the ServiceStation cannot be
     * reached or throws an exception. Defaults to <code>sDefaultEmailOnErrorList</code>.
     */
    private Collection<String> mEmailOnErrorList = sDefaultEmailOnErrorList;
    
    /**
     * The "time to live" of cached entries in milliseconds for this instance.
     */
    private long mExpriationTime = sDefaultTTL;
    
    /**
     * The error mode determines what happens when a ServiceStation
     * exception occurs during a service request fetch. In "strict" mode the
     * exception is emailed to <code>mEmailOnErrorList</code>; in "leniant" mode
     * it is not. In both modes a cached URL is returned if one exists.
     */
    private ErrorMode mErrorMode = ErrorMode.strict;
    
    /**
     * strict emails ServiceStation failures and leniant does not. Both modes fall back to the
     * cached URL.
     */
    private static enum ErrorMode {strict, leniant};
    
    /**
     * Class to hold the last successfully-fetched URL of a BioinfoService.
     */
    private class ServiceResponse
    {
        private String mURL;
        private long mTimestamp;
        private ServiceMode mMode;
        
        public ServiceResponse(String url, ServiceMode mode)
        {
            mURL = url;
            // Set only when an entry is created, and entries are created only after a successful
            // fetch. Its age is therefore the time since the last success.
            mTimestamp = System.currentTimeMillis();
            // Kept so a lookup under a different mode does not reuse this entry while it is fresh.
            mMode = mode;
        }
        
        public String getURL() {return mURL;}
        public ServiceMode getMode() {return mMode;}
        
        /**
         * Returns whether or not this entry for the specified 
         * URL is out of date.
         * @param urlTtl The TTL to use for this evaluation
         * @return true if it has been longer than <code>urlTtl</code> milliseconds
         * since this URL was succesfully fetched, false otherwise.
         */
        public boolean hasExpired(long urlTtl)
        {
            // Strictly greater: with a TTL of 60000 ms, an entry made at t=0 is still fresh at
            // t=60000 and expired at t=60001.
            return System.currentTimeMillis() - mTimestamp > urlTtl;            
        }
    }
    
    /**
     * Static cache of URL lookups.
     */
    private static Map<BioinfoService, ServiceResponse> sLastURLMap = 
        Collections.synchronizedMap(new HashMap<BioinfoService, ServiceResponse>());
    
    /**
     * Static record of when exceptions have been emailed, to prevent the notification of countless
     * emails. An exception for a particular service won't be emailed more than once per 15 minutes.
     */
    private static Map<BioinfoService, Long> sTimeOfLastErrorMap = 
        Collections.synchronizedMap(new HashMap<BioinfoService, Long>());

    /**
     * The default list of email addresses to contact in the event of a ServiceStation
     * error when fetching URLs.
     */
    private static Collection<String> sDefaultEmailOnErrorList = new ArrayList<String>();
    
    /**
     * The default timeout for ServiceRequestor cached records. Default is one minute.
     */
    private static long sDefaultTTL = TimeSpan.MINUTE.getMilliseconds();
    
    /**
     * Runs once at class load, before any instance exists. Every instance that keeps the default
     * holds a reference to this same shared collection.
     */
    static
    {
        sDefaultEmailOnErrorList.add("service-alerts@mail.example");
    }
    
    private static Debug debug = Debug.getInstance();
    
    /**
     * Constructs a ServiceRequestor with no default {@link BioinfoService}.
     */
    public ServiceRequestor()
    {
    }
    
    /**
     * Constructs a ServiceRequestor that will return a URL for the
     * specified {@link BioinfoService}.
     * @param service The service for which the URL should be returned.
     */
    public ServiceRequestor(BioinfoService service)
    {
        mService = service;
    }
    
    /**
     * Constructs a ServiceRequestor with no default {@link BioinfoService} that 
     * will use the <code>connection</code> when asking the {@link ServiceStation}
     * about {@link BioinfoService}s.
     * @param connection the connection to use
     */
    public ServiceRequestor(ServiceStationConnection connection)
    {
        mConnection = connection;
    }
    
    /**
     * Sets the Time To Live of cached entries for this instance.
     * @param timeUnit The time span unit to use (i.e. MINUTE, HOUR)
     * @param unitsOfTime The number of TimeUnits
     * @return this ServiceRequestor
     */
    public ServiceRequestor setTTL(TimeSpan timeUnit, int unitsOfTime)
    {
        // Affects only this instance's freshness check. The cache is static, so another instance
        // with a longer TTL may still treat the same entry as fresh.
        mExpriationTime = timeUnit.getMilliseconds() * unitsOfTime;
        return this;
    }
    
    /**
     * Sets the error mode to 'strict' or 'leniant'.
     * In "strict" mode, ServiceStation exceptions are emailed to the error
     * email list; in "leniant" mode they are not. In both modes the cached
     * value is returned if one exists.
     * Default is "strict" mode.
     * @param doStrictChecking true for "strict" mode, false otherwise
     * @return this ServiceRequestor
     */
    public ServiceRequestor useStrictErrorMode(boolean doStrictChecking)
    {
        mErrorMode = doStrictChecking ? ErrorMode.strict : ErrorMode.leniant;
        return this;
    }
    
    /**
     * If set, the {@link ServiceMode} parameter is sent along with service requests
     * to the {@link ServiceStation}. If null, no mode is sent. 
     * @see ServiceMode
     * @param mode the default ServiceMode for places you are the querying the ServiceStation
     * @return this ServiceRequestor
     */
    public ServiceRequestor setMode(ServiceMode mode)
    {
        // With null, no MODE attribute is sent. Such a requestor only reuses cache entries that
        // were also stored with a null mode.
        mMode = mode;
        return this;
    }
    
    /**
     * Sets the {@link BioinfoService} to return URLs for when invoking
     * either {@link #getBaseURL()} or {@link #getBaseURLs()} using
     * this ServiceRequestor.
     * @param service the {@link BioinfoService} to set
     * @return this ServiceRequestor
     */
    public ServiceRequestor setService(BioinfoService service)
    {
        mService = service;
        return this;
    }
    
    /**
     * Sets a list of email addresses to contact in the event {@link ServiceStation}
     * errors occur while fetching data. This list replaces the default list
     * <code>sDefaultEmailOnErrorList</code>.
     * @param emailOnErrorList the list of email addresses to set
     * @return this ServiceRequestor
     */
    public ServiceRequestor setEmailOnErrorList(Collection<String> emailOnErrorList)
    {
        // Replaces the reference, not the contents of the shared default list.
        mEmailOnErrorList = emailOnErrorList;
        return this;
    }
    
    /**
     * Gets the base URL of the {@link BioinfoService} of this ServiceRequestor,
     * from the cache or by asking the ServiceStation.
     * If no {@link BioinfoService} was set,
     * a ServiceStation exception will be thrown.
     * @return the baseURL
     * @throws ServiceStationException The specified service is not running
     * as a Service Station client or a ServiceStation exception occurs.
     */
    public String getBaseURL()
    {
        if (null == mService)
        {
            // Rejected here, before getURL() would call toString() on the service.
            throw new ServiceStationException("No service was specified in the ServiceRequestor!");
        }
        
        return getURL(mService);
    }
    
    /**
     * Gets all base URLs of the {@link BioinfoService} of this ServiceRequestor
     * by asking the ServiceStation.
     * If no {@link BioinfoService} was set,
     * a ServiceStation exception will be thrown.
     * @return the baseURLs
     * @throws ServiceStationException The specified service is not running
     * as a Service Station client or a ServiceStation exception occurs.
     */
    public Collection<String> getBaseURLs()
    {
        if (null == mService)
        {
            throw new ServiceStationException("No service was specified in the ServiceRequestor!");
        }
        
        return getURLs(mService);
    }
    
    /**
     * Gets an XML representation of all services and their registered URLs from 
     * the ServiceStation.
     * @return An XML string that can be saved to a file.
     */
    public String getXMLOfAllServiceURLs()
    {
        XMLTag requestTag = ServiceStationXML.getServiceStationRequestTag("data dump");
        
        if (mMode != null)
        {
            requestTag.setAttribute(ServiceStationXML.MODE_ATT, mMode.name());
        }
        
        String response = executeRequest(requestTag.toXML()).toXML();
        
        return response;
    }
    
    /**
     * Removes the current stored value of all known {@link BioinfoService}s
     * and their URLs, forcing the ServiceRequestor to ask the ServiceStation
     * for the values again.
     */
    public void expireCache()
    {
        // The map is static, so this clears the cache for every instance. The error-email throttle
        // map is left untouched.
        sLastURLMap.clear();
    }
    
    /**
     * Gets the base URL of the specified {@link BioinfoService} from the
     * cache or the ServiceStation server.
     * @param service The service whose URL is requested. 
     * @return The base URL.
     * @throws ServiceStationException when there is a problem talking to the 
     * ServiceStation server or if the ServiceStation server returns an error 
     * message, and no cached value exists.
     */
    private synchronized String getURL(BioinfoService service)
    {
        String baseURL = null;
        // A cached entry is used only if it is younger than this instance's TTL and was fetched
        // under the same mode. Two null modes count as a match.
        ServiceResponse lastUrl = sLastURLMap.get(service);
        
        // See if we can return the cached URL
        if (lastUrl != null && !lastUrl.hasExpired(mExpriationTime) &&
            (lastUrl.getMode() == null ? mMode == null : lastUrl.getMode().equals(mMode)))
        {
            baseURL = lastUrl.getURL();
            debug.msg("Returning cached value.");
        }
        // If the cache has expired or there is no entry for the URL, we need to exec
        // a request to the ServiceStation
        else
        {
            XMLTag requestTag = ServiceStationXML.getServiceStationRequestTag("get URL");
            
            if (mMode != null)
            {
                requestTag.setAttribute(ServiceStationXML.MODE_ATT, mMode.name());
            }
            
            // The service is named by toString(). getURLsForService() compares the response
            // against the same string, ignoring case.
            requestTag.addSubTag(ServiceStationXML.getServiceTag(service.toString()));

            try
            {
                List<String> urls = getURLsForService(executeRequest(requestTag.toXML()), service.toString());
                
                // If the URL list has nonzero length, save the first one in the map
                if (CollectionUtil.isSet(urls))
                {
                    // Only the first URL, in the order the server sent them, is cached and
                    // returned.
                    baseURL = urls.iterator().next();
                    sLastURLMap.put(service, new ServiceResponse(baseURL, mMode));
                }

                debug.msg("Returning ServiceStation-fetched value.");
            }
            catch (ServiceStationException e)
            {
                // In strict mode, we always send an email if an exception is caught
                if (mErrorMode == ErrorMode.strict)
                {
                    // The email goes out before the fallback decision, so strict mode notifies
                    // even when the caller still gets a cached URL.
                    sendExceptionEmail(service, e);
                }

                // If no cache entry, we have to throw the exception
                if (!sLastURLMap.containsKey(service))
                {
                    // The fallback below ignores age and mode. Expired entries stay in the map
                    // until expireCache(), so any entry for this service, however old, is
                    // returned.
                    throw e;
                }
                // If we have a cache entry, return the cached entry
                else
                {
                    // Do NOT update the timestamp or we will never retry the ServiceStation
                    // even after it's back online.
                    baseURL = sLastURLMap.get(service).getURL();
                    debug.msg("ServiceStation exception: " + StringUtil.singleQuote(e.getMessage()) 
                              + "\n" 
                              + "Falling back to returning cached value.");
                }
            }
        }
        
        return baseURL;
    }
    
    /**
     * Gets a list of base URLs for the specified {@link BioinfoService} from the
     * ServiceStation server.
     * @param service the service whose URL is to be fetched.
     * @return the list of URLs
     * @throws ServiceStationException when there is a problem talking to the ServiceStation server
     * or if the ServiceStation server returns an error message, and no cached value exists. */
    private synchronized Collection<String> getURLs(BioinfoService service)
    {
        // Always asks the server. The cache is written on success and read only when the request
        // fails.
        XMLTag requestTag = ServiceStationXML.getServiceStationRequestTag("get URLs");
        
        if (mMode != null)
        {
            requestTag.setAttribute(ServiceStationXML.MODE_ATT, mMode.name());
        }
        
        requestTag.addSubTag(ServiceStationXML.getServiceTag(service.toString()));
        
        List<String> urls = null;

        try
        {
            urls = getURLsForService(executeRequest(requestTag.toXML()), service.toString());
            
            // If the URL list has nonzero length, save the first one in the map
            if (CollectionUtil.isSet(urls))
            {
                // Only the first URL is cached, so a later failure makes this method return a
                // single-element list.
                sLastURLMap.put(service, new ServiceResponse(urls.iterator().next(), mMode));
            }

            debug.msg("Returning ServiceStation-fetched values.");
        }
        catch (ServiceStationException e)
        {
            // In strict mode, we always send an email if an exception is caught
            if (mErrorMode == ErrorMode.strict)
            {
                sendExceptionEmail(service, e);
            }

            // If no cache entry, we have to throw the exception
            if (!sLastURLMap.containsKey(service))
            {
                throw e;
            }
            // If we have a cache entry, return the cached entry
            else
            {
                // Do NOT update the timestamp or we will never retry the ServiceStation
                // even after it's back online.
                urls = new ArrayList<String>();
                // At most one URL is cached per service, so the fallback list has exactly one
                // element.
                urls.add(sLastURLMap.get(service).getURL());
                debug.msg("ServiceStation exception: " + StringUtil.singleQuote(e.getMessage()) 
                          + "\n" 
                          + "Falling back to returning cached values.");
            }
        }

        return urls;
    }
    
    /**
     * Each exception thrown during URL retrieval is emailed only
     * once for every 15 minutes it occurs. This ensures users will not
     * be spammed while still be notified in a timely manner.
     * @param service the service the exception pertains to
     * @param e the thrown exception
     */
    private void sendExceptionEmail(final BioinfoService service, final Throwable e)
    {
        // No recipients means no email and no update to the throttle map.
        if (CollectionUtil.isSet(mEmailOnErrorList))
        {
            long currentTime = System.currentTimeMillis();
            Long lastErrorTime = sTimeOfLastErrorMap.get(service);
            
            // At most one email per service every 15 minutes, across all instances. After an email
            // at t=0, the next is sent only once currentTime exceeds t=0 plus 15 minutes.
            if (null == lastErrorTime
                || currentTime - TimeSpan.MINUTE.getMilliseconds()*15
                > lastErrorTime.longValue())
            {
                try
                {
                    Email email = EmailCentral.createEmail();
                    email.addRecipients(mEmailOnErrorList);
                    email.setSubject("Problem getting " + service + " link from the ServiceStation!");
                    email.setBody(ExceptionUtil.getStackTrace(e));
                    email.send();
                    
                    // Recorded only after send() returns. A failed send does not start the
                    // 15-minute window, so the next error tries again.
                    sTimeOfLastErrorMap.put(service, new Long(currentTime));
                }
                catch (Exception ee)
                {
                    // Email failures are printed and swallowed. The caller still gets the cached
                    // URL or the original ServiceStation exception.
                    ee.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Sends the provided <code>xml</code> to the {@link ServiceStation} and
     * returns its response. Uses the {@link ServiceStationConnection}
     * specified by this ServiceRequestor's <code>mConnection</code> value, or
     * if no such connection was set, all known connections in
     * {@link ServiceStationConnection}.
     * @param xml The full XML request to send to the ServiceStation
     * @return The XMLTag representation of its response.
     */
    private XMLTag executeRequest(final String xml)
    {
        XMLTag returnTag = null;
        ServiceRequest request = null;
        
        if (mConnection != null)
        {
            // A new ServiceRequest is built for every call and setTimeoutInSec() is never called
            // on it, so each request uses its 5-second default.
            request = new ServiceRequest(mConnection);
        }
        else
        {
            request = new ServiceRequest();
        }
        
        returnTag = request.execute(xml);
        
        return returnTag;
    }

    /**
     * Gets the base URLs for the specified <code>serviceName</code> from
     * the given ServiceStation response.
     * @param responseTag The unfiltered XML response from the ServiceStation.
     * @param serviceName The service name whose baseURLs are desired. 
     * @return The baseURLs returned from the ServiceStation for <code>serviceName</code>,
     * in <code>responseTag</code>.
     * @throws ServiceStationException if <code>responseTag</code> was malformed or did not
     * contain a tag for the specified <code>serviceName</code>.
     */
    private List<String> getURLsForService(XMLTag responseTag, String serviceName)
    {
        List<XMLTag> subtags = responseTag.getSubTags();
        
        // The first child of the response root must be the Service tag. Any later children are
        // ignored.
        if (subtags.size() == 0)
        {
            throw new ServiceStationException("Invalid get URL request! No " + 
                    ServiceStationXML.SERVICE_TAG + " specified.");
        }
        
        XMLTag serviceTag = subtags.get(0);
        
        if (!serviceTag.getTagName().equalsIgnoreCase(ServiceStationXML.SERVICE_TAG.name()))
        {
            throw new ServiceStationException("Found a '" + serviceTag.getTagName() + 
                    "' tag where a '" + ServiceStationXML.SERVICE_TAG + "' tag should have been!");
        }
        
        String serviceTypeName = serviceTag.getAttribute(ServiceStationXML.NAME_ATT);
        
        if (null == serviceTypeName)
        {
            throw new ServiceStationException(
                    ServiceStationXML.SERVICE_TAG + " tag found without a '" + 
                    ServiceStationXML.NAME_ATT + "' attribute!"
            );
        }
        
        // Compared ignoring case, matching the comparison on the tag name above.
        if (!serviceName.equalsIgnoreCase(serviceTypeName))
        {
            throw new ServiceStationException(
                    ServiceStationXML.SERVICE_TAG + " of type '" + serviceTypeName + 
                    "' returned instead of the requested type '" + serviceName + "'!"
            );
        }
        
        List<XMLTag> urlTags = serviceTag.getSubTags();
        
        if (urlTags.size() == 0)
        {
            throw new ServiceStationException("No URL returned for service " + serviceName);
        }
        
        List<String> urls = new ArrayList<String>();
        
        for (XMLTag tag : urlTags)
        {
            // Every child's content is taken as a URL, whatever that child's tag name is.
            urls.add(tag.getUnescapedContent());
        }
        
        return urls;
    }
}
