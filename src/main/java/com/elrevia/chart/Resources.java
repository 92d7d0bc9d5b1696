/*
 * Supplies this package's localized resource strings. getResources first asks the group for an
 * instance for the locale, then a cache shared by all groups, and only then creates one through
 * LocaleUtil, falling back to a plain instance if that fails. The result is attached to the group
 * so that later calls find it there. getResourceData maps an id to a table entry and decodes it.
 */
package com.elrevia.chart;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.ObjectCache;
import com.elrevia.util.RscBase;
import com.elrevia.util.StringDecoder;

public class Resources extends RscBase
{	
	private static final String[] resourceTable = {"", "",
			"", "",
			"", "",
			"", "", "",
			"", "", "",
			"", "",
			"", "",
			"", "",
			"", "",
			"", "", "",
			"", "",
			"", "", "",
			"", "", "",
			"",
			""};
	private static int objType = LocaleObj.getNextObjType();
	private static ObjectCache cache = new ObjectCache(4);
	public Resources()
	{
		super(objType);
	}
	
	/**
	 * The parameter shadows the static objType field; here it is only an index into the table.
	 */
	public String getResourceData(int objType)
	{
		// An id past the table reads as no data (null), as in com.elrevia.util.Resources.
		String resData = objType >= 0 && objType < resourceTable.length ? resourceTable[objType] : null;
		if (resData == null) 
			resData = null;
		else 
			resData = StringDecoder.decode(resData).toString();
		return resData;
	}
	public static Resources getResources(Group group)
	{
		return getResources(group, group == null ? 0 : group.getLcid());
	}
	public static Resources getResources(Group group, int m_lcidUI)
	{
		Resources resObj = null;
		LocaleObj localeObj;
		if (m_lcidUI == 0) m_lcidUI = LocaleUtil.factory.defaultLcid();
		localeObj = group == null ? null : group.getLocaleObject(objType, 0, m_lcidUI);
		if (localeObj == null)
		{
			// shared cache of resources per locale, used when the group has none yet
			synchronized(cache) 
			{
				// The lookup and the add happen under one lock, so two threads asking for the same
				// locale add only one instance.
				if ((localeObj = cache.findByLcid(0, m_lcidUI)) == null)
				{
					try 
					{
						resObj = (Resources)LocaleUtil.createLocalizedInstance(Resources.class, m_lcidUI);
					} 
					catch (Throwable t) 
					{
						resObj = new Resources();
					}
					resObj.m_lcidUI = m_lcidUI;
					cache.add(resObj);
				} 
				else 
					resObj = (Resources)localeObj;
			}
			if (group != null) group.addLocaleObject(resObj);
		} 
		else
			resObj = (Resources)localeObj;
		
		return resObj;
	}
}
