package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.servlet.usage.db.PageHit;

/***
 * Points to a column in the PageHit table and can provide the column name
 * for that table.
 *
 */
public enum AppUsageSelector
{
	/**
	 * Constant names differ from column names. Use valueForPageHitColumn to map a column name to a
	 * selector.
	 */
	userUID(PageHit.USER_STAFF_ID),
	userName(PageHit.USER_NAME),
	clientHost(PageHit.CLIENT_HOST),
	location(PageHit.USER_LOCATION),
	userDepartment(PageHit.USER_DEPARTMENT),
	userMgmtCenter(PageHit.USER_MGR_CTR_NAME),
	userAgent(PageHit.USER_AGENT);
	
	private RDBColumnName mPageHitColumn;
	
	/***
	 * Instantiates the selector identifying the PageHit column name.
	 */
	private AppUsageSelector(RDBColumnName pageHitColumn)
	{
		mPageHitColumn = pageHitColumn;
	}
	
	/***
	 * Gets the PageHit column name.
	 */
	public RDBColumnName getPageHitColumn()
	{
		return mPageHitColumn;
	}
	
	/***
	 * Gets the matching AppUsageSelector for the column name provided.
	 * @return null if no match is found
	 */
	public static AppUsageSelector valueForPageHitColumn(String columnName)
	{
		AppUsageSelector selector = null;
		
		for(AppUsageSelector s : values())
		{
			// The match ignores case, and the first selector in declaration order wins. A null
			// columnName matches nothing, so the method returns null.
			if(s.getPageHitColumn().getName().equalsIgnoreCase(columnName)) 
			{
				selector = s;
				break;
			}
		}
		return selector;
	}
}
