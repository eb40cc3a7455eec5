package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.EmailCentral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/***
 * Sends AppUsage error and info e-mails to the monitoring recipients.
 *
 */
public class AppUsageUtil
{	
	private static final String DEFAULT_MONITOR = "usage-monitor@monitor.example";
	private static List<String> sErrorEmailRecipients = new ArrayList<String>();
	
	/**
	 * This default recipient stays in the list until setErrorEmailRecipients replaces it.
	 */
	static 
	{
		sErrorEmailRecipients.add(DEFAULT_MONITOR);
	}
	
	public static void setErrorEmailRecipients(Collection<String> recipients)
	{
		// The list is cleared first, so a null or empty collection leaves no recipients at all.
		sErrorEmailRecipients.clear();
		
		if(CollectionUtil.isSet(recipients))
		{
			sErrorEmailRecipients.addAll(recipients);
		}
	}
	
	/***
	 * Mails the specified exception to the monitoring address.
	 */
	/* default */ static void mailException(Throwable e, AppUsage usage)
	{
		mailException(e, usage, "");
	}
	
	/***
	 * Mails the specified exception (with the specified subject line) to the monitoring address.
	 */
	/* default */ static void mailException(Throwable e, AppUsage usage, String subject)
	{
		Email email = createEmail(subject);
		// usage is null when the logger failed before it dequeued one.
		String message = (usage != null ? usage.getSummary() : "") + ExceptionUtil.getStackTrace(e); 
		email.setBody(message);
		sendEmail(email);
	}
	
	/***
	 * Mails the usage information.
	 */
	/* default */ static void mailInfo(String subject, AppUsage usage)
	{
		Email email = createEmail(subject);
		String message = usage.getSummary();
		email.setBody(message);
		sendEmail(email);
	}
	
	/***
	 * Creates an email with the right recipients and subject line.
	 */
	private static Email createEmail(String subject)
	{
		Email email = EmailCentral.createEmail();
		email.addRecipients(sErrorEmailRecipients);
		email.setSubject(subject);
		return email;
	}
	
	/***
	 * Sends the email.
	 */
	private static void sendEmail(Email email)
	{
		try 
		{
			// Send failures are only printed and never thrown, so callers in the logger loop keep
			// running.
			email.send();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
