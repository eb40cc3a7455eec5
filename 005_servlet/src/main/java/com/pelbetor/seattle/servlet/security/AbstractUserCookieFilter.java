package com.pelbetor.seattle.servlet.security;

import com.pelbetor.PelbetorLDAP;
import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.security.ldap.LDAPClient;
import com.pelbetor.seattle.security.siteminder.SiteMinder;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.service.link.AbstractAuthenticationLink;
import com.pelbetor.seattle.service.link.AbstractSiteMinderLogoffLink;
import com.pelbetor.seattle.service.link.AbstractSiteMinderUserDetectLink;
import com.pelbetor.seattle.servlet.AmgnServletContext;
import com.pelbetor.seattle.servlet.ServletUtil;
import com.pelbetor.seattle.servlet.SuperHttpServletRequest;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.AppMode;
import com.pelbetor.seattle.util.BooleanUtil;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.HttpUtil;
import com.pelbetor.seattle.util.MapUtil;
import com.pelbetor.seattle.util.MutInt;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.EmailCentral;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A filter that intercepts all requests, extracts an encrypted cookie if it is
 * present and puts an <code>PelbetorUser</code> object into the session. If no
 * cookie was found, it attempts to authenticate using the SiteMinder
 * Single Sign On platform. If that succeeds, it creates a new cookie. The
 * cookie can be used the next time to build the <code>PelbetorUser</code> object.
 */
public abstract class AbstractUserCookieFilter implements Filter {
	/** The attribute name set in the session with an PelbetorUser object.   */ 	
	public static final String    SESSION_USER   = "_User";

	/** 
	 * Equivalent to a servlet parameter. The value of this parameter 
	 * specifies the full path on the host of the directory where the keys are 
	 * located. 
	 */
	public static final String    KEY_DIR       = "key_dir";  

	/** 
	 * Equivalent to a servlet parameter. When this parameter is set to "true", 
	 * logoff processing is triggered. 
	 */
	public static final String    LOGOUT_PARAM  = "logout";   

	/** 
	 * Equivalent to a servlet parameter. When this parameter is set to "true", 
	 * requests are made to the SiteMinder integration servers. 
	 */
	public static final String    TEST_MODE     = "test_mode";
	
	public static final String    DEBUG_MODE    = "debug_mode";

	public static final String    ADD_HEADER_FIELDS = "add_header_fields";

	/** 
	 * Equivalent to a servlet parameter. When an HTTP request's servlet path 
	 * matches this RegExp pattern, <code>UserCookieFilter</code> will immediately
	 * call filterChain.doFilter(request, response), effectively bypassing
	 * itself.
	 */
	public static final String    BYPASS_REGEXP = "bypass_regexp";
	
	/** 
	 * The URL to progate to the SiteMinder authentication intergration server.
	 */
	public static final String    AUTH_BOUNCE_URL  = "auth_bounce_url";

	/** 
	 * The URL to propagate to the SiteMinder user detect intergration server.
	 */
	public static final String    USER_DETECT_URL  = "user_detect_url";

	/** The URL to use for logging off of SiteMinder. */
	private String                mLogoffURL    = null;

	/**
	 * A flag that, when set to <code>true</code>, uses the test SiteMinder 
	 * server. Use "true" for testing and development.
	 * Use "false", which is the default for this flag, in production mode.
	 */
	private boolean mTestMode = false;

	/**
	 * A RegExp pattern to bypass the filter.
	 */
	private Pattern mBypassPattern;
	
	private Map<String, String> mAdditionalHeaders;
	
	/**
	 * Provides run-time information about the application.
	 */
	private AmgnServletContext mServletContext;
	
	/**
	 * UIDs matching this pattern (shared, service and admin accounts) don't
	 * trigger an e-mail when their LDAP lookup fails.
	 */
	private static Pattern sDefaultLDAPLookupBypassPattern =
		Pattern.compile("(^shr\\-|^svc\\-|\\-adm$)");
	
	private Pattern mLDAPLookupBypassPattern = sDefaultLDAPLookupBypassPattern;
	
	/**
	 * An object providing the protocol for getting a value back from SiteMinder.
	 */
	private AbstractAuthenticationLink mAuthentationLink;
	
	/**
	 * For auto-detecting the SiteMinder user.
	 */
	private AbstractSiteMinderUserDetectLink mUserDetectLink;

	/**
	 * Does the SiteMinder logoff shuffle.
	 */
	private AbstractSiteMinderLogoffLink mLogoffLink;
	
	/**
	 * Overrides the default URL when requests are being bounced to the
	 * authentication page, probably because you're running the code locally.
	 */
	private URL mOverriddenAuthBounceURL;
	
	/**
	 * Overrides the default user detect URL.
	 */
	private URL mOverriddenUserDetectURL;

	/**
	 * The class name.
	 */
	private static final String CLASS_NAME = UserCookieFilter.class.getName();

	/** The session attribute used to count authentication attempts. */
	private static final String COUNTER_ATTR = CLASS_NAME + "_counter";

	/** The counter threshold, above which the request is aborted.  */
	private static final int TIMES_THROUGH_THRESHOLD = 3;

	private static final String NL = StringUtil.newLine;
	
	/**
	 * The argument caching mechanism.
	 */
	private static final String ARG_CACHE = "arg_cache";
	private static final String SESSION_ARG_CACHE_PREFIX = "ARG_CACHE_";

	/**
	 * The current cache counter. Used in conjunction with <code>ARG_CACHE</code>.
	 */
	private int mArgCacheCounter = 1;

	/**
	 * The internal contact list that will be used for users to send e-mail to
	 * .. hopefully!
	 */
	private List<PelbetorUser> mContactList = new ArrayList<PelbetorUser>(5);

	/**
	 * The default uid of the contact, used when the application doesn't
	 * specify a primary contact.
	 */
	private static final String DEFAULT_CONTACT_UID = "jdoe";

	/**
	 * A debugging tool. Turn on to see trace messages.
	 */
	private static Debug debug = Debug.getInstance();
	
	/**
	 * Adds an AuthenticationLink to this user filter.
	 * @param link the link that this filter will use to get a user Id.
	 * @return this filter for chaining.
	 */
	public AbstractUserCookieFilter setAuthenticationLink(AbstractAuthenticationLink link) {
		mAuthentationLink = link;
		// The link takes the current mode now, and setTestMode later re-applies the mode to every
		// link already set, so either call order ends in the same mode. An override URL is passed
		// on only if init has already read one; init passes it to a link set before it.
		mAuthentationLink.setMode(mTestMode ? ServiceMode.TEST : ServiceMode.PRODUCTION);
		if (mOverriddenAuthBounceURL != null) {
			mAuthentationLink.setLocalOverrideURL(mOverriddenAuthBounceURL);
		}
		return this;
	}

	/**
	 * Sets the user detect link to the specified value.
	 * @param rUserDetectLink a link providing the user detect functionality.
	 * @return this - allows for method chaining
	 */
	public AbstractUserCookieFilter setSiteMinderUserDetectLink(
		AbstractSiteMinderUserDetectLink rUserDetectLink) {

		mUserDetectLink = rUserDetectLink;
		mUserDetectLink.setMode(mTestMode ? ServiceMode.TEST : ServiceMode.PRODUCTION);
		if (mOverriddenUserDetectURL != null) {
			mUserDetectLink.setLocalOverrideURL(mOverriddenUserDetectURL);
		}
		return this;
	}
	
	/**
	 * Sets the link for performing a logoff from the SiteMinder platform.
	 * @param rLogoffLink an object providing the functionality for logging off
	 * via SiteMinder.
	 */
	public AbstractUserCookieFilter setSiteMinderLogoffLink(AbstractSiteMinderLogoffLink rLogoffLink) {
		mLogoffLink = rLogoffLink;
		mLogoffLink.setMode(mTestMode ? ServiceMode.TEST : ServiceMode.PRODUCTION);
		return this;
	}
	
	/**
	 * Accepts as a parameter the location to use for logging off a user in
	 * to the application.
	 * @param rLogoffURL the URL to use for logging off of the SiteMinder
	 * platform.
	 * @return this, allowing method chaining.
	 */
	public AbstractUserCookieFilter setLogoffURL(String rLogoffURL) {
		mLogoffURL = rLogoffURL;
		return this;
	}

	/**
	 * Sets the directory to use for reading and writing the encryption keys
	 * to be used in the app.
	 * @param rKeyDir the directory having the encrytpion/decrytion keys for 
	 * this application.
	 * @return this, allowing for method chaining.
	 */
	public AbstractUserCookieFilter setKeyDir(File rKeyDir) {
		// The directory goes to UserCookie through a static call and is not kept in this filter.
		UserCookie.setDefaultKeyDir(rKeyDir);
		return this;
	}

	/**
	 * Set the bypass pattern using a RegExp String.
	 * @param rPattern RegExp pattern of file names to skip. If the HttpServletRequest 
	 * {code}getServletPath(){code} matches this pattern, the filter will allow the 
	 * HttpServletRequest to go on to <code>doFilter</code>.
	 * @return this for chaining
	 */
	public AbstractUserCookieFilter setBypassRegExp(String rPattern) {
		// The pattern is cleared first, so an unset argument leaves no path bypassed.
		mBypassPattern = null;
		if (StringUtil.isSet(rPattern)) {
			mBypassPattern = Pattern.compile(rPattern);
		}
		return this;
	}

	/**
	 * Sets the pattern of UIDs whose failed LDAP lookup sends no e-mail. An unset argument also
	 * drops the default pattern, so every failure is mailed.
	 */
	public AbstractUserCookieFilter setLDAPBypassRegExp(String rPattern) {
		mLDAPLookupBypassPattern = null;
		if (StringUtil.isSet(rPattern)) {
			mLDAPLookupBypassPattern = Pattern.compile(rPattern);
		}
		return this;
	}

	/**
	 * Adds an additional header to the specified HttpServletRequest. These are
	 * typically taken from an instance of PelbetorUser
	 * @param rFieldName the header name we are sending to the servlet.
	 * @param rValue the value to set to <code>rFieldName</code>. Any values in
	 * the form <code>$MANAGER</code> will be read from the user's LDAP attributes.
	 * @return this, allowing for method chaining.
	 */
	public AbstractUserCookieFilter addHeaderField(String rFieldName, String rValue) {
		// The map is created on first use. Adding a name again replaces its earlier value.
		if (null == mAdditionalHeaders) {
			mAdditionalHeaders = new HashMap<String, String>();	
		}
		mAdditionalHeaders.put(rFieldName, rValue);
		return this;
	}
	
	/**
	 * Contacts receive the LDAP failure mail and are listed, in the order added, on the
	 * authentication error page.
	 */
	public AbstractUserCookieFilter addContact(PelbetorUser rUser) {
		mContactList.add(rUser);
		return this;
	}
	
	/**
	 * <p>Turns on the test mode, meaning that the filter will go against our
	 * "test" SiteMinder integration servers.</p>
	 * 
	 * @param rTestMode <code>true</code> to go against the SiteMinder 
	 * integration servers, <code>false</code> otherwise.
	 * @return this, allowing for method chaining.
	 */
	public AbstractUserCookieFilter setTestMode(boolean rTestMode) {
		mTestMode = rTestMode;
		if (mAuthentationLink != null) {
			mAuthentationLink.setMode(mTestMode ? ServiceMode.TEST : ServiceMode.PRODUCTION);
		}
		if (mUserDetectLink != null) {
			mUserDetectLink.setMode(mTestMode ? ServiceMode.TEST : ServiceMode.PRODUCTION);
		}
		if (mLogoffLink != null) {
			mLogoffLink.setMode(mTestMode ? ServiceMode.TEST : ServiceMode.PRODUCTION);
		}
		return this;
	}

	/**
	 * True enables tracing for the runtime class, this class and SiteMinder, with dates. False
	 * turns debug output off.
	 */
	public AbstractUserCookieFilter setDebugMode(boolean rDebugMode) {
		if (rDebugMode) {
			debug.enable(getClass());
			debug.enable(AbstractUserCookieFilter.class);
			debug.enable(SiteMinder.class);
			debug.enableUseDate();
		}
		else {
			debug.disable();
		}
		return this;
	}
	
	/**
	 * Reads the keydir from within the <code>FilterConfig</code> and calls
	 * <code>setKeyDir<code> if it is not null.
	 * @param rFilterConfig the <code>FilterConfig</code> used to decide what
	 * keys to use in decrypting and encrypting <code>UserCookie</code> objects.
	 * @throws ServletException when there is a problem with initialization.
	 */
	public void init(FilterConfig rFilterConfig) throws ServletException {
		// Debug runs first so that the messages logged later in init are printed when debug_mode
		// is on.
		initDebug(rFilterConfig);
		mServletContext = new AmgnServletContext(rFilterConfig.getServletContext());
		// The contact is looked up unless the application mode is OFFLINE. A failed lookup only
		// prints the trace and leaves the contact list as it was.
		if (null == mServletContext.getAppMode() || mServletContext.getAppMode() != AppMode.OFFLINE) {
			String contactUid = DEFAULT_CONTACT_UID;
			if (StringUtil.isSet(mServletContext.getPrimaryContactUID())) {
				contactUid = mServletContext.getPrimaryContactUID();
			}
			try {
				addContact(new LDAPClient().getPelbetorUser(contactUid));
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		String keyDir = rFilterConfig.getInitParameter(KEY_DIR);
		if (keyDir != null) {
			setKeyDir(new File(keyDir));
		}
		
		String logoffURL = rFilterConfig.getInitParameter("logoffURL");
		if (logoffURL != null) {
			setLogoffURL(logoffURL);
		}

		String testMode = rFilterConfig.getInitParameter(TEST_MODE);
		debug.msg("String version of testMode: " + testMode);
		if (testMode != null) {
			// A subclass constructor has already set the links, so this re-applies the configured
			// mode to them.
			setTestMode(BooleanUtil.valueOf(testMode));
			debug.msg("boolean version of testMode: " + mTestMode);
		}

		String headerFields = rFilterConfig.getInitParameter(ADD_HEADER_FIELDS);
		if (StringUtil.isSet(headerFields)) {
			// A fresh map replaces any headers added through addHeaderField before init.
			// "X-App:reports; X-Env:test" yields X-App=reports and X-Env=test.
			mAdditionalHeaders = new HashMap<String, String>();
			String[] headers = headerFields.split(";\\s*");
			for (String header : headers) {
				String[] splits = header.split(":", 2);
				if (splits.length < 2) {
					continue;
				}
				addHeaderField(splits[0], splits[1]);
				debug.msg("Additional header: " + StringUtil.singleQuote(splits[0]));
			}
		}

		String bypassRegExp = rFilterConfig.getInitParameter(BYPASS_REGEXP);
		if (StringUtil.isSet(bypassRegExp)) {
			setBypassRegExp(bypassRegExp);
			debug.msg("Bypass pattern set to : " + bypassRegExp);
		}
		
		String authBounceURL = rFilterConfig.getInitParameter(AUTH_BOUNCE_URL);
		// A malformed URL is printed and ignored, leaving the link's default. The override is
		// applied here to a link set before init, and setAuthenticationLink applies it to any link
		// set later.
		if (StringUtil.isSet(authBounceURL)) {
			try {
				mOverriddenAuthBounceURL = new URL(authBounceURL);
				if (mAuthentationLink != null) {
					mAuthentationLink.setLocalOverrideURL(mOverriddenAuthBounceURL);
				}
			}
			catch (MalformedURLException exception) {
				exception.printStackTrace();
			}
		}
		
		String userDetectURL = rFilterConfig.getInitParameter(USER_DETECT_URL);
		if (StringUtil.isSet(userDetectURL)) {
			try {
				mOverriddenUserDetectURL = new URL(userDetectURL);
				if (mUserDetectLink != null) {
					mUserDetectLink.setLocalOverrideURL(mOverriddenUserDetectURL);
				}
			}
			catch (MalformedURLException exception) {
				exception.printStackTrace();
			}
		}

		debug.msg(CLASS_NAME + " initialized!");
	}

	/**
	 * Find the <code>PelbetorUser</code> object and set it as an attribute in the
	 * session.
	 * @param rRequest the <code>ServletRequest</code> for which we look up a
	 * user in either a cookie or the session.
	 * @param rResponse the <code>ServletResponse</code> used to send requests
	 * to the SSO server via SiteMinder. 
	 * @param rFilterChain the <code>FilterChain</code> to be invoked upon
	 * extracting the encrypted cookie, SiteMinder session cookie, or the 
	 * cookie from the session.
	 * @throws IOException when a problem occurs reading or writing the 
	 * encrypted cookie or the SiteMinder cookie.
	 * @throws ServletException when a servlet problem is encountered.
	 */
	public void doFilter(	
		ServletRequest rRequest,  
		final ServletResponse rResponse,  
		final FilterChain rFilterChain) 
	throws
		IOException, ServletException {	

		// Only HTTP requests and responses are handled. Anything else fails these casts with
		// ClassCastException.
		HttpServletRequest  servletRequest  = (HttpServletRequest)  rRequest;
		HttpServletResponse servletResponse = (HttpServletResponse) rResponse;

		// getSession() creates a session when none exists.
		final HttpSession session = servletRequest.getSession();  

		// Logout is checked before the bypass pattern, so logout=true is honoured on bypassed
		// paths as well.
		if (logoutRequested(servletRequest))  {
			logout(servletRequest, servletResponse);
			return;
		}

		// If this path matches the bypass pattern, don't do anything.
		if (mBypassPattern != null && mBypassPattern.matcher(servletRequest.getServletPath()).find()) {
			debug.msg("Skipping authentication for " + servletRequest.getServletPath());	
		}
		// Authenticate unless the application is in offline mode.
		else if (
			mServletContext == null || mServletContext.getAppMode() == null
			|| mServletContext.getAppMode() != AppMode.OFFLINE
				) {
			// Grab the user object from the session, as set in the authentication filter.
			PelbetorUser userObject = null;
			// This serialises the check-and-create among concurrent requests sharing this session
			// object, so only one of them builds the cookie and stores the user.
			synchronized (session) {
				
				// Did they put a PelbetorUser object in there yet?
				userObject = getUserObject(session);
		
				if (null == userObject) {  // No user object in there. Let's try again.
		
					debug.msg("No user object in the session.");
		
					// Read cookie manually, since the request hasn't been wrapped with
					// with our custom security role handling code yet.
		
					UserCookie cookie = UserCookie.extract(servletRequest);
		
					// See if there is still a SiteMinder cookie present. If there isn't,
					// the user either went directly to the application or the current session has expired.
					Cookie userCookie = getSiteMinderAuthCookie(servletRequest);
		
					// If there is no SiteMinder cookie present, send the user
					// to SiteMinder for authentication.
					if (null == userCookie) {
						debug.msg("No SiteMinder cookie.");
						// The response is now a redirect or an error page, so the filter chain is
						// not called.
						handleNullSiteMinderCookie(servletRequest, servletResponse, session);
						return;
					}
		
					// Found the SiteMinder cookie but no application cookie:
					// validate the SiteMinder cookie.
					if (null == cookie) {
						debug.msg("No AWA-BIOINFO cookie.");
						String userId = null;
						try {
							userId = testSiteMinderCookie(userCookie);
						}
						catch (AWASecurityException e) {
							debug.msg("Validation of the siteminder cookie failed: " + e.getMessage());
							// Unlike the path with no SiteMinder cookie, this redirect leaves the
							// attempt counter untouched.
							authenticateViaSiteMinder((HttpServletRequest) rRequest, (HttpServletResponse) rResponse);
							return;
						}
		
						// Now we have a user ID (as validated by SiteMinder). 
						// Let's create a new cookie!
						cookie = createUserCookie(userId, servletRequest, rResponse);
					}
			
					// We have a cookie. Is there is a user object in it?
					userObject = cookie.getUserObj();
		
					if (session != null) {
						debug.msg("Putting PelbetorUser object in the session.");
						session.setAttribute(SESSION_USER,userObject);
						// A successful login resets the attempt counter used by
						// handleNullSiteMinderCookie.
						session.removeAttribute(COUNTER_ATTR);
					}
				}
			}
	
			// Retrieve cached parameters from the session
			if (rRequest.getParameter(ARG_CACHE) != null && session != null) {
				debug.msg("Retrieving cached parameters from the session.");
				// The key is the prefix plus the number sent back in arg_cache, e.g.
				// "ARG_CACHE_7".
				String sessionKey = SESSION_ARG_CACHE_PREFIX + rRequest.getParameter(ARG_CACHE);
				Map paramMap = (Map) session.getAttribute(sessionKey);
				if (MapUtil.isSet(paramMap)) {
					rRequest = new SuperHttpServletRequest((HttpServletRequest) rRequest);
					for (Iterator iterator = paramMap.keySet().iterator(); iterator.hasNext();) {
						String paramName = (String) iterator.next();
						debug.msg("Setting " + StringUtil.singleQuote(paramName) + " => " 
								+ StringUtil.join((String[]) paramMap.get(paramName), ",\n"));
						((SuperHttpServletRequest) rRequest).setParameter(
												paramName, (String[]) paramMap.get(paramName));
					}
					// The cached entry is removed after use, so a repeated arg_cache URL finds
					// nothing and passes the request unchanged.
					session.removeAttribute(sessionKey);
				}
			}
			
			// We definitely don't set headers in Offline mode.
			if (MapUtil.isSet(mAdditionalHeaders)) {
				// A request already wrapped for the cached arguments takes the headers as well.
				if (!(rRequest instanceof SuperHttpServletRequest)) {
					rRequest = new SuperHttpServletRequest((HttpServletRequest) rRequest);
				}
				Iterator iterator = mAdditionalHeaders.keySet().iterator();
				while (iterator.hasNext()) {
					String headerName = (String) iterator.next();
					String value = mAdditionalHeaders.get(headerName);
					// "$NAME" is resolved with PelbetorLDAP.valueFromString("NAME") on the user. If
					// that attribute is unset, the literal "$NAME" text is sent.
					if (value.startsWith("$")) {
						String ldapValue = userObject.get(
								PelbetorLDAP.valueFromString(value.substring(1)));
						if (StringUtil.isSet(ldapValue)) {
							value = ldapValue;
						}
					}
					((SuperHttpServletRequest) rRequest).setHeader(headerName, value);
					debug.msg("Setting header " 
							+ StringUtil.singleQuote(headerName)
							+ " => " + StringUtil.singleQuote(value));
				}
			}
			
		}
		else { // Offline mode!!!
			// A mock user is stored only when the session has none, and it takes the offline UID
			// when one is configured.
			if (session != null && null == session.getAttribute(SESSION_USER)) {
				// Fake an PelbetorUser object. We're working in offline mode!
				PelbetorUser mockUser = ServletUtil.getOfflineMockUser();
				if (StringUtil.isSet(mServletContext.getOfflineUserUID())) {
					mockUser.setUID(mServletContext.getOfflineUserUID());
				}
				session.setAttribute(SESSION_USER, mockUser);
			}
			debug.msg("Offline mode. Authentication skipped for " 
							+ servletRequest.getRequestURI());
		}

		// A null chain ends processing here.
		if (rFilterChain != null) {
			rFilterChain.doFilter(rRequest, rResponse);
		}
	}
	
	/**
	 * Returns null when there is no user. getSession() throws IllegalStateException if it must
	 * create a session after the response is committed, and that case also returns null.
	 */
	public static PelbetorUser getUserObject(HttpServletRequest rRequest) {
		PelbetorUser userObj = null;
		try {
			HttpSession sess = rRequest.getSession();;
			if (sess != null) {
				userObj = getUserObject(sess);;
			}
		}
		catch (IllegalStateException exception) {
			// ignore
		}
		return userObj;
	}

	/**
	 * Does nothing.
	 */
	public void destroy() {}
	
	private void initDebug(FilterConfig rFilterConfig) {
		String debugMode = rFilterConfig.getInitParameter(DEBUG_MODE);
		if (debugMode != null) {
			setDebugMode(BooleanUtil.valueOf(debugMode));
		}
	}

	/**
	 * A logout needs a non-empty value that BooleanUtil reads as true.
	 */
	private boolean logoutRequested(HttpServletRequest rRequest) {
		String logoutParam = rRequest.getParameter(LOGOUT_PARAM);
		return StringUtil.isSet(logoutParam) && BooleanUtil.valueOf(logoutParam);
	}

	/**
	 * Removes the cookie and invalidates the session.
	 */
	private void logout(HttpServletRequest rRequest, HttpServletResponse rResponse) 
		throws IOException {
		
		// Remove the user cookie!
		UserCookie.remove(rResponse);
		HttpSession session = rRequest.getSession();
		if (session != null) {
			session.removeAttribute(SESSION_USER);
			session.invalidate();
		}

		// Do the normal SiteMinder logoff thing.
		String logoffURL = rRequest.getParameter("logoffURL");
		// A logoffURL parameter is used only for a relative path or a corporate host. Anything
		// else falls back to the configured URL.
		if (null == logoffURL || !isLogoffTargetInDomain(logoffURL)) {
			logoffURL = mLogoffURL;
		}
		rResponse.sendRedirect(mLogoffLink.getLink(logoffURL).toString());
	}

	/**
	 * Accepts relative paths and http(s) URLs whose host lies in the corporate domain.
	 */
	private boolean isLogoffTargetInDomain(String rURL) {
		try {
			URI uri = new URI(rURL);
			String host = uri.getHost();
			String scheme = uri.getScheme();
			if (null == host) {
				// With no host, the URL passes only when it has neither a scheme nor an authority,
				// which rules out "javascript:" forms and authorities whose host could not be
				// parsed.
				return null == scheme && null == uri.getRawAuthority();
			}
			// The suffix includes the leading dot and is compared in lower case, so
			// "A.CORP.EXAMPLE" passes and "xcorp.example" does not.
			return (null == scheme || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host.toLowerCase().endsWith(".corp.example");
		}
		catch (URISyntaxException exception) {
			return false;
		}
	}

	/**
	 * Grabs the {@code PelbetorUser} object from the {@code HttpSession}.
	 * @param rSession the session for the current {@code HttpServletRequest}.
	 * @return the object set in the session (hopefully). If the session was null,
	 * this value will also be null.
	 */
	private static PelbetorUser getUserObject(HttpSession rSession) {
		PelbetorUser userObj = null;
		if (rSession != null) {
			// Did they put a PelbetorUser object in there yet?
			synchronized (rSession) {
				// Re-entrant when called from doFilter's block on the same session.
				userObj = (PelbetorUser) rSession.getAttribute(SESSION_USER);
			}
		}
		return userObj;
	}

	/**
	 * Given a UID, looks the user up in LDAP and writes a new user cookie to
	 * the response.
	 */
	private UserCookie createUserCookie(String rUID, HttpServletRequest rRequest, ServletResponse rResponse) {
		PelbetorUser pelbetorUser = getPelbetorUserFromLDAP(rUID, rRequest);
		UserCookie userCookie = new UserCookie(pelbetorUser);
		userCookie.write((HttpServletResponse) rResponse);
		return userCookie;
	}

	private PelbetorUser getPelbetorUserFromLDAP(String rUID, HttpServletRequest rRequest) {
		
		PelbetorUser pelbetorUser = null;
		try {
			pelbetorUser = new LDAPClient().getPelbetorUser(rUID);
		}
		catch (Exception exception) {
			// When the LDAP lookup fails, the request continues with a user holding only the UID,
			// client host and OS.
			pelbetorUser = new PelbetorUser();
			pelbetorUser.setUID(rUID);
			// By default, UIDs such as "shr-x", "svc-x" and "x-adm" match the bypass pattern and
			// are not mailed.
			if (null == mLDAPLookupBypassPattern 
				|| !mLDAPLookupBypassPattern.matcher(rUID).find()) {
				
				mailLDAPException(rUID, rRequest, exception); 
			}
		}
		// Client host and OS are set on both the LDAP and fallback paths.
		pelbetorUser.setClientHost(rRequest.getRemoteHost());
		pelbetorUser.setClientOS(HttpUtil.getOSFromUserAgentString(
			rRequest.getHeader("User-Agent")));
		
		return pelbetorUser;
	}

	private void mailLDAPException(
			String rUID, HttpServletRequest rRequest, Exception rException) {
		
		// With no contacts, no mail is sent and the exception goes unreported.
		if (CollectionUtil.isSet(mContactList)) {
			// Initialize text data.
			StringBuilder sBuf = new StringBuilder();
			// Include in message:
			//   1. Date
			//   2. User name
			//   3. URL being accessed
			//   4. 'Client' string with the remote host
			sBuf.append(new Date() 
							+ ": Couldn't get user info for '" + rUID + "' from LDAP when trying to access '"
								+ rRequest.getRequestURL() + "'!" + NL);
			sBuf.append("Client: " + rRequest.getRemoteHost() + NL);
			sBuf.append(ExceptionUtil.getStackTrace(rException));
	
			Email mail = EmailCentral.createEmail(); 
			for (PelbetorUser contact : mContactList) {
				mail.addRecipient(contact.getEmail()); 
			}
			mail.setSubject("LDAP lookup failure in UserCookieFilter!");
			mail.setBody(sBuf.toString());
			try {
				mail.send();
			}
			catch (Exception exception2) {
				rException.printStackTrace();
				exception2.printStackTrace();
			}
		}
	}

	private void handleNullSiteMinderCookie(HttpServletRequest rRequest, 
											HttpServletResponse rResponse,
											HttpSession rSession) 
		throws IOException {
		
		// Check whether this request was made in the expected domain.
		if (!urlInCorrectDomain(rRequest)) {
			// Requests outside the corporate domain get the error page at once, before the counter
			// is consulted.
			screamAndInvalidateSession(rResponse, rRequest);
			return;
		}

		// Reaching this point means that neither the SiteMinder cookie nor
		// the application cookie is present. Either the user is bouncing
		// between the application and SiteMinder's authorization pages, or
		// the URL was entered directly into the browser.
		// Maintain a counter in the session of how many times they've been
		// through this cycle. Past the threshold, show an error and
		// invalidate the session!
		if (rSession != null && !rSession.isNew()) {
			// Start the counter if it isn't in the session yet.
			MutInt counter = (MutInt) rSession.getAttribute(COUNTER_ATTR);
			if (counter == null) {
				rSession.setAttribute(COUNTER_ATTR, new MutInt(1));	
			}
			else if (counter.value > TIMES_THROUGH_THRESHOLD) {
				
				screamAndInvalidateSession(rResponse, rRequest);
				return;
			}
			else { // Increment the counter.
				counter.value++;
			}
		}

		authenticateViaSiteMinder(rRequest, rResponse);
	}

	private String testSiteMinderCookie(Cookie rUserCookie) throws AWASecurityException {
		debug.msg("Testing the SiteMinder cookie...");

		// Decode URL in order to get special characters back.
		String smCookieString = rUserCookie.getName()+"="+rUserCookie.getValue();
		try {
			// The whole "name=value" string is decoded: %xx escapes are restored and "+" becomes a
			// space.
			smCookieString = URLDecoder.decode(smCookieString, "UTF-8");
		}
		catch (Exception exception) {
			throw new AWASecurityException(exception);
		}
		debug.msg("Decoded the " + rUserCookie.getName() + " cookie.");

		// In test mode, the SiteMinder object uses the user detect
		// link's URL.
		SiteMinder sm = new SiteMinder();
		// Test mode reads the user detect link, so that link must be set before a cookie is
		// tested.
		if (mTestMode) {
			sm.setURL(mUserDetectLink.getLink().toString());
		}

		// Throw an exception if things didn't turn out so good.
		// The exception occurs when there is the session isn't valid.
		return sm.challengeAuthentication(smCookieString);
	}

	private boolean urlInCorrectDomain(HttpServletRequest rRequest) {
		// The suffix may appear anywhere in the URL, including the path or query.
		return rRequest.getRequestURL().toString().indexOf(".corp.example") != -1;
	}

	/**
	 * The error page is written directly, and the session is invalidated, which drops the attempt
	 * counter and any cached arguments.
	 */
	private void screamAndInvalidateSession(HttpServletResponse rResponse, HttpServletRequest rRequest)
		throws IOException {
		
		rResponse.setContentType("text/html");
		rResponse.getWriter().println("<pre>");
		rResponse.getWriter().println("Problem authenticating!");
		rResponse.getWriter().println("Please make sure that the URL you are using is an 'corp.example' address");
		rResponse.getWriter().println("and that your browser has cookies enabled!");
		rResponse.getWriter().println("You could also try refreshing the current page.");
		rResponse.getWriter().println("If all else fails, shutdown your browser and start again.");
		rResponse.getWriter().println();
		
		if (CollectionUtil.isSet(mContactList)) {
			rResponse.getWriter().println("For help, contact:");
			rResponse.getWriter().println();
			
			// Print the names and phone #'s for the list of contacts.
			int count = 0;
			for (PelbetorUser contact : mContactList) {
				// The first contact is indented five spaces and each later one is prefixed with "
				// or ".
				rResponse.getWriter().print(count++ != 0 ? "  or " : "     ");
				rResponse.getWriter().println(
					"<a href='" + contact.getCorporateInfoURL() + "'>"
									+ contact.getPreferredName() + " " + contact.getSurname() + "</a>"
										+ " at x" + contact.getPhoneExtension());
			}
		}
		rResponse.getWriter().println("</pre>");

		if (rRequest.getSession() != null) {
			rRequest.getSession().invalidate();
		}
	}

	/**
	 * Redirects to the Authentication Bounce Page.
	 * @throws IOException
	 */
	private void authenticateViaSiteMinder(HttpServletRequest rRequest, HttpServletResponse rResponse) throws IOException {

		// Get the current page the user is visiting; the Authentication Authority will
		// bounce back to this page.
		StringBuffer strBuff = rRequest.getRequestURL();

		// Append the query string to the strBuff, if there is one.
		if (StringUtil.isSet(rRequest.getQueryString())) {
			// The query string is kept so that SiteMinder returns the user to the same URL.
			strBuff.append("?"+rRequest.getQueryString());
		}
		
		// Cache POST arguments in the session so they survive the redirect.
		if (    rRequest.getMethod().equalsIgnoreCase("POST") 
			&& MapUtil.isSet(rRequest.getParameterMap())) {
			
			try {
				debug.msg("Caching arguments in the session for later retrieval.");
				// The counter belongs to this filter instance and is shared by all sessions, and
				// the first cache is numbered 1.
				int cacheNumber = mArgCacheCounter++;
				HttpSession session = rRequest.getSession();
				if (session != null) {
					session.setAttribute(
						SESSION_ARG_CACHE_PREFIX + cacheNumber, ServletUtil.extractParameters(rRequest));
					// "/page?x=1" becomes "/page?x=1&arg_cache=1", and "/page" becomes
					// "/page?arg_cache=1".
					strBuff.append(strBuff.indexOf("?") < 0 ? "?" : "&");
					strBuff.append(ARG_CACHE + "=" + cacheNumber);
				}
			}
			catch (Exception exception) {
				// If caching fails, the trace is printed and the redirect proceeds without the
				// cached arguments.
				exception.printStackTrace();
			}
		}

		// Send a redirect to the authentication page.
		String redirectURL = mAuthentationLink.getLink(strBuff.toString()).toString();
		debug.msg("Redirecting to '" + redirectURL + "'");
		rResponse.sendRedirect(redirectURL);
	}

	/**
	 * Hunts through cookies in this request to see if any of them contain a
	 * cookie set by SiteMinder, which is used on SSO enabled servers.
	 * @param rRequest the HttpServletRequest to look for the SiteMinder cookie.
	 * @return if present, the SiteMinder cookie; otherwise <code>null</code>.
	 */
	private static Cookie getSiteMinderAuthCookie(HttpServletRequest rRequest) {
		Cookie userCookie = null;
		Cookie cookies[] = rRequest.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first SMSESSION cookie decides. The value "LOGGEDOFF" ends the search and
				// counts as no cookie.
				if (cookie.getName().equals("SMSESSION")) {
					// Logged off.
					if (cookie.getValue().equals("LOGGEDOFF")) {
						debug.msg("SMSESSION=LOGGEDOFF");
						break;
					}
					userCookie = cookie;
					break;	
				}
			}
		}
		return userCookie;
	}
}
