/*
 * Serves resource data by id for one locale and hands out one shared instance per locale id.
 * getResources looks first in the group's locale objects, then in a static cache under its lock,
 * and only then creates a localized instance through LocaleUtil, falling back to a plain Resources
 * if creation throws. A new instance is stamped with its locale id and cached, and is then also
 * added to the group so the group finds it directly next time. The entry parsing in RscBase runs
 * on top of getResourceData, which reads this table.
 */
package com.elrevia.util;

/**
* Resource strings, looked up by resource id.  Instances are cached per
* locale id and registered with the group they are requested for.
*/
public class Resources extends RscBase {

  /**
   * Indexed directly by resource id; getResourceData returns null for any id at or beyond the
   * table's length.
   */
  private static final String[] resourceStrings = {"", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "",
                                                 "", "",
                                                 "", "",
                                                 "", "", "",
                                                 "", "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 "", "",
                                                 ""};

  /**
   * Taken once at class load and passed to the base constructor; getResources uses the same value
   * to find Resources objects among a group's locale objects.
   */
  private static int objType = LocaleObj.getNextObjType();
  /**
   * Shared by all groups and keyed by locale id; every read and add happens while synchronized on
   * this object.
   */
  private static LocaleTable cache = new LocaleTable(4);

  /**
   * Set on the first cache miss and reused afterwards; it is assigned only inside the cache lock.
   */
  static Class resourceClass;

  public Resources () {
    // Tags the instance with this class's object type so group and cache lookups can tell it apart
    // from other locale objects.
    super(objType);
  }

  /**
  * Returns the decoded resource data for the given id, or null if there is none.
  */
  public String getResourceData(int resourceId) {
    String data = resourceId < resourceStrings.length ? resourceStrings[resourceId] : null;
    // Decodes on each call with nothing stored, so repeated lookups of one id decode the text
    // again.
    return (data == null) ? null : StringDecoder.decode(data).toString();
  }


  /**
  * Returns the resources for the specified group, using the group's locale id;
  * if the group is null, the default locale is used.
  * @see Group#getLcid
  */
  public static Resources getResources (Group group) {
    // A null group gives locale id 0, which the two-argument overload replaces with the factory
    // default.
    return getResources(group, (group == null) ? 0 : group.getLcid());
  }

  /**
  * Returns the resources for the specified group and locale id.  A locale id
  * of 0 selects the default locale.  Instances are cached per locale id and
  * added to the group if one is given.
  */
  public static Resources getResources (Group group, int lcid) {
    Resources resources;
    // Mapping 0 to the default before any lookup means the group and the cache are keyed by the
    // real id, so a request for 0 and one for the default id share one instance.
    if (lcid == 0)
      lcid = LocaleUtil.factory.defaultLcid();

    // Skips the group when none is given; the second argument 0 matches the one used for
    // cache.findByLcid below.
    LocaleObj locObj = (group == null) ? null
                                       : group.getLocaleObject(objType, 0, lcid);
    if (locObj == null) {
      // Holding the lock across the search, creation and add stops two threads that miss on the
      // same id from each creating and caching an instance.
      synchronized (cache) {
        locObj = cache.findByLcid(0, lcid);

        if (locObj == null) {
          // Catching Throwable also covers the NoClassDefFoundError raised by classForName, so a
          // failed lookup or creation still yields a working instance.
          try {
            resources =
              (Resources)LocaleUtil.createLocalizedInstance(
                (resourceClass != null) ? resourceClass
                                : (resourceClass =
                                    classForName("")),
              lcid);
          } catch (Throwable e) {
            // Fall back to the base resources if no localized class can be created.
            resources = new Resources();
          }
          // Stamps the requested id on the instance before it is cached, whether it came from
          // LocaleUtil or from the fallback.
          resources.m_lcidUI = lcid;
          cache.add(resources);
        } else
          resources = (Resources)locObj;
      }

      // Runs on a cache hit as well as after creation, outside the lock, so the next request
      // through this group is served by getLocaleObject.
      if (group != null)
        group.addLocaleObject(resources);
    } else
      resources = (Resources)locObj;
    return resources;
  }

  /**
   * Turns the checked ClassNotFoundException into an Error so the call can sit inside the
   * assignment expression in getResources, whose Throwable catch handles it.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
