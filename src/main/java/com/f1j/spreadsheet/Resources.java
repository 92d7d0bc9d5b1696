/*
 * Supplies one instance per locale of a table of encoded resource strings, decoded on request by
 * index. getResources first asks the group for an object of this class's type and the UI lcid. On
 * a miss it looks in a shared cache keyed by lcid, creating and caching one if absent, then
 * registers the result with the group so later calls find it there.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.LocaleTable;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.RscBase;
import com.elrevia.util.StringDecoder;

public class Resources extends RscBase {
	private static final String[] resourceStrings = {"",
			"", "",
			"",
			"",
			"", "",
			"",
			"",
			"",
			"",
			"", "", "",
			"", "", "",
			"", "",
			"",
			"",
			"", "",
			"",
			"",
			"",
			"",
			"", "",
			"",
			"", "",
			"", "",
			"", "", "",
			"",
			"", "",
			"", "",
			"", "",
			"", "", "",
			"", "", "",
			"", "",
			"", ""
	};
	/**
	 * Taken once at class load; it is both the type passed to the superclass and the key for group
	 * lookups.
	 */
	private static int objType = LocaleObj.getNextObjType();
	/**
	 * Shared by all groups and only touched while synchronized on itself.
	 */
	private static LocaleTable resourceCache = new LocaleTable(4);
	static Class resourceClass;

	/** Creates a new instance of Resources */
	public Resources() {
		super(objType);
	}

	/**
	 * A negative index is not guarded and raises ArrayIndexOutOfBoundsException.
	 */
	public String getResourceData(int index) {
		// An id past the table reads as no data, as a missing entry does.
		String stringData = index < resourceStrings.length ? resourceStrings[index] : null;
		if (stringData == null) {
			return null;
		} else {
			return StringDecoder.decode(stringData).toString();
		}
	}

	public static Resources getResources(Group g) {
		return getResources(g, g == null ? 0 : g.getLcid());
	}

	public static Resources getResources(Group g, int lcid) {
		Resources rsc = null;
		// An lcid of 0, as getResources(null) passes, falls back to the factory default.
		int lcidUI = lcid != 0 ? lcid : LocaleUtil.factory.defaultLcid();
		LocaleObj lobj = g == null ? null :
				g.getLocaleObject(objType, 0, lcidUI);
		if (lobj == null) {
			// The lock stops two threads that miss on the same lcid from both creating and adding
			// an instance.
			synchronized (resourceCache) {
				LocaleObj lo = resourceCache.findByLcid(0, lcidUI);
				if (lo == null) {
					try {
						Class clss = resourceClass != null ? resourceClass
								: (resourceClass = classForName(""));
						rsc = (Resources) LocaleUtil.createLocalizedInstance(clss, lcidUI);
					} catch (Throwable e) {
						// A failed load still yields a plain instance, which is cached below, so
						// that lcid is not retried.
						rsc = new Resources();
					}
					// Set before add so a later findByLcid matches it.
					rsc.m_lcidUI = lcidUI;
					resourceCache.add(rsc);
				} else {
					rsc = (Resources) lo;
				}
			}
			if (g != null) {
				g.addLocaleObject(rsc);
			}
		} else {
			rsc = (Resources) lobj;
		}
		return rsc;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
