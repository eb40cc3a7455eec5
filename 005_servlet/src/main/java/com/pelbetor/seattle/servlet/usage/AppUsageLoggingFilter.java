package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.security.ldap.LDAPClient;
import com.pelbetor.seattle.util.BooleanUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/***
 * This servlet filter logs browser activity.  To use it, metadata declarations
 * should be added to the deployment descriptor.
 * <br/><br/>
 * 
 * Here are the required metadata entries in the web.xml:
 * <pre>
 * {@code
 * 	<filter>
 * 		<filter-name>AppUsageLoggingFilter</filter-name>
 * 		<filter-class>com.pelbetor.seattle.servlet.usage.AppUsageLoggingFilter</filter-class>
 * 		<init-param><param-name>ApplicationName</param-name><param-value>[your application name]</param-value></init-param>
 * 		<init-param><param-name>AuthUIDHeaderField</param-name><param-value>[your auth header field]</param-value></init-param>
 * 	</filter>
 * 	<filter-mapping>
 * 		<filter-name>AppUsageLoggingFilter</filter-name>
 * 		<url-pattern>/</url-pattern>
 * 		<url-pattern>*.jsp</url-pattern>
 * 		<url-pattern>*.html</url-pattern>
 * 	</filter-mapping>
 * 	}
 * </pre>
 * <br/>
 * The ApplicationName is required.
 * <br/>
 * The AuthUIDHeaderField must be a field that exists in the
 * incoming HTTP headers
 * <br/>
 * Beyond the metadata requirements, application specific tasks include optionally
 * expanding the shouldHitBeLogged() method.  When this method returns false, usage
 * will not be logged.
 *
 */
public class AppUsageLoggingFilter implements Filter
{	
	public static final String APPLICATION_NAME_FILTER_PARAM = "ApplicationName";
	public static final String AUTH_UID_HEADER_FILTER_PARAM = "AuthUIDHeaderField";
	public static final String LOGGING_PARAM_FILTER_PARAM = "LoggingParamName";
	/**
	 * This is read when each filter is constructed. Changing it later does not affect filters that
	 * already exist.
	 */
	public static String DEFAULT_LOGGING_PARAM = "_logging";
	
	private String mApplicationName;
	private String mAuthUIDHeaderField;
	private String mLoggingParam = DEFAULT_LOGGING_PARAM;
	
	/**
	 * One LDAP client is shared by every filter instance and request thread.
	 */
	private static final LDAPClient sLDAP = new LDAPClient();
	
	/**
	 * @param loggingParam The name of the request parameter that determines whether to log a hit.
	 * @throws ServletException If the specified logging parameter is not set
	 */
	private void setLoggingParam(String loggingParam) throws ServletException 
	{
		if(StringUtil.isSet(loggingParam)) 
		{
			this.mLoggingParam = loggingParam;
		} 
		else
		{
			throw new ServletException("The name of the logging param cannot be set to null!");
		}
	}

	/***
	 * Gets the application name, the user ID header field name and the logging param name.
	 */
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		mApplicationName = filterConfig.getInitParameter(APPLICATION_NAME_FILTER_PARAM);
		
		// Only a missing parameter is rejected. An empty name is accepted.
		if(mApplicationName == null)
		{
			throw new ServletException("The App Usage Logging Filter requires the " + StringUtil.singleQuote(APPLICATION_NAME_FILTER_PARAM) + " parameter to be set in the web.xml!");
		}
		
		// note that this parameter can be null; if so, the log will lack user info
		mAuthUIDHeaderField = filterConfig.getInitParameter(AUTH_UID_HEADER_FILTER_PARAM);
		
		String loggingParam = filterConfig.getInitParameter(LOGGING_PARAM_FILTER_PARAM);
		// If the parameter is absent, the name stays "_logging". If it is present but empty, init
		// fails through setLoggingParam.
		if(loggingParam != null) {
			setLoggingParam(loggingParam);
		}
	}
	
	/***
	 * Logs the page hit.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		Date begin = new Date();
		Throwable caught = null;
		try {
			chain.doFilter(request, response);
		}
		catch (Throwable e) {
			// Rethrown as it is: the chain throws only IOException, ServletException and
			// unchecked throwables.
			caught = e;
			throw e;
		}
		finally {
			// Logged after the chain, so the hit's duration covers the request and its error is
			// recorded.
			String loggingParamValue = request.getParameter(mLoggingParam);
			// A hit is logged when the request parameter is absent or BooleanUtil reads it as true.
			// Any other value skips logging only, not the request.
			if (null == loggingParamValue || BooleanUtil.valueOf(loggingParamValue)) {

				if (shouldHitBeLogged(request)) {

					// set the most basic data
					AppUsage usage = new AppUsage(mApplicationName, (HttpServletRequest) request, begin, caught);

					// attempt to grab more info
					if(StringUtil.isSet(mAuthUIDHeaderField)) {
						if(request instanceof HttpServletRequest) {
							// The header value is passed to the LDAP lookup even when the request
							// lacks that header.
							usage.setUserData(sLDAP.getPelbetorUser(((HttpServletRequest)request).getHeader(mAuthUIDHeaderField)));
						}
					}

					// write info to database
					usage.log();
				}
			}
		}
	}
	
	/***
	 * Subclasses can override this method to exclude hits from logging.
	 */
	public boolean shouldHitBeLogged(ServletRequest request)
	{
		// By default every hit passes this check.
		return true;
	}

	public void destroy()
	{
	}
}
