package com.quavivan.calc;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.ObjectCache;
import com.elrevia.util.RscBase;
import com.elrevia.util.StringDecoder;

/**
 * Locale dependent resources of the formula engine: the localized function names, looked up by
 * a function's name id. The entries of the string table are stored encoded and are decoded on
 * access.
 */
public class Resources extends RscBase {
  private final static String[] resourceStrings = new String[245];
  private static int objType = LocaleObj.getNextObjType();
  private static ObjectCache cache = new ObjectCache(4);
  static Class resourceClass;

  public Resources() {
    super(objType);
  }

  public String getResourceData(int id) {
    // Ids past the table (an add-in's function codes serve as its name ids) have no entry.
    String res = id >= 0 && id < resourceStrings.length ? resourceStrings[id] : null;
    return res == null ? null : StringDecoder.decode(res).toString();
  }

  public static Resources getResources(Group g, int lcid) {
    Resources resources;
    if (lcid == 0)
      lcid = LocaleUtil.factory.defaultLcid();
    LocaleObj locObj = g == null ? null : g.getLocaleObject(objType, 0, lcid);
    if (locObj == null) {
      synchronized (cache) {
        locObj = cache.findByLcid(0, lcid);
        if (locObj == null) {
          try {
            resources = (Resources) LocaleUtil.createLocalizedInstance(
              resourceClass != null ? resourceClass : (resourceClass = Class.forName("com.quavivan.calc.Resources")), lcid);
          } catch (Throwable e) {
            resources = new Resources();
          }
          resources.m_lcidUI = lcid;
          cache.add(resources);
        } else
          resources = (Resources) locObj;
      }
      if (g != null)
        g.addLocaleObject(resources);
    } else
      resources = (Resources) locObj;
    return resources;
  }
}
