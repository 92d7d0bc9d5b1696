/*
 * A growable list of Obj whose logical length, size, is kept apart from the capacity,
 * items.length. Most changes go through resize, which grows capacity by about a sixth of size and
 * sets size, and through moveRange and clearRange, which shift and null slots. The list can
 * deep-copy another list, updating elements of the same class in place, and can trim itself by
 * shrinking its elements and dropping trailing nulls.
 */
package com.elrevia.util;

public class ObjArrayList extends Obj{
   /**
    * Null when nothing is allocated; the capacity is items.length.
    */
   public Obj[] items;
   public int size;
   
   public int add(Obj obj) {
      int result = this.size;
      // Grows capacity if needed and sets size to the old size + 1 before the store.
      this.resize(this.size + 1, false);
      this.items[result] = obj;
      return result;
   }
   
   public void clear() {
      this.size = 0;
      this.setItems((Obj[])null);
   }
   
   public void clearAt(int index) {
      // Only the upper bound is checked, and size is unchanged; the slot just becomes null.
      if (index < this.size) {
         this.items[index] = null;
      }
      
   }
   
   public void clearRange(int first, int cnt) {
      // Clips cnt so nothing past size is touched; size itself does not change.
      if (first + cnt > this.size) {
         cnt = this.size - first;
      }
      
      while(cnt-- > 0) {
         this.items[first + cnt] = null;
      }
      
   }
   
   public Obj clone(CopyInfo copyContext) throws F1Exception {
      ObjArrayList result = new ObjArrayList();
      result.copy(this, copyContext);
      return result;
   }
   
   public void copy(Obj o, CopyInfo copyContext) throws F1Exception {
      ObjArrayList source = (ObjArrayList)o;
      // An empty source also drops this list's array.
      if (source.size == 0) {
         this.clear();
      }
      else {
         // Capacity is matched to the source's capacity, not to its size.
         if (this.items == null || this.items.length != source.items.length) {
            this.setItems(this.newArray(source.items.length));
         }
         
         // size doubles as the loop index, so it ends equal to source.size.
         for(this.size = 0; this.size < source.size; ++this.size) {
            if (source.items[this.size] == null) {
               this.items[this.size] = null;
            }
            else if (this.items[this.size] != null && this.items[this.size].getClass() == source.items[this.size].getClass()) {
               this.items[this.size].copy(source.items[this.size], copyContext);
            }
            else {
               this.items[this.size] = source.items[this.size].clone(copyContext);
            }
         }
      }
      
   }
   
   /**
    * Requires first + cnt <= size. Example: size 5 with removeRange(1, 2) moves slots 3 and 4 to 1
    * and 2, nulls slots 3 and 4, and leaves size 3.
    */
   public void removeRange(int first, int cnt) {
      int lastExclusive = this.size - cnt;
      
      for(int sourceIdx = first + cnt; sourceIdx < this.size; ++sourceIdx) {
         this.items[sourceIdx - cnt] = this.items[sourceIdx];
      }
      
      while(lastExclusive < this.size) {
         this.items[lastExclusive++] = null;
      }
      
      this.size -= cnt;
   }
   
   public int indexOf(Obj obj) {
      int result = 0;
      
      while(true) {
         while(result < this.size) {
            // Compares by identity, not with equals.
            if (obj == this.items[result]) {
               return result;
            }
            
            ++result;
         }
         
         return -1;
      }
   }
   
   // returns -1 when the list is empty, the last index when all items are null
   public int firstNonNullIndex() {
      int idx = -1;
      
      while(idx + 1 < this.size && this.items[++idx] == null) {
      }
      
      return idx;
   }
   
   public void ensureSize(int minSize) {
      if (minSize > this.size) {
         this.resize(minSize, false);
      }
      
   }
   
   /**
    * Example: size 4 with insertGap(1, 2) moves slots 1..3 to 3..5, nulls slots 1 and 2, and size
    * becomes 6 through moveRange's ensureSize. At or past the end, resize just extends size to pos
    * + cnt.
    */
   public void insertGap(int pos, int cnt) {
      if (pos < this.size) {
         this.moveRange(pos + cnt, pos, this.size - pos);
      }
      else {
         this.resize(pos + cnt, false);
      }
      
   }
   
   public final boolean isEmpty() {
      boolean result;
      if (this.size == 0) {
         result = true;
      }
      else {
         result = false;
      }
      
      return result;
   }
   
   public void moveRange(int to, int first, int cnt) {
      // The source is clipped to size. When moving up, the copy runs backwards and ensureSize
      // extends size to cover the target. Afterwards to points one past the last written slot, and
      // clearRange nulls target slots the clipped source did not fill; e.g. size 3 with
      // moveRange(0, 1, 5) copies slots 1 and 2 to 0 and 1, then nulls slot 2.
      int offset = to - first;
      int lastInclusive = first + cnt - 1;
      int toLastInclusive = to + cnt - 1;
      if (lastInclusive >= this.size) {
         lastInclusive = this.size - 1;
      }
      
      if (lastInclusive >= first) {
         if (offset > 0) {
            this.ensureSize(lastInclusive + offset + 1);
            int targetIdx = to + (lastInclusive - first);
            to = targetIdx + 1;
            
            // copy backwards so overlapping ranges are not overwritten
            for(int sourceIdx = lastInclusive; sourceIdx >= first; --sourceIdx) {
               this.items[targetIdx] = this.items[sourceIdx];
               this.items[sourceIdx] = null;
               --targetIdx;
            }
         }
         else {
            for(int sourceIdx = first; sourceIdx <= lastInclusive; ++sourceIdx) {
               this.items[to] = this.items[sourceIdx];
               // With offset 0 the source and target are the same slot, so nulling it would erase
               // the item.
               if (offset != 0) {
                  this.items[sourceIdx] = null;
               }
               ++to;
            }
         }
      }
      
      this.clearRange(to, toLastInclusive - to + 1);
   }
   
   /**
    * Every allocation goes through this overridable method and setItems.
    */
   protected Obj[] newArray(int capacity) {
      return new Obj[capacity];
   }
   
   public void resetCapacity(int capacity) {
      // Keeps the current items, ensures a capacity of at least capacity, then reports the list as
      // empty.
      this.resize(capacity, false);
      this.size = 0;
   }
   
   public void remove(Obj obj) {
      int index = this.indexOf(obj);
      if (index >= 0) {
         this.removeRange(index, 1);
      }
   }
   
   protected void setItems(Obj[] value) {
      this.items = value;
   }
   
   /**
    * With exact false, capacity only grows, to max(newSize, length + clamp(size / 6, 4, 1024));
    * e.g. length 60, size 60 and newSize 61 give 70. With exact true the array is resized to
    * newSize, slots past it are nulled first, and 0 drops the array. In every case size becomes
    * newSize.
    */
   public void resize(int newSize, boolean exact) {
      int currentSize = this.items == null ? 0 : this.items.length;
      int targetSize = newSize;
      if (!exact) {
         if (newSize > currentSize) {
            targetSize = currentSize + Math.min(1024, Math.max(4, this.size / 6));
            if (targetSize < newSize) {
               targetSize = newSize;
            }
         }
         else {
            targetSize = currentSize;
         }
      }
      
      if (targetSize != currentSize) {
         Obj[] grown;
         if (targetSize > currentSize) {
            grown = this.newArray(targetSize);
            if (currentSize > 0) {
               System.arraycopy(this.items, 0, grown, 0, currentSize);
            }
            
            this.setItems(grown);
         }
         else if (targetSize > 0) {
            if (targetSize < this.size) {
               this.clearRange(targetSize, this.size - targetSize);
            }
            
            // If the smaller array cannot be allocated, the larger one is kept and only size
            // changes.
            try {
               grown = this.newArray(targetSize);
               System.arraycopy(this.items, 0, grown, 0, targetSize);
               this.setItems(grown);
            }
            catch (OutOfMemoryError ignored) {
            }
         }
         else {
            this.setItems((Obj[])null);
         }
      }
      
      this.size = newSize;
   }
   
   public void shrink() {
      int n;
      // Counts back over trailing nulls; any Throwable from the exact resize is ignored.
      for(n = this.size; n > 0 && this.items[n - 1] == null; --n) {
      }
      
      if (n < this.size) {
         try {
            this.resize(n, true);
         }
         catch (Throwable ignored) {
         }
      }
      
   }
   
   public void shrinkAt(int index) {
      Obj obj = this.items[index];
      if (obj != null) {
         obj.shrink();
         // An element whose isEmpty is true after its own shrink is removed from its slot; size is
         // kept until shrink trims the trailing nulls.
         if (obj.isEmpty()) {
            this.items[index] = null;
         }
      }
      
   }
   
   public void shrinkAll() {
      // Walks from the last slot down, then trims the trailing nulls left by emptied elements.
      for(int i = this.size; --i >= 0; this.shrinkAt(i)) {
      }
      
      this.shrink();
   }
}
