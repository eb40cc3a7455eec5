/*
 * Accepts a throwable when the set regular expression matches anywhere in its stack trace text. It
 * also keeps a lazily created set of recipients, each of which must have an email. The setters
 * return this so calls can be chained.
 */
package com.pelbetor.seattle.log;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class SimpleExceptionEmailFilter implements ExceptionEmailFilter {
	private Pattern mRegExp;
	private Set<PelbetorUser> mConditionalRecipients;
	
	public SimpleExceptionEmailFilter setPattern(Pattern regExp) {
		mRegExp = regExp;
		return this;
	}
	
	public SimpleExceptionEmailFilter addConditionalRecipient(PelbetorUser pRecipient) {
		if (pRecipient != null) {
			// Null recipients are skipped, and a recipient without an email is rejected with an
			// exception.
			if (!StringUtil.isSet(pRecipient.getEmail())) throw new RuntimeException("The recipient did not have an email specified!");
			if (null == mConditionalRecipients) mConditionalRecipients = new HashSet<PelbetorUser>();
			mConditionalRecipients.add(pRecipient);
		}
		return this;
	}
	
	
	public SimpleExceptionEmailFilter setConditionalRecipients(Collection<PelbetorUser> pRecipients) {
		// Clearing keeps the existing set object, so if a later recipient in the collection has no
		// email, the ones added before it stay in the set.
		if (mConditionalRecipients != null) mConditionalRecipients.clear();
		if (CollectionUtil.isSet(pRecipients)) {
			for (PelbetorUser r: pRecipients) {
				addConditionalRecipient(r);
			}
		}
		return this;
	}

	
	public Set<PelbetorUser> getConditionalRecipients() {
		// Stays null until the first recipient is added, and returns the live set rather than a
		// copy.
		return mConditionalRecipients;
	}
	
	public boolean accept(Throwable pThrowable) {
		if (null == mRegExp) throw new RuntimeException("No exception regexp has been specified!");
		return mRegExp.matcher(ExceptionUtil.getStackTrace(pThrowable)).find();
	}
}
