package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.service.ServiceLocation;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.xml.XMLUtil;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses the whole stream in its constructor. Results are read through the
 * getters afterwards. Tags are matched by local name, and tags and attributes are matched
 * case-insensitively.
 */
public class ServiceStationXMLHandler extends DefaultHandler {

   /**
    * Constructor that processes the input stream as XML from the service station.
    * 
    * @param stream The {@link InputStream} to process.
    */
   public ServiceStationXMLHandler(InputStream stream) {
      // Any parse failure escapes as a ServiceStationException, so a constructed handler always
      // holds a completed parse.
      process(stream);
   }

   /*
    * (non-Jsdoc)
    * 
    * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
    */
   @Override
   public void characters(char[] ch, int start, int length) {
      // SAX may deliver one text node across several calls, so text is appended. The buffer is
      // cleared at every start and end tag.
      mCurrentData.append(ch, start, length);
   }

   /**
    * Gets the error from the XML, if any.
    * 
    * @return The error from the XML, if any, <code>null</code> otherwise.
    */
   public String getError() {
      return mError;
   }

   /**
    * Gets the request type from the XML.
    * 
    * @return The request type from the XML.
    */
   public String getRequestType() {
      return mRequestType;
   }

   /**
    * Gets the request mode from the XML.
    * 
    * @return The request mode from the XML.
    */
   public ServiceMode getRequestMode() {
      return mRequestMode;
   }

   /**
    * Gets the map of service urls from the XML.
    * 
    * @return The map of service urls from the XML.
    */
   public Map getServiceURLMap() {
      return mServiceURLMap;
   }

   /**
    * Gets a URL for the passed in service.
    * 
    * @param serviceName The name of the service to find the URL for.
    * 
    * @return The URL for the passed in service, <code>null</code> if not found.
    */
   public URL getURLForService(String serviceName) {
      URL url = null;

      // Returns the first URL listed in the document for the service, or null when the service has
      // none.
      Collection collection = mServiceURLMap.get(serviceName);
      if (CollectionUtil.isSet(collection)) {
         try {
            ServiceLocation serviceLocation = (ServiceLocation) collection.iterator().next();
            url = new URL(serviceLocation.getURL());
         }
         catch (MalformedURLException e) {
            // A malformed URL in the stored data surfaces as an unchecked ProgrammingException.
            throw new ProgrammingException(e.toString());
         }
      }
      return url;
   }

   /**
    * Processes the {@link InputStream} from the service station.
    * 
    * @param stream The {@link InputStream} from the service station.
    */
   private void process(InputStream stream) {
      try {
         // make the map
         mServiceURLMap = new HashMap<>();

         XMLReader reader = XMLUtil.getXMLReader();
         reader.setContentHandler(this);
         InputSource source = new InputSource(stream);
         reader.parse(source);
      }
      catch (Exception e) {
         // This also wraps the SAXException raised from endElement and any runtime exception from
         // the callbacks.
         throw new ServiceStationException(e);
      }
   }

   /**
    * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public void endElement(String namespaceURI, String localName, String name) throws SAXException {
      try {
         if (localName.equalsIgnoreCase(ServiceStationXML.URL_TAG.name())) {
            // Leading and trailing whitespace around the URL text is dropped after unescaping.
            String url = XMLUtil.unescapeContent(mCurrentData.toString()).trim();
            // Takes its service name from the most recent Service tag, which is never cleared. A
            // URL before any Service tag is stored under a null key.
            ServiceLocation svcLoc = new ServiceLocation(mCurrentService, url, mServiceMode);
            svcLoc.setIsStatic(mIsStatic);

            // if there is already an entry in the map, add this URL to that collection
            Collection collection = mServiceURLMap.get(mCurrentService);
            // Several URL tags for one service collect into one list in document order. Duplicates
            // are kept.
            if (null == collection) {
               collection = new ArrayList<>();
               mServiceURLMap.put(mCurrentService, collection);
            }

            collection.add(svcLoc);
         }
         else if (localName.equalsIgnoreCase(ServiceStationXML.ERROR_TAG.name())) {
            mError = XMLUtil.unescapeContent(mCurrentData.toString()).trim();
         }
         // Cleared for every closing tag so that text after it is not prefixed onto the next
         // element's content.
         mCurrentData = new StringBuffer();
      }
      catch (Exception e) {
         // endElement may only throw SAXException, so the full stack trace of the cause becomes
         // its message.
         throw new SAXException(ExceptionUtil.getStackTrace(e));
      }
   }

   /**
    * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
    */
   @Override
   public void startElement(String namespaceURI, String localName, String name, Attributes attrs) {
      mCurrentData = new StringBuffer();

      if (localName.equalsIgnoreCase(ServiceStationXML.SERVICE_STATION_REQUEST_TAG.name())) {
         for (int i = 0; i < attrs.getLength(); i++) {
            if (attrs.getQName(i).equalsIgnoreCase(ServiceStationXML.TYPE_ATT.name())) {
               mRequestType = attrs.getValue(i);
            }
            else if (attrs.getQName(i).equalsIgnoreCase(ServiceStationXML.MODE_ATT.name())) {
               // If the mode attribute is absent, mRequestMode keeps its PRODUCTION default.
               // Anything thrown while reading the mode aborts the whole parse.
               mRequestMode = ServiceMode.valueOf(attrs.getValue(i));
            }
         }
      }
      else if (localName.equalsIgnoreCase(ServiceStationXML.SERVICE_TAG.name())) {
         for (int i = 0; i < attrs.getLength(); i++) {
            if (attrs.getQName(i).equalsIgnoreCase(ServiceStationXML.NAME_ATT.name())) {
               mCurrentService = attrs.getValue(i);
            }
         }
      }
      else if (localName.equalsIgnoreCase(ServiceStationXML.URL_TAG.name())) {
         // default to production
         mServiceMode = ServiceMode.PRODUCTION;
         // default to not static
         mIsStatic = false;

         for (int i = 0; i < attrs.getLength(); i++) {
            if (attrs.getQName(i).equalsIgnoreCase(ServiceStationXML.MODE_ATT.name())) {
               mServiceMode = ServiceMode.valueOf(attrs.getValue(i));
            }
            else if (attrs.getQName(i).equalsIgnoreCase(ServiceStationXML.STATIC_ATT.name())) {
               // Only the attribute's presence counts, so static="false" still marks the URL as
               // static.
               mIsStatic = true;
            }

         }
      }
   }

   /** The buffer for storing the current xml data being processed */
   private StringBuffer mCurrentData = new StringBuffer();

   /** The map of service names to collections of {@link ServiceLocation} */
   private Map<String, Collection<ServiceLocation>> mServiceURLMap;

   /** the current service */
   private String mCurrentService;

   /** the request type from the XML, default to null */
   private String mRequestType;

   /** the request mode from the XML, default to production */
   private ServiceMode mRequestMode = ServiceMode.PRODUCTION;

   /** the current service mode being processed */
   private ServiceMode mServiceMode;

   /** the current service is static */
   private boolean mIsStatic;

   /** Any error in the response. */
   private String mError;
}

/* end of file */
