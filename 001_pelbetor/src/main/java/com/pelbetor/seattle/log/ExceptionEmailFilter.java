/*
 * Contract for a filter that accepts or rejects a throwable and holds conditional recipients; its
 * mutators return the filter for chaining.
 */
package com.pelbetor.seattle.log;

import com.pelbetor.seattle.util.PelbetorUser;

import java.util.Collection;
import java.util.Set;

public interface ExceptionEmailFilter {
	public boolean accept(Throwable pThrowable);
	
	public ExceptionEmailFilter addConditionalRecipient(PelbetorUser pRecipient);
	public ExceptionEmailFilter setConditionalRecipients(Collection<PelbetorUser> pRecipients);
	public Set<PelbetorUser> getConditionalRecipients();
}
