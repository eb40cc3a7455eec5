/*
 * Holds one directory search result as a map from attribute ID to the list of that attribute's
 * values, filled either by the SearchResult constructor or by set. get and getString return only
 * the first value of a field, and getAll returns the whole list.
 */
package com.pelbetor.seattle.util.ldap;

import com.pelbetor.seattle.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

public class LDAPRecord
{
	/**
	 * Each key maps to a list of values, which may be empty; set replaces any existing list with a
	 * one-element list.
	 */
	private Map<String, List<Object>>	mFieldMap	= new HashMap<String, List<Object>>();
	
	public LDAPRecord()
	{
	}
	
	@SuppressWarnings("unchecked")
	public LDAPRecord(SearchResult result)
	{
		this();
		try
		{
			// iterate through each Attribute (field) of this search result
			for (NamingEnumeration<? extends Attribute> ae = result.getAttributes().getAll(); ae != null
					&& ae.hasMore();)
			{
				Attribute attr = ae.next();
				String fieldName = attr.getID();
				
				// build a List of fieldName's attributes
				List<Object> attrs = new ArrayList<Object>(attr.size());
				// An attribute with no values is still stored, as an empty list, so its ID appears
				// in keySet.
				if (attr.size() > 0)
				{
					for (NamingEnumeration<Object> e = (NamingEnumeration<Object>)attr.getAll(); e.hasMore();)
						attrs.add(e.next());
				}
				
				mFieldMap.put(fieldName, attrs);
			}
		}
		catch (NamingException e)
		{
			// Naming failures become unchecked, so callers of this constructor need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}
	
	public int size()
	{
		return mFieldMap.size();
	}
	
	public Set<String> keySet()
	{
		return mFieldMap.keySet();
	}
	
	public Object get(String key)
	{
		Object returnValue = null;
		if (CollectionUtil.isSet(mFieldMap.get(key)))
			returnValue = mFieldMap.get(key).get(0);
		
		return returnValue;
	}
	
	public String getString(String fieldName)
	{
		// Throws ClassCastException if the first value is not a String.
		return (String)get(fieldName);
	}
	
	public List<Object> getAll(String fieldName)
	{
		// Returns the stored list itself, so changes made by the caller alter this record; an
		// unknown field gives null.
		return mFieldMap.get(fieldName);
	}
	
	public void set(String fieldName, Object o)
	{
		List<Object> attrs = new ArrayList<Object>(1);
		attrs.add(o);
		
		mFieldMap.put(fieldName, attrs);
	}
}
