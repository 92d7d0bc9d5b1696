/*
 * Keeps a growable list of LocaleObj entries and looks them up linearly by LCID pair, optionally
 * also by object type. Searches run from the newest entry back, so with duplicates the most
 * recently added match wins, and null means no match.
 */
package com.elrevia.util;

public class LocaleTable {

   private int capacity;
   private LocaleObj[] items;
   private int count;


   public LocaleTable(int capacity) {
      this.capacity = capacity;
      this.items = new LocaleObj[capacity];
   }

   /**
    * When the array is full, it grows by 16 slots and the existing entries are copied over, so a
    * zero initial capacity still works.
    */
   public void add(LocaleObj obj) {
      if (this.count == this.items.length) {
         LocaleObj[] bigger = new LocaleObj[this.count + 16];

         for (int i = this.count; i-- > 0; bigger[i] = this.items[i]) {
            ;
         }

         this.items = bigger;
      }

      this.items[this.count++] = obj;
   }

   public LocaleObj findByLcid(int lcidFormat, int lcidUI) {
      int i = this.count;

      LocaleObj obj;

      do {
         if (i-- <= 0) {
            return null;
         }

         obj = this.items[i];
      } while (obj.m_lcidFormat != lcidFormat || obj.m_lcidUI != lcidUI);

      return obj;
   }

   public LocaleObj findByTypeLcid(int objType, int lcidFormat, int lcidUI) {
      int i = this.count;

      LocaleObj obj;

      do {
         if (i-- <= 0) {
            return null;
         }

         obj = this.items[i];
      } while (obj.m_nObjType != objType || obj.m_lcidFormat != lcidFormat || obj.m_lcidUI != lcidUI);

      return obj;
   }
}
