/*
 * Serves as a base class whose instance hooks for clearing, copying, cloning, comparing and
 * shrinking do nothing or return defaults until a subclass overrides them. It also holds static
 * helpers for array growth, copying and comparison, little-endian 16-bit reads and writes, and
 * parsing the running Java version. Further helpers load classes listed in Mapper by index through
 * reflection, match wildcards, throw F1Exception codes and print to a replaceable PrintStream. The
 * debug, trace, timer and assertion hooks are empty, and their flags are constant false.
 */
package com.elrevia.util;

import com.elrevia.paint.Font2;

import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public class Obj {

   public static final boolean beta = false;
   private static final boolean trial = false;
   private static final boolean debug = false;
   private static final boolean trace = false;
   private static final boolean windowsWFC = false;
   private static final boolean timer = false;
   /**
    * Set to System.out when null by getPrintStream and the trace methods; setPrintStream replaces
    * it for all of them.
    */
   private static PrintStream ps;
   public static final Font2 statusFont = new Font2("SansSerif", 200, false, false);
   public static final int majorVersion = 8;
   public static final int minorVersion = 0;
   public static final int microVersion = 1;
   public static final int build = 21;
   public static final boolean backgroundPaint = false;
   public static final boolean useBackgroundThread = true;
   public static final String emptyString = "";
   public static final CharBuffer emptyCharBuffer = new CharBuffer();
   public static final char SLASH = 47;
   public static final char BACKSLASH = 92;
   public static final short NO_CURSOR = -1;
   public static final short DEFAULT_CURSOR = 0;
   public static final short N_CURSOR = 1;
   public static final short NE_CURSOR = 2;
   public static final short E_CURSOR = 3;
   public static final short SE_CURSOR = 4;
   public static final short S_CURSOR = 5;
   public static final short SW_CURSOR = 6;
   public static final short W_CURSOR = 7;
   public static final short NW_CURSOR = 8;
   public static final short CROSSHAIR_CURSOR = 9;
   public static final short VERTICAL_RESIZE_CURSOR = 10;
   public static final short HORIZONTAL_RESIZE_CURSOR = 11;
   public static final short HAND_CURSOR = 12;
   public static final short MOVE_CURSOR = 13;
   public static final short SCROLL_UP_CURSOR = 14;
   public static final short SCROLL_DOWN_CURSOR = 15;
   public static final short SCROLL_LEFT_CURSOR = 16;
   public static final short SCROLL_RIGHT_CURSOR = 17;
   public static final short SCROLL_STAT_CURSOR = 18;
   public static final short SCROLL_HSTAT_CURSOR = 19;
   public static final short SCROLL_VSTAT_CURSOR = 20;
   public static int SCREEN_XPI = 96;
   public static int SCREEN_YPI = 96;
   public static String[] m_timerStrings;
   public static long[] m_timerTicks;
   public static int m_nTimerTicks = 0;
   /**
    * Cached result of getVersionNumbers, filled on its first call.
    */
   private static int[] m_iVerArray = null;


   public static void addTimerTick(String name) {}


   /**
    * Empty body: arguments are still evaluated at the call, so their side effects happen, but no
    * condition is ever checked.
    */
   public static final void assertCondition(boolean condition) {}


   public static final void assertWithMessage(boolean condition, String message) {}


   public static void beep() {
      Toolkit.getDefaultToolkit().beep();
   }


   public static Object[] checkSize(Class type, Object[] array, int required, int growBy) {
      // A null array counts as length 0. The new length is length + growBy whatever required is,
      // so growBy must cover the gap. For example, length 4, required 6 and growBy 8 give a new
      // array of 12 with the first 4 copied. When no growth is needed, the same array comes back.
      int length = array != null?array.length:0;
      if(required > length) {
         Object[] grown = (Object[])Array.newInstance(type, length + growBy);
         if(length > 0) {
            System.arraycopy(array, 0, grown, 0, length);
         }

         array = grown;
      }

      return array;
   }


   public void clear() {}


   public Obj clone(CopyInfo info) throws F1Exception {
      // The base version returns null; subclasses supply the copy.
      return null;
   }


   public static final byte[] clone(byte[] source) {
      // A null source gives null. The length overload needs a non-null source at least length long
      // and copies its first length bytes.
      return source == null?null:clone(source, source.length);
   }


   public static final byte[] clone(byte[] source, int length) {
      byte[] copy = new byte[length];
      System.arraycopy(source, 0, copy, 0, length);
      return copy;
   }


   public static final boolean[] clone(boolean[] source) {
      if(source == null) {
         return null;
      } else {
         int length = source.length;
         boolean[] copy = new boolean[length];
         System.arraycopy(source, 0, copy, 0, length);
         return copy;
      }
   }


   public int compare(Obj other) {
      // The two compare overloads call each other, so a subclass must override at least one of
      // them; both equals overloads rely on them.
      return this.compare(other, (CopyInfo)null);
   }


   public int compare(Obj other, CopyInfo info) {
      return this.compare(other);
   }


   public void copy(Obj source, CopyInfo info) throws F1Exception {}


   public static void deleteFile(String path) {
      // The boolean result of File.delete is not checked, so a failed delete goes unreported.
      File file = new File(path);
      file.delete();
   }


   public static int directCompare(char[] first, int firstLength, char[] second, int secondLength) {
      // Lexicographic by char value over the given lengths, which must not exceed the arrays. A
      // difference gives first minus second, so 'a' against 'c' gives -2. A prefix sorts first:
      // length 2 against the same chars at length 3 gives -1.
      int index = 0;

      while(true) {
         if(index == firstLength) {
            if(index == secondLength) {
               return 0;
            }
            return -1;
         }

         if(index == secondLength) {
            return 1;
         }

         if(first[index] != second[index]) {
            return first[index] - second[index];
         }

         ++index;
      }
   }


   public static final void dumpStack() {}


   public static void dumpTimerTicks() {}


   public boolean equals(Obj other) {
      return this.compare(other) != 0?false:true;
   }


   public boolean equals(Obj other, CopyInfo info) {
      return this.compare(other, info) != 0?false:true;
   }


   public static final boolean equals(byte[] first, byte[] second) {
      // Two nulls are equal; one null is not. Equal-length arrays are walked from the last element
      // down, and index-- tests before decrementing, so length 0 returns true at once.
      if(first == null) {
         return second == null;
      } else if(second != null && first.length == second.length) {
         int index = first.length;

         do {
            if(index-- <= 0) {
               return true;
            }
         } while(first[index] == second[index]);

         return false;
      } else {
         return false;
      }
   }


   public static final boolean equals(boolean[] first, boolean[] second) {
      // Same rules as the byte[] version.
      if(first == null) {
         return second == null;
      } else if(second != null && first.length == second.length) {
         int index = first.length;

         do {
            if(index-- <= 0) {
               return true;
            }
         } while(first[index] == second[index]);

         return false;
      } else {
         return false;
      }
   }


   public static final int getHScrollHeight() {
      return 16;
   }


   public static final int getHScrollWidth() {
      return 16;
   }


   public static Class getMapperClass(short index) throws ClassNotFoundException {
      // Indexes Mapper.m_strMap directly; an index outside the table throws
      // ArrayIndexOutOfBoundsException.
      return Class.forName(Mapper.m_strMap[index]);
   }


   public static Object getMapperInstance(short index) throws Throwable {
      // Needs a no-argument constructor; any failure propagates as the declared Throwable.
      Class type = Class.forName(Mapper.m_strMap[index]);
      return type.newInstance();
   }


   public static Object getMapperInstance(short index, Object[] args) throws Throwable {
      // Parameter types are the exact runtime classes of args, so getConstructor finds only a
      // public constructor declared with exactly those classes. An Integer argument does not match
      // an int or Number parameter, and a null argument fails at getClass.
      int count = args.length;
      Class[] argTypes = new Class[count];

      for(int i = 0; i < count; ++i) {
         argTypes[i] = args[i].getClass();
      }

      Class type = Class.forName(Mapper.m_strMap[index]);
      Constructor constructor = type.getConstructor(argTypes);
      return constructor.newInstance(args);
   }


   public static final PrintStream getPrintStream() {
      if(ps == null) {
         ps = System.out;
      }

      return ps;
   }


   public static final long getTickCount() {
      return System.currentTimeMillis();
   }


   public static final int getVScrollWidth() {
      return 16;
   }


   // Parses up to three numeric parts of the "java.version" property.
   public static int[] getVersionNumbers() {
      // Computed once; later calls return the same array, which all callers share.
      if(m_iVerArray == null) {
         m_iVerArray = new int[3];
         m_iVerArray[0] = 0;
         m_iVerArray[1] = 0;
         m_iVerArray[2] = 0;
         String version = System.getProperty("java.version");
         int part = 0;
         StringBuffer digits = new StringBuffer();

         int dot;
         String piece;
         // Each piece ending at a dot fills one slot, at most three. Within a piece, leading
         // non-digits are skipped and the first run of digits is kept. For example, "1.8.0_292"
         // gives 1 and 8 here, then the tail "0_292" gives 0 below, for {1, 8, 0}.
         for(; (dot = version.indexOf(46)) != -1 && part < 3; version = version.substring(dot + 1)) {
            piece = version.substring(0, dot);

            for(int pos = 0; pos < piece.length(); ++pos) {
               if(Character.isDigit(piece.charAt(pos))) {
                  digits.append(piece.charAt(pos));
               } else if(digits.length() > 0) {
                  break;
               }
            }

            try {
               if(digits.length() > 0) {
                  // A run too long for an int fails to parse and leaves 0.
                  m_iVerArray[part] = Integer.parseInt(new String(digits));
               } else {
                  m_iVerArray[part] = 0;
               }
            } catch (Exception e) {
               m_iVerArray[part] = 0;
            }

            digits.setLength(0);
            ++part;
         }

         if(part < 2 && version.length() > 0) {
            for(int pos = 0; pos < version.length(); ++pos) {
               if(Character.isDigit(version.charAt(pos))) {
                  digits.append(version.charAt(pos));
               } else if(digits.length() > 0) {
                  break;
               }
            }

            try {
               if(digits.length() > 0) {
                  m_iVerArray[part] = Integer.parseInt(new String(digits));
               } else {
                  m_iVerArray[part] = 0;
               }
            } catch (Exception e) {
               m_iVerArray[part] = 0;
            }
         } else if(part < 3 && version.length() > 0) {
            for(int pos = 0; pos < version.length(); ++pos) {
               if(Character.isDigit(version.charAt(pos))) {
                  digits.append(version.charAt(pos));
               } else if(digits.length() > 0) {
                  break;
               }
            }

            try {
               if(digits.length() > 0) {
                  m_iVerArray[part] = Integer.parseInt(new String(digits));
               } else {
                  m_iVerArray[part] = 0;
               }
            } catch (Exception e) {
               m_iVerArray[part] = 0;
            }
         }
      }

      return m_iVerArray;
   }


   public static final int getWord(byte[] bytes, int offset) {
      // Little-endian, low byte first. Masking with 255 stops sign extension, so bytes 52 and 18
      // give 52 + 18 * 256 = 4660.
      return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8;
   }


   public static final boolean isDebug() {
      return false;
   }


   public boolean isEmpty() {
      return false;
   }


   public static boolean isJava1dot3orBetter() {
      boolean result = false;
      int[] versionNumbers = getVersionNumbers();
      // Only the first two parts are tested. For example, 1.3, 1.4 and 9 and later pass.
      if(versionNumbers[0] > 1 || versionNumbers[0] > 0 && versionNumbers[1] > 2) {
         result = true;
      }

      return result;
   }


   public static boolean isJava2orBetter() {
      boolean result = false;
      int[] versionNumbers = getVersionNumbers();
      // Passes from 1.2 on and for any major version above 1; 1.1 fails.
      if(versionNumbers[0] > 1 || versionNumbers[0] > 0 && versionNumbers[1] > 1) {
         result = true;
      }

      return result;
   }


   public static boolean isPathSeparator(char c) {
      // True for slash, backslash and colon.
      return c != 47 && c != 92 && c != 58?false:true;
   }


   public static final boolean isTimer() {
      return false;
   }


   public static final boolean isTrace() {
      return false;
   }


   public static final boolean isTrial() {
      return false;
   }


   public static final boolean isWFC() {
      return false;
   }


   public static final void memset(byte[] bytes, int offset, int count, byte value) {
      // Fills from the last position backwards; a count of 0 or less writes nothing.
      while(count-- > 0) {
         bytes[offset + count] = value;
      }

   }


   public static final void memzero(byte[] bytes, int offset, int count) {
      while(count-- > 0) {
         bytes[offset + count] = 0;
      }

   }


   public static final int min(int first, int second) {
      return first < second?first:second;
   }


   public static void putWord(byte[] bytes, int offset, int value) {
      // Writes the low byte, then the next byte, the reverse of getWord. Bits above 16 are
      // dropped, so 4660 becomes 52 and 18.
      bytes[offset] = (byte)value;
      bytes[offset + 1] = (byte)(value >> 8);
   }


   public static final int[] realloc(int[] source, int length) {
      // Copies the shorter of the two lengths: growing leaves the new tail at 0, and shrinking
      // drops the end.
      int[] resized = new int[length];
      System.arraycopy(source, 0, resized, 0, length < source.length?length:source.length);
      return resized;
   }


   public static void setPrintStream(PrintStream ps) {
      Obj.ps = ps;
   }


   public void shrink() {}


   public static void startTimer(String name) {}


   // Case-insensitive match with '?' for one character and '*' for any run.
   public static boolean strMatch(TextParser pattern, TextParser text) {
      // Saved so that a failed match leaves both parsers where they started; a successful match
      // leaves them after the matched text.
      int patternPos = pattern.pos;
      int textPos = text.pos;

      while(true) {
         // Both sides are upper-cased char by char, and a char of 0 stands for the end of the
         // text. The match succeeds only when both sides reach 0 together.
         char patternChar = pattern.nextChar();
         patternChar = Character.toUpperCase(patternChar);
         int charPos = text.pos;
         char textChar = text.nextChar();
         textChar = Character.toUpperCase(textChar);
         // '?' takes any one char, but not the end.
         if(patternChar == 63) {
            if(textChar != 0) {
               continue;
            }
         } else {
            if(patternChar == 42) {
               // '*' may match nothing, so text backs up to the char just read. A '*' that ends
               // the pattern matches the rest. Otherwise the rest of the pattern is tried by
               // recursion at each text position, and a failed try restores both positions. For
               // example, with "a*c" against "abc", 'c' fails at 'b', then matches at 'c' and both
               // ends meet.
               text.pos = charPos;
               if(pattern.peekChar() == 0) {
                  return true;
               }

               for(; !text.isAtEnd(); text.advance()) {
                  if(strMatch(pattern, text)) {
                     return true;
                  }
               }
               break;
            }

            if(patternChar == textChar) {
               if(patternChar == 0) {
                  return true;
               }
               continue;
            }
         }

         break;
      }

      pattern.pos = patternPos;
      text.pos = textPos;
      return false;
   }


   public static void throwF1BadArgument() throws F1Exception {
      // Each thrower always throws, wrapping its fixed short code in an F1Exception.
      throw new F1Exception((short)2);
   }


   public static void throwF1BadFormula() throws F1Exception {
      throw new F1Exception((short)4);
   }


   public static void throwF1Exception(short code) throws F1Exception {
      throw new F1Exception(code);
   }


   public static void throwF1General() throws F1Exception {
      throw new F1Exception((short)1);
   }


   public static void throwF1InvalidObjectType() throws F1Exception {
      throw new F1Exception((short)37);
   }


   public static void throwF1InvalidSelection() throws F1Exception {
      throw new F1Exception((short)35);
   }


   public static final void trace(String message) {
      // Adds the thread name and the millisecond clock. If building that text throws, the
      // exception is appended to the message instead.
      String original = message;

      try {
         message = original + " " + Thread.currentThread().getName() + " " + System.currentTimeMillis();
      } catch (Throwable e) {
         message = original + " e=" + e;
      }

      if(ps == null) {
         ps = System.out;
      }

      ps.println(message);
   }


   public static final void traceSimple(String message) {
      if(ps == null) {
         ps = System.out;
      }

      ps.println(message);
   }


   public static final void traceSimpleIndent(String message) {
      if(ps == null) {
         ps = System.out;
      }

      // Prefixes a tab.
      ps.println("\t" + message);
   }


   public static final void verify(boolean condition) {}

}
