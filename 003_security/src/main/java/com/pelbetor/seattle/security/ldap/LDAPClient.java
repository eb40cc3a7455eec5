/*
 * Looks up directory entries and checks passwords against an LDAP directory through JNDI, either
 * on one host set by the caller or on a list of servers from CorporateLDAPLink, tried in order
 * until one answers without a CommunicationException. Lookups run anonymous subtree searches under
 * the base DN and wrap each hit in an LDAPRecord; the uid and staff-id methods expect exactly one
 * hit and turn zero or several into exceptions. Password checks first resolve a uid to its numeric
 * employee id with a search, then bind over LDAPS as a DN built from that id. Host, port and base
 * are instance state read by every call, so set them before querying; main parses command-line
 * flags into that state and prints the results of one query.
 */
package com.pelbetor.seattle.security.ldap;

import com.pelbetor.PelbetorLDAP;
import com.pelbetor.seattle.exception.UserException;
import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.service.link.CorporateLDAPLink;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ldap.LDAPRecord;

import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPClient {

  /**
   * When null, every lookup and bind uses the server lists from CorporateLDAPLink instead of this
   * host.
   */
  private String mLDAPHost;
  private int mLDAPPort        = sDefaultLDAPPort;
  private int mLDAPSSLPort     = sDefaultLDAPSSLPort;
  /**
   * Search base for every query and the suffix of the bind DN built in authenticate.
   */
  private String mBase         = sDefaultBase;

  private String mQuery;
  /**
   * Attributes requested by run(); left null, the search returns every attribute of each entry.
   */
  private List<String> mAttributesToReturn;

  private static int sDefaultLDAPPort         = 389;
  private static int sDefaultLDAPSSLPort      = 636;
  private static String sDefaultBase = "dc=Enterprise,dc=Pelbetor,dc=com";

  /**
   * Matches a domain-qualified login such as DOMAIN\jdoe, with group 1 holding jdoe; the prefix
   * may not contain whitespace, and for A\B\jdoe the greedy prefix backtracks to the last
   * backslash, so group 1 is still jdoe.
   */
  private static final Pattern DOMAIN_PATTERN = Pattern.compile("\\S+\\\\(.+)");

  
  private static Debug debug = Debug.getInstance();


  static {
    // disable DNS caching...

    Security.setProperty( "networkaddress.cache.ttl" , "0");    
  }


  public LDAPClient() {
    // default CTOR...
  }


  private void usage() {
    System.out.println();
    System.out.println("LDAPClient usage: java "
                       + this.getClass().getName()
                       + " [-host <host>] [-port <port>] [-returnAtt <attribute>] <query>");
    System.out.println();
  }

  private void parseCommandLineOptions( String []args )
  throws Exception {

    // Loop through the parameters...

    for (int i = 0; i < args.length; i++) {

      // Empty arguments are skipped rather than taken as the query.
      if (args[i].length() == 0) {
        continue;
      }

      else if (args[i].charAt(0) == '-') {

        if (args[i].equals("-h") || args[i].equals("-help")) {
          usage();
          System.exit(0);
        }

        else if (args[i].equals("-debug")) {
          debug.enable();
        }


        else if (args[i].equals("-host")) {
          // Flags that take a value consume the next argument through ++i, so such a flag given
          // last throws ArrayIndexOutOfBoundsException; any other dash argument is silently
          // ignored.
          setHost(args[++i]);
        }

        else if (args[i].equals("-port")) {
          setPort(Integer.parseInt(args[++i]));
        }

        else if (args[i].equals("-returnAtt")) {
          if ( null == mAttributesToReturn ) {
            mAttributesToReturn = new ArrayList();
          }
          mAttributesToReturn.add(args[++i]);
        }
      }

      // OK, this must be the query:

      else if ( i == args.length-1 ) {
        // Only the final non-flag argument is accepted as the query; an earlier one reaches the
        // exception below, and with none mQuery stays null.
        mQuery = args[i];
      }

      // NOT OK; uh-oh!

      else {
        throw new RuntimeException("Illegal argument: '" + args[i] + "'.");
      }
    }
  }

  private void run() throws Exception {

    // For our searching purposes, do conversion to <code>String[]</code>:

    String []attributesToReturn = null;
    // A null list stays a null array, which makes the search return all attributes.
    if ( mAttributesToReturn != null ) {
      attributesToReturn = new String[mAttributesToReturn.size()];
      for ( int i=0; i<mAttributesToReturn.size(); i++ ) {
        attributesToReturn[i] = mAttributesToReturn.get(i);
      }
    }

    for ( LDAPRecord record : executeQuery( mQuery, attributesToReturn ) ) {
      for ( String field : record.keySet() ) {
        System.out.println( field + ": " + record.getAll(field) );
      }
      System.out.println();
    }
  }

  public static void main(String[] args) throws Exception{
    LDAPClient client = new LDAPClient();
    client.parseCommandLineOptions(args);
    client.run();
  }

  public void setHost(String hostname) {
    mLDAPHost = hostname;
  }
  
  public String getHost() {
    return mLDAPHost;
  }

  public void setPort(int port) {
    mLDAPPort = port;
  }

  public int getPort() {
    return mLDAPPort;
  }
  
  public int getSSLPort() {
    return mLDAPSSLPort;
  }

  public void setBase(String base) {
    mBase = base;
  }

  public String getBase() {
    return mBase;
  }

  /**
   * Strips any domain prefix, then expects exactly one entry for the uid; lookup failures surface
   * as AWASecurityException from getRecord.
   */
  public PelbetorUser getPelbetorUser(String uId) {
    uId = purifyUID(uId);
    return new PelbetorUser(getRecord( uId ));
  }

  public PelbetorUser getPelbetorUserFromStaffId(String staffId) {
    return new PelbetorUser(getRecordFromStaffId(staffId));
  }


  public PelbetorUser getManagerFromStaffId(String staffId) {
    LDAPClient client = this;

    PelbetorUser manager = null;
    try {
      // Only the manager attribute is fetched here, because the manager's full record is loaded by
      // a second query through getPelbetorUserFromStaffId.
      String[] returnAttributes = {PelbetorLDAP.MANAGER.getFieldName()};
      List<LDAPRecord> records = client.executeQuery("(" + PelbetorLDAP.UNIQUE_IDENTIFIER + "=" + escapeFilterValue(staffId) + ")", returnAttributes);
      if(records.size() == 0) {
        // The AuthenticationException only carries the message; the catch below wraps it, like any
        // other failure, in AWASecurityException.
        throw new AuthenticationException( "No records for " + PelbetorLDAP.UNIQUE_IDENTIFIER + " '" + staffId + "'?!" );
      }
      else if(records.size() > 1) {
        throw new AuthenticationException( "Multiple records for " + PelbetorLDAP.UNIQUE_IDENTIFIER + " '" + staffId + "'?!" );
      }
      LDAPRecord record = records.get(0);
      List managerNode = record.getAll(PelbetorLDAP.MANAGER.getFieldName());
      // With no manager value the method returns null instead of throwing.
      if( CollectionUtil.isSet(managerNode) ) {
        String managerProperty = (String)managerNode.get(0);
        // Takes the value of the DN's first part: 777 from "uniqueIdentifier=777,ou=people,...".
        // With no '=', indexOf is -1 and the value up to the first ',' is used.
        String managerEmployeeId = managerProperty.substring(managerProperty.indexOf("=") + 1).split(",")[0];
        manager = getPelbetorUserFromStaffId(managerEmployeeId);
      }

    }
    catch( Exception e ) {
      throw new AWASecurityException(e);
    }
    return manager;
  }

  public LDAPRecord getRecord( String uId ) {
    // A null or empty uid throws a plain RuntimeException before any query; getPelbetorUser has
    // already stripped the prefix, and a second pass leaves jdoe as jdoe.
    uId = purifyUID(uId);
    LDAPClient client = this;

    LDAPRecord result = null;
    try {
      // Escaping means a uid of * becomes \2a and matches only literally instead of every entry.
      List<LDAPRecord> records = client.executeQuery("(" + PelbetorLDAP.UID + "=" + escapeFilterValue(uId) + ")");
      if(records.size() == 0) {
        throw new AuthenticationException( "No records for " + PelbetorLDAP.UID + " '" + uId + "'?!" );
      }
      else if(records.size() > 1) {
        throw new AuthenticationException( "Multiple records for " + PelbetorLDAP.UID + " '" + uId + "'?!" );
      }
      result = records.get(0);
    }
    catch( Exception e ) {
      throw new AWASecurityException(e);
    }
    return result;
  }

  public LDAPRecord getRecordFromStaffId(String staffId) {
    LDAPClient client = this;
    LDAPRecord result = null;
    try {
      List<LDAPRecord> records = client.executeQuery("(" + PelbetorLDAP.UNIQUE_IDENTIFIER + "=" + escapeFilterValue(staffId) + ")");
      if(records.size() == 0) {
        throw new AuthenticationException( "No records for " + PelbetorLDAP.UNIQUE_IDENTIFIER + " '" + staffId + "'?!" );
      }
      else if(records.size() > 1) {
        throw new AuthenticationException( "Multiple records for " + PelbetorLDAP.UNIQUE_IDENTIFIER + " '" + staffId + "'?!" );
      }
      result = records.get(0);
    }
    catch( Exception e ) {
      throw new AWASecurityException(e);
    }
    return result;
  }



  /**
   * Searches by uid for the unique-identifier attribute and parses it as an int, so a non-numeric
   * value throws NumberFormatException.
   */
  public int getEmployeeIdFromUID( String uid ) throws InvalidUIDException {

    String originalUid = uid;
    uid = purifyUID(uid);

    String query = "(" + PelbetorLDAP.UID + "=" + escapeFilterValue(uid) + ")";
    String[] returnAttributes = { PelbetorLDAP.UNIQUE_IDENTIFIER.getFieldName() };

    List<LDAPRecord> results;

    try {
      results = executeQuery( query, returnAttributes );
    }
    catch ( NamingException ne ) {
      // If every server fails to connect, the caller gets InvalidUIDException with the last
      // CommunicationException as its cause.
      throw new InvalidUIDException("Problem executing LDAP query!", ne);
    }

    if ( results.size() == 0 ) {
      // The no-record message shows the stripped uid, while the multiple-record message below
      // shows the uid as given.
      throw new InvalidUIDException("No record found for " + PelbetorLDAP.UID + " '" + uid + "'.");
    }
    else if ( results.size() > 1 ) {
      throw new InvalidUIDException("Multiple records found for " + PelbetorLDAP.UID + " '" + originalUid + "'!?");
    }

    LDAPRecord record = results.get(0);

    String employeeId = record.getString(PelbetorLDAP.UNIQUE_IDENTIFIER.getFieldName());
    if ( null == employeeId ) {
      throw new InvalidUIDException("No '" + PelbetorLDAP.UNIQUE_IDENTIFIER + "' found in the record!?");
    }

    return Integer.parseInt(employeeId);
  }


  public boolean authenticate( String uid, String password ) throws NamingException {
    int employeeId = getEmployeeIdFromUID(uid);
    return authenticate(employeeId, password);
  }


  public boolean authenticate(int employeeId, String password) throws NamingException {
    List<String> ldapsurls = getLDAPSBaseURLs();

    boolean successful = false;

    // Servers are tried in list order; the loop stops at the first that answers, whether it
    // accepted or refused the password, and moves on only on CommunicationException. With an empty
    // list the result stays false.
    for ( int i=0; i<ldapsurls.size(); i++ ) {
      try {
        successful = authenticate( employeeId, password, ldapsurls.get(i) );
        break;
      }
      catch ( CommunicationException ce ) {
        // if we're falling through the end of this list, then we've failed...

        if ( i == ldapsurls.size()-1 ) {
          // When the last server also fails to connect, its exception is rethrown and earlier ones
          // are lost.
          throw ce;
        }

        debug.msg("TRYING NEXT SERVER...");

        continue;
      }
    }

    return successful;
  }

  
  public List<LDAPRecord> executeQuery( String query )
  throws NamingException {
    return executeQuery( query, null );
  }


  public List<LDAPRecord> executeQuery( String query, String []returnAttributes )
  throws NamingException {

    // With links A and B, a CommunicationException from A logs a line naming both and B is
    // searched; if B fails too, its exception propagates. With an empty list the loop never runs
    // and null is returned.
    List baseURLs = getBaseURLs();

    List results = null;

    for ( int i=0; i<baseURLs.size(); i++ ) {

      try {
        results = executeQuery( (String) baseURLs.get(i), query, returnAttributes );
        break;
      }
      catch ( CommunicationException ce ) {
        // if we're falling through the end of this list, then we've failed...

        if ( i == baseURLs.size()-1 ) {
          throw ce;
        }

        System.err.println("[" + new java.util.Date() + "] PROBLEM ACCESSING " + (String) baseURLs.get(i) + ". NOW TRYING " + (String) baseURLs.get(i+1) + "...");

        continue;
      }
    }

    return results;
  }

  private static String getFieldFromRecord(Map<String, List<Object>> record,
		                                       String fieldToReturn) {
    // Returns the first value as text, or null when CollectionUtil.isSet rejects the list held for
    // that field.
    List fieldList = (List) record.get(fieldToReturn);
    return CollectionUtil.isSet(fieldList) ? fieldList.get(0).toString() : null;
  }

  private List<String> getBaseURLs() {

    List<String> results = new ArrayList<String>();

    // if the caller specified a host...

    if ( mLDAPHost != null ) {

      results.add("ldap://" + getHost() + ":" + getPort());
    }

    // otherwise, use the corporate LDAP links...

    else {

			CorporateLDAPLink link = new CorporateLDAPLink();
			// The order of these links is the failover order used by executeQuery.
			results.addAll(link.getLinks());
    }

    return results;
  }


  private List<String> getLDAPSBaseURLs() {

    List<String> results = new ArrayList<String>();

    // if the caller specified a host...

    if ( mLDAPHost != null ) {

      results.add("ldaps://" + getHost() + ":" + getSSLPort());
    }

    // otherwise, use the corporate LDAPS links...

    else {

			CorporateLDAPLink link = new CorporateLDAPLink();
			results.addAll(link.getLDAPSLinks());
    }

    return results;
  }


  private boolean authenticate( int employeeId, String password, String baseURL )
  throws NamingException {

    // A null or empty password is rejected before connecting; otherwise a simple bind with an
    // empty password, which LDAP servers may accept as an unauthenticated bind, would open the
    // context and return true.
    if ( !StringUtil.isSet(password) ) {
      throw new UserException("No password specified!");
    }


    // With employee id 777 and the default base this gives
    // UNIQUE_IDENTIFIER=777,OU=people,dc=Enterprise,dc=Pelbetor,dc=com, where the two names appear
    // as PelbetorLDAP renders them.
    String principal = PelbetorLDAP.UNIQUE_IDENTIFIER + "="
                       + employeeId + ","
                       + PelbetorLDAP.OU + "=people,"
                       + getBase();

    Hashtable<String, Object> env = new Hashtable<String, Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, baseURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, password);

    // And log 'em in...

    boolean authenticated = false;

    try {
      // Creating the context performs the bind, so reaching the next line means the credentials
      // were accepted.
      DirContext ctx = new InitialDirContext(env);
      authenticated = true;
      try {
        // A failure while closing is ignored because the bind has already succeeded.
        ctx.close();
      }
      catch ( NamingException ne ) {
      }
    }

    // we will have a javax.naming.AuthenticationException thrown if the login
    // failed, so just trap it and leave it be...

    catch ( AuthenticationException ae ) {
    }

    // Only AuthenticationException becomes false; CommunicationException and other
    // NamingExceptions propagate, which lets the public authenticate fail over to the next server.
    return authenticated;
  }

  private List<LDAPRecord> executeQuery( String baseURL, String query, String []returnAttributes )
  throws NamingException {

    // No principal or credentials are set, so searches run anonymously, and each call opens and
    // closes its own connection.
    Hashtable<String, Object> environment = new Hashtable<String, Object>();

    environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );

    environment.put( Context.PROVIDER_URL, baseURL );

    // Referrals returned by the server are followed instead of being raised as exceptions.
    environment.put( Context.REFERRAL, "follow" );

    DirContext dirContext = new InitialDirContext( environment );
    NamingEnumeration<SearchResult> namingEnumeration = null;
    try {

      // Subtree scope under the base; count and time limits of 0 mean no limit; a null attribute
      // array returns all attributes; the two true flags return entry objects and dereference
      // links.
      SearchControls searchControls = new SearchControls( SearchControls.SUBTREE_SCOPE,
                                                          0,
                                                          0,
                                                          returnAttributes,
                                                          true,
                                                          true );

      List<LDAPRecord> rtn = new ArrayList<LDAPRecord>();

      namingEnumeration = dirContext.search( getBase(),
                                             query,
                                             searchControls );

      // A NamingException from hasMore or next leaves the method, and the finally blocks still
      // close both handles.
      while ( namingEnumeration != null && namingEnumeration.hasMore() ) {
        SearchResult searchResult = namingEnumeration.next();
        debug.msg("------------------------\ndn: " + searchResult.getName() + "\n");
        rtn.add(new LDAPRecord(searchResult));
      }

      return rtn;
    }
    finally {
      // The nested finally closes the context even when closing the enumeration throws.
      try {
        if ( namingEnumeration != null ) {
          namingEnumeration.close();
        }
      }
      finally {
        dirContext.close();
      }
    }
  }


  private String purifyUID( String input ) {

    // This is a plain RuntimeException, not InvalidUIDException, so callers of
    // getEmployeeIdFromUID can receive either type.
    if ( !StringUtil.isSet(input) ) {
      throw new RuntimeException("No UID was specified!?");
    }

    String uid = input;

    Matcher matcher = DOMAIN_PATTERN.matcher(uid);
    // matches() requires the whole string to fit the pattern, so a bare jdoe is returned
    // unchanged.
    if ( matcher.matches() ) {
      uid = matcher.group(1);
    }

    return uid;
  }

  // escapes the characters that have a special meaning in an LDAP search filter value
  private static String escapeFilterValue( String value ) {
    if ( value == null ) {
      return null;
    }
    // Each special character becomes a backslash and its two-digit hex code, e.g. a(b* becomes
    // a\28b\2a, while every other character is copied as is.
    StringBuilder sb = new StringBuilder();
    for ( char c : value.toCharArray() ) {
      switch ( c ) {
        case '\\': sb.append("\\5c"); break;
        case '*':  sb.append("\\2a"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

}
