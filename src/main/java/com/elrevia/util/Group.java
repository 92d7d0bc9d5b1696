/*
 * Groups members that share one set of locale and formatting resources, a reentrant owner-based
 * lock and recycled text cursors. The constructor resolves UI and format locale ids through
 * FormatRegistry and caches the comparator, separator and default strings derived from them.
 * Groups given a name sit on one static singly linked list guarded by LIST_LOCK. switchGroup moves
 * a member between groups by name and carries the owner's lock depth across. Cursors come from
 * allocRef and allocRefFrom and go back through freeRef onto two free lists chained through each
 * cursor's savedState.
 */
package com.elrevia.util;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Group extends ObjArrayList implements ParseConstants, Serializable {

   /**
    * Non-null only while the group is on the global list: each place that links sets it, and each
    * unlink clears it. switchGroup calls equals on the name of every linked group, so a linked
    * group must keep one.
    */
   private String groupName;
   private ThreadPool pool;
   private Group nextGroup;
   /**
    * Both ids are fixed by the constructor. A 0 becomes the factory default, and lcid is also
    * replaced when FormatRegistry has no private resources for it.
    */
   private int formatLcid;
   private int lcid;
   private String description;
   /**
    * Number of threads blocked inside lock(). unlockBy notifies only when it is non-zero, and
    * checkInterrupt throws while it is positive.
    */
   private int waitCount;
   /**
    * Reentrant depth held by owner; ownership ends when unlockBy brings it to 0.
    */
   private int lockCount;
   /**
    * Current lock holder, compared by identity and null while unlocked. Any object can be an
    * owner, not only a thread.
    */
   private Object owner;
   /**
    * Head of the list of named groups, chained through nextGroup; it is read and changed only
    * under LIST_LOCK.
    */
   private static Group groupHead;
   private LocaleTable localeObjects;
   Date createdAt;
   FormatSample buffer;
   TextBuffer charBuffer;
   DateTimeParts rangeList;
   public String defaultTitle;
   public String defaultName;
   public char separator;
   DecimalFormatter numberFormatter;
   DateTimeParts secondRangeList;
   private DecimalFormatter numberBuffer;
   SearchOptions[] workers;
   /**
    * Created on the first getInstance call; maps a Class to the one instance made for this group.
    */
   private Hashtable instanceCache;
   StringComparator comparator;
   /**
    * Free lists threaded through TextCursor.savedState. freeRefs holds cursors returned by freeRef
    * with reusable unset, and freeStrings holds those with it set.
    */
   private TextCursor freeRefs;
   private TextCursor freeStrings;
   public boolean useFlag;
   private short charset;
   /**
    * Guards groupHead, every nextGroup link, naming in switchGroup and the one-time creation of
    * sharedPool.
    */
   private static final Object LIST_LOCK = new Object();
   /**
    * Created by the first initPool call, then given to every group that calls initPool.
    */
   private static ThreadPool sharedPool;


   /**
    * Entries are found later by getLocaleObject, which matches on object type plus format and UI
    * ids.
    */
   public void addLocaleObject(LocaleObj obj) {
      this.localeObjects.add(obj);
   }


   // Pushes the group onto the global list of named groups.
   private static void link(Group group) {
      Object lock = LIST_LOCK;
      synchronized(lock) {
         // Pushing a group that is already linked would corrupt the chain, so switchGroup links
         // only while groupName is still null.
         group.nextGroup = groupHead;
         groupHead = group;
      }
   }


   public Group() {
      // Ids of 0 make the main constructor use the factory's default locale id for both.
      this(0, 0);
   }


   public Group(Locale locale, Locale formatLocale) {
      // The first locale supplies the UI id and the second the format id.
      // FormatRegistry.makeFormatCode builds each one from language and country.
      this(FormatRegistry.makeFormatCode(locale.getLanguage(), locale.getCountry(), (short)0), FormatRegistry.makeFormatCode(formatLocale.getLanguage(), formatLocale.getCountry(), (short)0));
   }


   public Group(Locale locale) {
      // The format id is left at 0, so it becomes the factory default.
      this(FormatRegistry.makeFormatCode(locale.getLanguage(), locale.getCountry(), (short)0));
   }


   public synchronized void attach(GroupMember visitor) {
      // Adds the member under the group monitor, then points the member back at this group with
      // setGroup; detach undoes both in reverse order.
      super.add((Obj)visitor);
      visitor.setGroup(this);
   }


   public void formatNumber(double value, int digits, CharBuffer out, char decimalSep) {
      // Both overloads write into out through the shared numberBuffer: this one with a fixed digit
      // count via formatDecimal, the other via formatGeneral. Neither calls out.clear() itself;
      // formatNumberClear does.
      this.numberBuffer.formatDecimal(value, digits, out, decimalSep);
   }


   public void formatNumber(double value, CharBuffer out, char decimalSep) {
      this.numberBuffer.formatGeneral(value, out, decimalSep);
   }


   public void checkInterrupt() throws InterruptedException {
      // Throws while any thread is blocked in lock() on this group, so an owner running a long
      // task can poll it.
      if(this.waitCount > 0) {
         throw new InterruptedException();
      }
   }


   public void clearBuffers() {
      // Dropping both free lists does not affect cursors already handed out; later freeRef calls
      // start new lists.
      this.freeStrings = null;
      this.freeRefs = null;
   }


   public String getDescription() {
      if(this.description == null) {
         // Loaded from resource text 149 for the group's UI id on the first call, then cached.
         // setDescription replaces the cached value, and setting null makes the next call load it
         // again.
         this.description = Resources.getResources(this, this == null?0:this.getLcid()).getPlainText(149);
      }

      return this.description;
   }


   public FormatInfo getFormatInfo() {
      // Builds a FormatInfo from the format id and UI id through the shared factory on every call.
      // getNumberInfo does the same with createExtendedFormat, and getLocalFormat is an alias.
      int formatId = this.getFormatLcid();
      int uiId = this.getLcid();
      return FormatRegistry.factory.createFormat(this, formatId, uiId);
   }


   public FormatInfo getFormatInfo(int localeId) {
      // Uses the given id as both the format id and the UI id.
      return FormatRegistry.factory.createFormat(this, localeId, localeId);
   }


   public short getCharset() {
      return this.charset;
   }


   public DateFormatSpec getNumberInfo() {
      int formatId = this.getFormatLcid();
      int uiId = this.getLcid();
      return FormatRegistry.factory.createExtendedFormat(this, formatId, uiId);
   }


   public int getFormatLcid() {
      return this.formatLcid;
   }


   public LocaleObj getLocaleObject(int objType, int formatId, int uiId) {
      return this.localeObjects.findByTypeLcid(objType, formatId, uiId);
   }


   public void getLock() {
      // Locks with the calling thread as owner; pair it with unlock() from the same thread.
      this.lock(Thread.currentThread());
   }


   // Reentrant lock keyed by owner; other owners wait until it is released.
   public void lock(Object newOwner) {
      // Re-entry by the current owner only adds depth and never waits, and each entry needs its
      // own unlockBy.
      if(newOwner == this.owner) {
         ++this.lockCount;
         return;
      }

      while(true) {
         synchronized(this) {
            if(this.owner != null) {
               try {
                  // Counted before waiting so that unlockBy knows to notify. The finally drops the
                  // count even if the wait ends by interrupt.
                  ++this.waitCount;
                  long timeout = 0L;
                  this.wait();
               } catch (InterruptedException e) {
                  ;
               } finally {
                  --this.waitCount;
               }
               // Re-checks after every wake-up, because notify wakes only one waiter and another
               // thread may set owner before it runs.
               continue;
            }

            // A new owner always starts at depth 1.
            this.owner = newOwner;
            this.lockCount = 1;
         }

         return;
      }
   }


   public String getGroupName() {
      return this.groupName;
   }


   public StringComparator getComparator() {
      return this.comparator;
   }


   public TextCursor allocRef() {
      // Pops the head of freeRefs and clears its savedState so the returned cursor no longer
      // points into the free list. With an empty list, a new cursor bound to this group is made.
      TextCursor cursor = this.freeRefs;
      if(cursor != null) {
         this.freeRefs = cursor.savedState;
         cursor.savedState = null;
         return cursor;
      } else {
         cursor = new TextCursor(this);
         return cursor;
      }
   }


   public TextCursor allocRefFrom(CharBuffer source) {
      // Takes a cursor from freeRefs, not freeStrings, and points it at source.
      TextCursor cursor = this.allocRef();
      cursor.useBuffer(source);
      return cursor;
   }


   public TextCursor copyRef(TextParser source) {
      // Covers source's characters from pos up to limit; the three-argument form takes any start
      // and end in source.buffer.
      return this.copyRef(source, source.pos, source.limit);
   }


   public TextCursor copyRef(TextParser source, int start, int end) {
      TextCursor cursor = this.allocRef();
      cursor.setChars(source.buffer, start, end);
      return cursor;
   }


   public TextCursor allocRefFrom(String text) {
      // Draws from freeStrings instead of freeRefs. freeRef refills the two lists according to
      // each cursor's reusable flag.
      TextCursor cursor = this.freeStrings;
      if(cursor != null) {
         this.freeStrings = cursor.savedState;
         cursor.savedState = null;
      } else {
         cursor = new TextCursor(this);
      }

      cursor.setString(text);
      return cursor;
   }


   public TextCursor allocRefFrom(char[] chars, int start, int end) {
      TextCursor cursor = this.allocRef();
      cursor.setChars(chars, start, end);
      return cursor;
   }


   // Returns one shared instance per class for this group.
   public Object getInstance(String className) {
      // Class.forName runs on each call, but the cache is keyed by the Class. The first
      // newInstance result for a class is therefore returned on every later call for this group,
      // and the class needs a no-argument constructor.
      Class type = null;
      Object instance = null;

      try {
         type = Class.forName(className);
         if(this.instanceCache == null) {
            this.instanceCache = new Hashtable();
         }

         instance = this.instanceCache.get(type);
         if(instance == null) {
            instance = type.newInstance();
            this.instanceCache.put(type, instance);
         }

         return instance;
      } catch (Throwable e) {
         throw new Error(type.toString());
      }
   }


   public ThreadPool getPoolRef() {
      return this.pool;
   }


   public int getLcid() {
      return this.lcid;
   }


   public boolean isLockedByCurrentThread() {
      // Compares owner by identity with the current thread, so a lock taken through lock(Object)
      // with another owner object reports false.
      return this.owner != Thread.currentThread()?false:true;
   }


   public boolean isLockedBy(Object candidate) {
      return this.owner != candidate?false:true;
   }


   public Group(int lcid, int formatLcid) {
      this.localeObjects = new LocaleTable(16);
      this.createdAt = new Date();
      this.buffer = new FormatSample();
      this.charBuffer = new TextBuffer();
      this.rangeList = new DateTimeParts();
      this.numberFormatter = new DecimalFormatter();
      this.secondRangeList = new DateTimeParts();
      this.numberBuffer = new DecimalFormatter();
      this.workers = new SearchOptions[4];
      // Must run before any use of FormatRegistry.factory below.
      FormatRegistry.initFactory();

      // Fills four SearchOptions slots, each created with this group.
      for(int slot = 0; slot < 4; ++slot) {
         this.workers[slot] = new SearchOptions(this);
      }

      // A 0 argument means the factory's default id; for example, new Group() ends with both ids
      // at that default.
      this.formatLcid = formatLcid == 0?FormatRegistry.factory.defaultLcid():formatLcid;
      this.lcid = lcid == 0?FormatRegistry.factory.defaultLcid():lcid;
      // When the factory has no private resources for the UI id, a fixed id replaces it. Charset,
      // resources and comparator below all use the final value, so this check must come first.
      if(!FormatRegistry.hasPrivateResources(this.lcid)) {
         this.lcid = 1415342;
      }

      this.charset = FormatRegistry.codePageOf(this.lcid);
      // useFlag and separator come from the FormatInfo built for the final ids; the default name
      // and title are resource texts 35 and 34.
      this.useFlag = ((FormatInfo)this.getFormatInfo()).percent;
      RscBase resources = com.f1j.util.pvt.Resources.getResources(this, this == null?0:this.getLcid());
      this.separator = ((FormatInfo)this.getFormatInfo()).decimalSep;
      int formatId = this.getFormatLcid();
      int uiId = this.getLcid();
      this.comparator = FormatRegistry.factory.createComparator(this, formatId, uiId);
      this.defaultName = resources.getPlainText(35);
      this.defaultTitle = resources.getPlainText(34);
   }


   public Group(int lcid) {
      this(lcid, 0);
   }


   public void formatNumberClear(double value, CharBuffer out, char decimalSep) {
      // Empties out first, so out holds only the general formatting of this value.
      out.clear();
      this.numberBuffer.formatGeneral(value, out, decimalSep);
   }


   public void freeRef(TextParser cursor) {
      // Reusable cursors go back to freeStrings for allocRefFrom(String). All other cursors drop
      // their buffer reference, so the pool keeps no caller characters, and go to freeRefs. The
      // cursor must be a TextCursor, freed once and not used afterwards.
      if(cursor.reusable) {
         cursor.savedState = this.freeStrings;
         this.freeStrings = (TextCursor)cursor;
      } else {
         cursor.buffer = null;
         cursor.savedState = this.freeRefs;
         this.freeRefs = (TextCursor)cursor;
      }

   }


   public void unlock() {
      // Uses the calling thread as owner; releaseLock() is an alias.
      this.unlockBy(Thread.currentThread());
   }


   public void releaseLock() {
      this.unlock();
   }


   public FormatInfo getFormat(int localeId) {
      return this.getFormatInfo(localeId);
   }


   public FormatInfo getLocalFormat() {
      return this.getFormatInfo();
   }


   public void unlockBy(Object currentOwner) {
      // Only the call that brings the depth to 0 clears owner. For example, after three lock calls
      // by one owner, two unlocks leave depth 1 and the third releases the group.
      if(--this.lockCount == 0) {
         synchronized(this) {
            this.owner = null;
            if(this.waitCount != 0) {
               // Wakes one waiter, which re-checks owner in lock(); nothing is signalled when no
               // thread waits.
               this.notify();
            }
         }

      }
   }


   public synchronized void detach(GroupMember visitor) {
      // Clears the back-reference and removes the member. When the last member of a named group
      // leaves, the group is unlinked and unnamed, so switchGroup can give that name out again.
      visitor.setGroup(null);
      super.remove((Obj)visitor);
      if(super.size == 0 && this.groupName != null) {
         unlink(this);
         this.groupName = null;
      }

   }


   // Removes the group from the global list of named groups.
   private static void unlink(Group group) {
      Object lock = LIST_LOCK;
      synchronized(lock) {
         // The group must be on the list, because the walk stops only at its predecessor.
         if(groupHead != group) {
            Group previous = groupHead;

            while(previous.nextGroup != group) {
               previous = previous.nextGroup;
            }

            previous.nextGroup = group.nextGroup;
         } else {
            groupHead = group.nextGroup;
         }

         group.nextGroup = null;
      }
   }


   public void lockTimes(int times) {
      // Non-positive counts do nothing. Otherwise there is one lock call, then times - 1 more
      // depth. An unheld group locked with times 3 ends at depth 3, and an owner already at depth
      // 2 ends at 5.
      if(times > 0) {
         this.lock(Thread.currentThread());
         this.lockCount += times - 1;
      }

   }


   public void lockTimes(Object newOwner, int times) {
      // Same as lockTimes(int) but with an explicit owner; switchGroup uses it to restore on the
      // target the depth released from the old group.
      if(times > 0) {
         this.lock(newOwner);
         this.lockCount += times - 1;
      }

   }


   public void setDescription(String description) {
      this.description = description;
   }


   // Moves the visitor to the group with the given name, creating or unnaming groups as needed.
   public Group switchGroup(String name, GroupMember visitor) throws F1Exception {
      Group target = this;
      // Read before any change so the lock can be handed to the target under the same owner.
      Object currentOwner = this.owner;
      // An empty name is treated as null.
      if(name != null && name.length() == 0) {
         name = null;
      }

      if(name != null) {
         Object lock = LIST_LOCK;
         synchronized(lock) {
            Group candidate;
            for(candidate = groupHead; candidate != null; candidate = candidate.nextGroup) {
               // Linear, case-sensitive search under LIST_LOCK. A match may be this group itself,
               // in which case nothing moves.
               if(candidate.groupName.equals(name)) {
                  target = candidate;
                  break;
               }
            }

            if(candidate == null) {
               // No group has the name. A group with one member is renamed in place and linked if
               // it was unnamed; otherwise a new group is linked under the name.
               if(super.size == 1) {
                  target = this;
                  if(this.groupName == null) {
                     link(this);
                  }

                  this.groupName = name;
               } else {
                  target = new Group();
                  link(target);
                  target.groupName = name;
               }
            }
         }
      } else if(this.groupName != null) {
         Object lock = LIST_LOCK;
         synchronized(lock) {
            if(super.size == 1) {
               this.groupName = null;
               unlink(this);
            } else {
               target = new Group();
            }
         }
      }

      if(target != this) {
         // The owner's depth moves with the visitor. unwindLock fully releases this group and
         // returns the depth, and the target is locked that many more times. The extra lock taken
         // here is dropped in the finally block.
         target.lock(currentOwner);

         try {
            this.detach(visitor);
            // Example with the owner at depth 2 here: target.lock sets depth 1 on the target,
            // unwindLock returns 2 and frees this group, lockTimes raises the target to 3, and the
            // finally unlock leaves 2.
            target.lockTimes(currentOwner, this.unwindLock());
            target.attach(visitor);
         } finally {
            target.unlock();
         }
      }

      return target;
   }


   /**
    * Releases the caller's hold entirely and returns the depth that was held, or 0 if the caller
    * is not the owner.
    */
   public int unwindLock() {
      return this.releaseLock(Thread.currentThread());
   }


   public int releaseLock(Object currentOwner) {
      // Forcing the depth to 1 lets one unlockBy release ownership and notify waiters whatever the
      // depth was, so a depth of 3 returns 3. A non-owner gets 0, and nothing changes.
      int count = 0;
      if(this.isLockedBy(currentOwner)) {
         count = this.lockCount;
         this.lockCount = 1;
         this.unlockBy(currentOwner);
      }

      return count;
   }


   public void initPool() {
      // Double-checked: the outer test skips LIST_LOCK once the shared pool exists, and the inner
      // test stops two racing groups from each creating one.
      if(this.pool == null) {
         if(sharedPool == null) {
            Object lock = LIST_LOCK;
            synchronized(lock) {
               if(sharedPool == null) {
                  sharedPool = new ThreadPool(1, 64);
               }
            }
         }

         this.pool = sharedPool;
      }

   }
}
