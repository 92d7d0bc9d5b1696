package com.f1j.stdgui;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.ObjectCache;
import com.elrevia.util.RscBase;
import com.elrevia.util.StringDecoder;

/**
 * Locale dependent resources of the standard GUI. The entries of the
 * string table are stored encoded and are decoded on access.
 */
public class Resources extends RscBase { 

  private final static String[] resourceStrings = {
    "", "",
    "", "",
  };

  private static int objType = LocaleObj.getNextObjType();
  private static ObjectCache cache = new ObjectCache(4);
  static Class resourceClass;
		
  public Resources(){
    super(objType);
  }
		
  @Override
  public String getResourceData(int id) {
    // An id past the table reads as no entry.
    String res = (id < resourceStrings.length) ? resourceStrings[id] : null;
    
    if(res == null)
      return null;
      
    return StringDecoder.decode(res).toString();
  }
  
  /**
   * Get the Resources for a specified Group object, using the Group's LCID.
   *
   * @param g the Group object.  Null is acceptable.
   *
   * @return the resources object to use.  Never returns null.
   */
  public static Resources getResources(Group g){
    return getResources(g, g == null ? 0 : g.getLcid());
  }
  /**
   * Get the Resources for a specified Group object and LCID. The Group is
   * queried first, then a shared cache. Otherwise a localized instance is
   * created (or a default one if that fails), cached and added to the Group.
   *
   * @param g the Group object.  Null is acceptable.
   * @param lcid the LCID the resource object should support.  If 
   *    zero, a default is used.
   *
   * @return the resources object to use.  Never returns null.
   */

  public static Resources getResources(Group g, int lcid){
    
    if(lcid == 0)
      lcid = LocaleUtil.factory.defaultLcid();
    Resources result = null;
    LocaleObj res  =  (g == null) ? null  :
          g.getLocaleObject(objType, 0, lcid);
    if(res == null){
      // Try the cache
      synchronized(cache){
        res = cache.findByLcid(0, lcid);
        if(res == null){
          try{
            result = (Resources) 
                  LocaleUtil.createLocalizedInstance(
                        (resourceClass == null) ?  
                          (resourceClass = loadClass(""))
                        : resourceClass, lcid);
          }catch(Throwable t){
            result = new Resources();
          }
          result.m_lcidUI = lcid;
          cache.add(result);
        }else
          result = (Resources) res;
      }
      if(g != null)g.addLocaleObject(result);
    }else
      result = (Resources)res;
    return result;
  }
  static Class loadClass(String nm){
    try{ 
      return Class.forName(nm);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
     }
  }

  /* The names that callers give the members above. */

  public static Resources forGroup(Group g){
    return getResources(g);
  }

  public static Resources getGroupResources(Group g){
    return getResources(g);
  }
}
