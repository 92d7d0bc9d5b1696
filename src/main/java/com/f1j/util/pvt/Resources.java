/*
 * Supplies locale-specific string resources. getResources finds one instance per locale id, first
 * in the caller's Group, then in a shared cache, and otherwise builds one through LocaleUtil, so
 * repeated lookups for the same lcid reuse one object. getResourceData turns an index into a
 * decoded string from the static table.
 */
package com.f1j.util.pvt;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.ObjectCache;
import com.elrevia.util.RscBase;
import com.elrevia.util.StringDecoder;

public class Resources extends RscBase
{
private static final String[] resourceStrings =
	   {
	   "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", ""
	   };

private static int objType;
private static ObjectCache resourceCache;
static java.lang.Class resourceClass;




public Resources()
	{
	super(objType);
	}

/**
 * An index at or past the table's end, or a null entry, yields null instead of a decoded string.
 */
public String getResourceData(int index)
	{
	String decodedString;
	if (index >= resourceStrings.length || resourceStrings[index] == null)
		return null;
	decodedString = StringDecoder.decode(resourceStrings[index]).toString();
	return decodedString;
	}

public static Resources getResources(Group group) {
	return getResources(group, group == null ? 0 : group.getLcid());
}

/**
 * An lcid of 0 means the factory default. The cache lookup and add happen under one lock, so
 * concurrent misses for one lcid add a single instance. The localized class is loaded once and
 * kept in resourceClass. If building it throws, a plain Resources tagged with the requested lcid
 * is used instead.
 */
public static Resources getResources(Group group, int lcid) {
	Resources rsc;

	if (lcid == 0)
		lcid = LocaleUtil.factory.defaultLcid();

	if ( (rsc = (Resources)(group == null? (LocaleObj)null : group
							.getLocaleObject(objType, 0, lcid))) == null) {
		synchronized (resourceCache) {
			if ( (rsc = (Resources)resourceCache.findByLcid(0, lcid)) == null) {
				try {
					rsc = (Resources)LocaleUtil.createLocalizedInstance( (resourceClass != null ?
						resourceClass :
						(resourceClass = classForName(""))), lcid);
				}
				catch (java.lang.Throwable ex) {
					rsc = new Resources();
				}
				rsc.m_lcidUI = lcid;
				resourceCache.add(rsc);
			}
		}
		if (group != null) {
			group.addLocaleObject(rsc);
		}
	}
	return rsc;
}

/**
 * Runs at class load, so objType is set before any constructor passes it to RscBase.
 */
static
{
objType = LocaleObj.getNextObjType();
resourceCache = new ObjectCache(4);
}

static java.lang.Class classForName(String name) {
				try {
								return Class.forName(name);
				} catch (java.lang.ClassNotFoundException ex) {
								throw new java.lang.NoClassDefFoundError(ex.getMessage());
				}
}
}
