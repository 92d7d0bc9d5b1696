/*
 * Base for objects keyed by a type number and by a format and UI locale id; getNextObjType hands
 * out type numbers 1, 2, 3 and on under the class lock.
 */
package com.elrevia.util;

public abstract class LocaleObj {

   private static int s_nNextObjType = 1;
   public int m_nObjType;
   public int m_lcidFormat;
   public int m_lcidUI;


   protected static synchronized int getNextObjType() {
      return s_nNextObjType++;
   }


   protected LocaleObj(int m_nObjType, int m_lcidFormat, int m_lcidUI) {
      this.m_nObjType = m_nObjType;
      this.m_lcidFormat = m_lcidFormat;
      this.m_lcidUI = m_lcidUI;
   }
}
