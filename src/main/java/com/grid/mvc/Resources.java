/*
 * Holds locale-dependent resource strings, one instance per locale ID, and finds the right
 * instance for a group. A lookup checks the group's own locale objects first, then a cache shared
 * by all groups, and only then creates an instance. A new instance is a localized subclass if one
 * can be created, else a plain Resources. New instances go into the cache and are registered with
 * the group, so later lookups stop at the first step.
 */
package com.grid.mvc;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.RscBase;
import com.elrevia.util.StringDecoder;
import com.elrevia.util.ObjectCache;
import com.elrevia.util.LocaleUtil;

public class Resources extends RscBase {

    /**
     * Table read by getResourceData; each entry passes through StringDecoder before it is
     * returned.
     */
    private static final String resourceStrings[];

    /**
     * Type key assigned once in the static block; it is given to the RscBase constructor and used
     * to find this kind of object among a group's locale objects.
     */
    private static int localeObjType;

    /**
     * Shared by all groups; every read and write happens while synchronized on it.
     */
    private static ObjectCache resourceCache;

    /**
     * Cached after the first successful load, so the class is looked up only once.
     */
    static Class resourcesClass;

    public Resources() {
        super(localeObjType);
    }

    public String getResourceData(int idx) {
        // An index past the end gives null; a negative index still throws
        // ArrayIndexOutOfBoundsException.
        String s = idx < resourceStrings.length ? resourceStrings[idx] : null;
        return s != null ? StringDecoder.decode(s).toString() : null;
    }

    /**
     * A null group falls back to lcid 0, which the overload replaces with the default locale.
     */
    public static Resources getResources(Group group) {

        return getResources(group, group != null? group.getLcid(): 0);
    }

    public static Resources getResources(Group group, int lcid) {
        if (lcid == 0)
            lcid = LocaleUtil.factory.defaultLcid();
        LocaleObj localeobj = null;
        // The group's own copy is checked first, outside the cache lock.
        localeobj = (group != null) ? group.getLocaleObject(
            localeObjType, 0, lcid) : null;
        if (localeobj == null) {
            Resources resources1;
            // Locking the cache means two threads cannot each build and add an instance for the
            // same lcid.
            synchronized (resourceCache) {
                localeobj = resourceCache.findByLcid(0, lcid);
                if (localeobj != null) 
				{ resources1 = (Resources)localeobj;
				} else 
				{ try {
						Class cls = resourcesClass != null ? resourcesClass
								: (resourcesClass = loadClass(""));
						// Any failure to load or create the localized class falls back to a plain
						// Resources backed by this class's own strings.
						resources1 = (Resources) LocaleUtil.createLocalizedInstance(
								cls, lcid);
					} catch (Throwable t) {
						resources1 = new Resources();
					}
					// The instance is stamped with the requested lcid before it enters the cache
					// that findByLcid searches.
					resources1.m_lcidUI = lcid;
					resourceCache.add(resources1);
				}
			}
            // Registering with the group lets later calls for this group return at the first
            // lookup without taking the cache lock.
            if (group != null)
                group.addLocaleObject(resources1);
            localeobj = resources1;
        }
        return (Resources) localeobj;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which the caller above
     * catches with Throwable.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static {
		resourceStrings = new String[]{ 
        "",
		"", 
		"",
		"",  
		"",
		"",  
		"",
		"",  
		""
         };

        // Type key and cache must exist before any getResources call; the static block runs when
        // the class initializes.
        localeObjType = LocaleObj.getNextObjType();
        resourceCache = new ObjectCache(4);
    }
}
