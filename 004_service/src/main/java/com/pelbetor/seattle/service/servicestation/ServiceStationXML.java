package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLName;
import com.pelbetor.seattle.xml.XMLTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum-like set of XML tag and attribute names. Each constant registers itself in sMap when it is
 * constructed, so every name must be unique.
 */
public class ServiceStationXML implements XMLName {

   /**
    * Creates a local {@link ServiceStationXML} used for use in the construction of instances of this class.
    * 
    * @param name The name of the local XML tag or attribute.
    */
   private ServiceStationXML(String name) {
      mName = name;
      // A repeated name fails class initialisation with a ProgrammingException. Names are compared
      // exactly, so "Type" and "type" could both be registered.
      if (sMap.containsKey(name)) {
         throw new ProgrammingException("'" + name + "' is not unique!");
      }

      sMap.put(name, this);
   }

   /**
    * Creates an "qualified" {@link ServiceStationXML} used for use in the construction of instances of this class.
    * 
    * @param namespace The namespace identifier associated with this XML tag or attribute.
    * @param name The name of the local XML tag or attribute.
    */
   private ServiceStationXML(String namespace, String name) {
      // Registration is keyed by local name only, so the same local name under two namespaces is
      // still rejected as a duplicate.
      this(name);
      mNamespace = namespace;
   }

   /*
    * (non-Javadoc)
    * @see com.pelbetor.seattle.xml.XMLName#getNamespace()
    */
   public String getNamespace() {
      return mNamespace;
   }

   /*
    * (non-Javadoc)
    * @see com.pelbetor.seattle.xml.XMLName#name()
    */
   public String name() {
      return mName;
   }

   /*
    * (non-Javadoc)
    * @see com.pelbetor.seattle.xml.XMLName#qualifiedName()
    */
   public String qualifiedName() {
      // With namespace "ns" and name "type" this gives "ns:type". Without a namespace it gives
      // just "type".
      return StringUtil.isSet(mNamespace) ? mNamespace + ":" + mName : mName;
   }

   /**
    * Generates a string representation of this name.
    */
   @Override
   public String toString() {
      return name();
   }

   public ServiceStationXML valueOf(String str) {
      // Exact, case-sensitive lookup that returns null for an unknown name.
      return sMap.get(str);
   }

   public static ServiceStationXML[] values() {
      // Order follows HashMap iteration, not declaration order.
      return sMap.values().toArray(new ServiceStationXML[0]);
   }

   /**
    * Returns an {@link XMLTag} for a Service tag.
    */
   public static XMLTag getServiceTag(String name) {
      XMLTag tag = new XMLTag(SERVICE_TAG);
      tag.setAttribute(NAME_ATT, name);
      return tag;
   }

   /**
    * Returns an {@link XMLTag} for the ServiceStationRequest tag.
    */
   public static XMLTag getServiceStationRequestTag(String type) {
      XMLTag tag = new XMLTag(SERVICE_STATION_REQUEST_TAG);
      tag.setAttribute(TYPE_ATT, type);
      return tag;
   }

   /**
    * Returns an {@link XMLTag} for the ServiceStationResponse tag.
    */
   public static XMLTag getServiceStationResponseTag() {
      return new XMLTag(SERVICE_STATION_RESPONSE_TAG);
   }

   /* member variables */
   private String mNamespace;
   private String mName;
   /**
    * Must stay declared above the constants. Static fields initialise in textual order, and each
    * constant's constructor writes to this map.
    */
   private static Map<String, ServiceStationXML> sMap = new HashMap<>();

   /* the service station XML tag and attributes */
   public static final ServiceStationXML SERVICE_STATION_REQUEST_TAG = new ServiceStationXML("ServiceStationRequest");
   public static final ServiceStationXML TYPE_ATT = new ServiceStationXML("type");

   public static final ServiceStationXML SERVICE_STATION_RESPONSE_TAG = new ServiceStationXML("ServiceStationResponse");
   public static final ServiceStationXML SERVICE_TAG = new ServiceStationXML("Service");
   public static final ServiceStationXML NAME_ATT = new ServiceStationXML("name");
   public static final ServiceStationXML MODE_ATT = new ServiceStationXML("mode");
   public static final ServiceStationXML URL_TAG = new ServiceStationXML("URL");
   public static final ServiceStationXML STATIC_ATT = new ServiceStationXML("static");

   public static final ServiceStationXML ERROR_TAG = new ServiceStationXML("Error");

   public static final ServiceStationXML TEST_ATT = new ServiceStationXML("test");

   /**
    * These are plain strings rather than registered names, so valueOf never returns them.
    */
   public static final String REGISTER_URL = "register URL";
   public static final String UNREGISTER_URL = "unregister URL";
   public static final String GET_URL = "get URL";
   public static final String GET_URLS = "get URLs";
   public static final String DATA_DUMP = "data dump";

}

/* end of file */
