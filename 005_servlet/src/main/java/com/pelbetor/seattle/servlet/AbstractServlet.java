package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.security.ldap.LDAPClient;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.service.servicestation.ServiceRegistrar;
import com.pelbetor.seattle.servlet.usage.AppUsage;
import com.pelbetor.seattle.servlet.usage.AppUsageUtil;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.AppMode;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.LogLevel;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.EmailCentral;
import com.pelbetor.seattle.util.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractServlet extends HttpServlet {
	
	public static final String TEST			= "test";
	public static final String DEBUG		= "debug";
	public static final String REGISTER		= "register";
	public static final String UNREGISTER	= "unregister";
	public static final String PRODUCTION	= "production";
	public static final String _IMAGE		= "_image";
	public static final String AWACS		= "AWACS";
	
	protected static final String SESSION_TEST	= "_Test";
	protected static final String SESSION_DEBUG	= "_Debug";
		
	private AmgnServletContext mServletContext;
	private AppMode mAppMode;
	private File mFileUploadRootDir;
	private Class mErrorPageMakerClass = DefaultErrorPageMaker.class;
	private PelbetorUser mPrimaryContact;
	private Set<String> mErrorEmailRecipients = new HashSet<String>();
	private boolean mAppUsageLoggingEnabled;
	private ServletLog mLog;
	private ServiceRegistrar mServiceRegistrar;
	private static AbstractServlet sInstance;
	
	private static String DEFAULT_EMAIL = "error-alerts@mail.example";
	
	private static Debug debug = Debug.getInstance();
	
	public abstract String getServletURLBase();
	public abstract void initServlet();
	public abstract void dispatch(HttpServletRequest request, HttpServletResponse response) throws Throwable;

	/**
	 * The servlet's service, which names it in logs, usage rows and ServiceStation registration.
	 * A subclass supplies it; the default, null, means no service is assigned.
	 */
	public BioinfoService getService() {
		return null;
	}
	
	public void init() {
		sInstance = this;
		mLog = new ServletLog(System.out);
		if (getService() != null) {
			mLog.setAppName(getService().toString());
		}
		if (getServletContext().getAppMode() != null) {
			setAppMode(getServletContext().getAppMode());
		}
		setEmailOnErrorList(getServletContext().getEmailOnErrorList());
		setPrimaryContact(getServletContext().getPrimaryContact());
		if (getServletContext().getFileUploadRootDir() != null) {
			setFileUploadRootDir(getServletContext().getFileUploadRootDir());
		}
		initServlet();
		if (!CollectionUtil.isSet(getEmailOnErrorList()) && getAppMode() == AppMode.PROD) {
			addErrorEmailRecipient(DEFAULT_EMAIL);
		}
		
		// If the application is working off-line, never log. Or, if no Bioinfo
		// service is currently assigned to the servlet, never log.
		if (getAppMode() != AppMode.OFFLINE && null != getService()) {
			mAppUsageLoggingEnabled = getServletContext().getAppUsageLoggingEnabled();
		} else {
			mAppUsageLoggingEnabled = false;
		}
	}
	
	public static synchronized AbstractServlet getInstance() {
		if (null == sInstance) {
			try {
				// The servlet class is the caller's: index 0 is getStackTrace and 1 is this method.
				((AbstractServlet)Class.forName(Thread.currentThread().getStackTrace()[2].getClassName()).getConstructor().newInstance()).init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sInstance;
	}
	
	public void destroy() {
		if (mServiceRegistrar != null) {
			mServiceRegistrar.unregister();
		}
		
		if (mAppUsageLoggingEnabled) {
			AppUsage.destroy();
		}
	}
	
	/**
	 * Note: to access "context.xml" parameters, use getServletContext() to get the
	 * unique AmgnServletContext instance. If you use HttpServlet.getServletContext() 
	 * to get the 'raw' context, behavior will be funny!
	 */
	@Override
	public AmgnServletContext getServletContext() {
		if (null == mServletContext) {
			ServletContext context = null;
			try {
				context = super.getServletContext();
			} catch (NullPointerException e) { // without a config
				debug.msg("No servlet context was available:\n" + ExceptionUtil.getStackTrace(e));
			} catch (IllegalStateException e) { // without a config, from the 2.5 API
				debug.msg("No servlet context was available:\n" + ExceptionUtil.getStackTrace(e));
			}
			mServletContext = new AmgnServletContext(context);
		}
		return mServletContext;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		Throwable caughtEx = null;
		Date before = new Date();

		try {
			request = new SuperHttpServletRequest(request, mFileUploadRootDir);
			configureRegistrar(request);
			sniffForTestAndDebugModes(request);
			String awacsParamVal = request.getParameter(AWACS);
			String imageParamVal = request.getParameter(_IMAGE);
			if (awacsParamVal != null && session.isNew()) {
				session.setMaxInactiveInterval(30);
			}
			if (imageParamVal != null) {
				displayResourceImage(imageParamVal, response);
			} else {
				dispatch(request, response);
			}
		} catch (ExpiredSessionException e) {
			try {
				if (mLog != null) {
					mLog.addEntryWithHostname(request, "Expired session exception thrown.");
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			generateErrorPage(request, response, e);
		} catch (RepeatedException e) {
			Throwable rootCause = e;
			if (e.getCause() != null) {
				rootCause = e.getCause();
			}
			if (!inTestMode(session)) {
				logException(request, rootCause);
			}
			generateErrorPage(request, response, rootCause);
		} catch (Throwable caught) { // catch all
			String message = caught.toString();
			boolean isBrokenPipe = message.indexOf("Broken pipe") > 0;
			boolean isClosedSocket = message.indexOf("Socket closed") > 0;
			boolean isConnectionReset = message.indexOf("Connection reset") > 0;
			if (!(isBrokenPipe || isClosedSocket || isConnectionReset)) {
				// unrecognized exception - handle by default method
				caughtEx = caught;
				if (!inTestMode(session)) {
					logException(request, caught);
				}
				generateErrorPage(request, response, caught);
			}
		} finally {
			// Log the request to the app usage table if an error occurred
			// or if the subclass wants this hit logged.
			if (mAppUsageLoggingEnabled && !inTestMode(session) && !inDebugMode(session)) {
				if (caughtEx != null || shouldHitBeLogged(request)) {
					try {
						logAppUsage(request, before, caughtEx);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Sets the primary contact for the application and moves the error email
	 * recipient from the previous contact's address to the new one's.
	 */
	protected void setPrimaryContact(PelbetorUser primaryContact) {
		if (primaryContact != mPrimaryContact) {
			if (mPrimaryContact != null) {
				removeErrorEmailRecipient(mPrimaryContact.getEmail());
			}
			if (primaryContact != null && StringUtil.isSet(primaryContact.getEmail())) {
				addErrorEmailRecipient(primaryContact.getEmail());
			}
			mPrimaryContact = primaryContact;
		}
	}
	
	/**
	 * This method is the companion method to {@link #setPrimaryContact(PelbetorUser)}: 
	 * it allows you to get the primary contact for the application.
	 */
	public PelbetorUser getPrimaryContact() {
		return mPrimaryContact;
	}
	
	public ServletLog getLog() { return mLog; }
	public void setLog(ServletLog log) { mLog = log; }
	
	public void emailException(HttpServletRequest request, Throwable e) {
		if (mLog != null) {
			mLog.addExceptionWithHostname(request, e);
		} else {
			Email email = EmailCentral.createEmail();
			if (CollectionUtil.isSet(getEmailOnErrorList())) {
				email.addRecipients(getEmailOnErrorList());
			} else {
				email.addRecipient(DEFAULT_EMAIL);
			}
			email.setSubject(e.getMessage());
			Date now = new Date();
			email.setBody(now + ":\n\n" + ExceptionUtil.getStackTrace(e));
			try {
				email.send();
			} catch (Exception f) {
				f.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the central collection of "to" email addresses to be sent an error email should one occur.
	 */
	public Collection<String> getEmailOnErrorList() {
		return mErrorEmailRecipients;
	}
	
	/** Returns true if the test attribute is found in the specified session. */
	public static boolean inTestMode(HttpSession session) {
		return session.getAttribute(SESSION_TEST) != null;
	}
	
	/** Returns true if the debug attribute is found in the specified session. */
	public static boolean inDebugMode(HttpSession session) {
		return session.getAttribute(SESSION_DEBUG) != null;
	}
	
	/** Returns true if the current application mode is PRODUCTION. */
	public boolean isProduction() {
		return getAppMode() == AppMode.PROD;
	}
	
	public AppMode getAppMode() {
		return mAppMode;
	}
	
	/**
	 * Sets the application mode. Once a mode has been set, it cannot be
	 * changed to a different one.
	 */
	public void setAppMode(AppMode appMode) {
		if (mAppMode != null && mAppMode != appMode) {
			throw new RuntimeException("Cannot set the app mode to " + appMode.getDisplayName() + ". " +
					"It has already been set to " + mAppMode.getDisplayName());
		} else {
			if (null == mAppMode) {
				debug.msg("AppMode set to " + StringUtil.singleQuote(appMode.name()) + ".");
			}
			mAppMode = appMode;
		}
	}
	
	protected ServletContext getOrigServletContext() {
		return super.getServletContext();
	}
	
	/**
	 * Override this method to define the conditions under which you want the current request to
	 * be logged to the bioinfo app usage table.
	 */
	protected abstract boolean shouldHitBeLogged(HttpServletRequest request);
	
	protected void logAppUsage(HttpServletRequest request, Date before, Throwable caughtEx) {
		new AppUsage(getService().toString(), request, before, caughtEx).log();
	}
	
	protected void setErrorPageMaker(Class errorPageMakerClass) {
		if (errorPageMakerClass != null) {
			if (!IErrorPageMaker.class.isAssignableFrom(errorPageMakerClass)) {
				throw new RuntimeException("The specified class ("+ errorPageMakerClass.getName() +") does not implement the IErrorPageMaker interface!");
			}
			else {
				// Test that we can instantiate it.
				try {
					errorPageMakerClass.getConstructor().newInstance();
				} catch (Exception e) {
					throw new RuntimeException("Problem registering error page maker " + errorPageMakerClass.getName() + "!", e);
				}
			}
		}
		mErrorPageMakerClass = errorPageMakerClass;
	}
	
	/**
	 * Produces the error page using the error page maker class. Make sure you set the maker class BEFORE calling this method.
	 */
	protected void generateErrorPage(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
		if (mErrorPageMakerClass != null) {
			try {
				((IErrorPageMaker)mErrorPageMakerClass.getConstructor().newInstance()).writeResponse(request, response, throwable);
			} catch (Throwable t) {
				logException(request, t);
			}
		}
	}
	
	protected void setFileUploadRootDir(File dir) {
		if (dir != null) {
			if (!dir.exists()) {
				System.err.println("The specified file upload root dir " + StringUtil.singleQuote(dir.getPath()) + " doesn't exist!");
			} else if (!dir.canWrite()) {
				System.err.println("The specified file upload root dir " + StringUtil.singleQuote(dir.getPath()) + " can't be written to!");
			}
		}
		mFileUploadRootDir = dir;
		debug.msg("Set the file upload root dir to " + (dir != null ? StringUtil.singleQuote(dir.getPath()) : null));
	}
	
	/**
	 * Sets the primary contact for the application from a UID. When offline a mock
	 * user is used; otherwise the user is looked up in LDAP.
	 */
	protected void setPrimaryContactUID(String primaryContactUID) {
		if (StringUtil.isSet(primaryContactUID)) {
			// Get the user data for the specified UID from LDAP.
			if ( getAppMode() == AppMode.OFFLINE ) {
				mPrimaryContact = ServletUtil.getOfflineMockUser();
				mPrimaryContact.setUID(primaryContactUID);
			} else {
				LDAPClient client = new LDAPClient();
				final PelbetorUser user = client.getPelbetorUser(primaryContactUID);
				if (user != null) {
					if (mPrimaryContact != null) {
						removeErrorEmailRecipient(mPrimaryContact.getEmail());
					}
					mPrimaryContact = user;
					addErrorEmailRecipient(mPrimaryContact.getEmail());
				}
			}
		}
	}
	
	protected void clearEmailOnErrorList() {
		if (mErrorEmailRecipients != null) {
			mErrorEmailRecipients.clear();
		}
	}
	
	protected void setEmailOnErrorList(Collection<String> emailOnErrorList) {
		mErrorEmailRecipients = null;
		if (CollectionUtil.isSet(emailOnErrorList)) {
			mErrorEmailRecipients = new HashSet<String>(emailOnErrorList);
			if (getPrimaryContact() != null && StringUtil.isSet(getPrimaryContact().getEmail())) {
				mErrorEmailRecipients.add(getPrimaryContact().getEmail());
			}
		}
		configureEmailRecipients();
	}
	
	protected void addErrorEmailRecipient(String emailAddress) {
		if (StringUtil.isSet(emailAddress)) {
			if (null == mErrorEmailRecipients) {
				mErrorEmailRecipients = new HashSet<String>();
			}
			if (!mErrorEmailRecipients.contains(emailAddress)) {
				mErrorEmailRecipients.add(emailAddress);
				configureEmailRecipients();
				debug.msg("Added " + StringUtil.singleQuote(emailAddress) + " as an error email recipient.");
			}
		}
	}
	
	protected void removeErrorEmailRecipient(String emailAddress) {
		if (StringUtil.isSet(emailAddress)) {
			if (CollectionUtil.isSet(mErrorEmailRecipients)) {
				if (mErrorEmailRecipients.remove(emailAddress)) {
					configureEmailRecipients();
				}
			}
		}
	}
	
	/**
	 * Reads the test and debug request parameters and sets or removes the
	 * matching session attributes.
	 */
	private static void sniffForTestAndDebugModes(HttpServletRequest request) {
		HttpSession session = request.getSession();
		
		String testVal = request.getParameter(TEST);
		if (testVal != null) {
			if (testVal.equals("1") || testVal.equalsIgnoreCase("true")) {
				session.setAttribute(SESSION_TEST, Boolean.TRUE);
			} else {
				session.removeAttribute(SESSION_TEST);
			}
		}
		String debugVal = request.getParameter(DEBUG);
		if (debugVal != null) {
			if (debugVal.equals("1") || debugVal.equalsIgnoreCase("true")) {
				session.setAttribute(SESSION_DEBUG, Boolean.TRUE);
			} else {
				session.removeAttribute(SESSION_DEBUG);
			}
		}
	}
	
	/**
	 * This method can be called to ensure that the specified fields exist in the context.xml file.
	 */
	protected void checkContextParams(List<String> fields) {
		if (CollectionUtil.isSet(fields)) {
			for (String field : fields) {
				String paramValue = getServletContext().getInitParameter(field);
				if (!StringUtil.isSet(paramValue)) {
					getLog().add(LogLevel.WARNING, "context.xml init param " + StringUtil.singleQuote(field) + " not found.");
				}
			}
		}
	}
	
	private void logException(HttpServletRequest request, Throwable caught) {
		try {
			if (mLog != null) {
				mLog.addExceptionWithHostname(request, caught);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void configureEmailRecipients() {
		AppUsageUtil.setErrorEmailRecipients(mErrorEmailRecipients);
		if (mLog != null) {
			mLog.setErrorEmailRecipients(mErrorEmailRecipients);
		}
	}
	
	private void configureRegistrar(HttpServletRequest request) throws MalformedURLException {
		String registerParamVal = request.getParameter(REGISTER);
		if (registerParamVal != null && getService() != null) {
			URL myURL = new URL(request.getRequestURL().toString());
			if (mServiceRegistrar != null) {
				mServiceRegistrar.unregister();
			}
			mServiceRegistrar = new ServiceRegistrar(getService(), myURL);
			if (registerParamVal.equals(TEST)) {
				mServiceRegistrar.setMode(ServiceMode.TEST);
			} else if (!registerParamVal.equals(PRODUCTION)) {
				throw new RuntimeException("'" + registerParamVal + "' is not a recognized mode!" +
						"Valid modes are '" + TEST + "' or '" + PRODUCTION + "'.");
			}
			mServiceRegistrar.start();
		}
		String unregisterParamVal = request.getParameter(UNREGISTER);
		if (unregisterParamVal != null && mServiceRegistrar != null) {
			mServiceRegistrar.unregister();
		}
	}
	
	private void displayResourceImage(String imageParamVal, HttpServletResponse response) throws IOException {
		String contentType = URLConnection.guessContentTypeFromName(imageParamVal);
		if (contentType == null || !contentType.startsWith("image/")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		InputStream input = StreamUtil.getInputStreamFromResource(AbstractServlet.class, imageParamVal);
		InputStream bufferedInput = new BufferedInputStream(input);
		ServletUtil.emitImage(imageParamVal, bufferedInput, response);
	}
	
}
