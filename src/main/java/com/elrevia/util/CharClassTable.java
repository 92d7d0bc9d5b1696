/*
 * Builds an int of classification bits for each character from hard-coded char ranges and fills an
 * output array for a TextBuffer. Tables are built lazily by fillBlock, one per high byte of a
 * char, by ORing masks in through setRange, setRangePairs and setCharsFlag, each of which clips
 * its input to that block's 256 characters. computeFlags looks up each character, marks earlier
 * entries when a character carries bit 32, and ORs text-wide summary bits into out[0]; classify
 * then shifts the entries sixteen bits up. Blocks with identical contents share one array, so
 * cached arrays must not be written after filling.
 */
package com.elrevia.util;

public class CharClassTable {
   /**
    * Indexed by c >> 8. Each entry is null until fillBlock builds it, and several entries may
    * refer to the same array; slot 256 of each array holds the sum of slots 0 to 255.
    */
   private int[][] blockCache;
   
   public CharClassTable() {
      // One slot for each possible high byte of a 16-bit char, so any char value indexes it in
      // range.
      this.blockCache = new int[256][];
   }
   
   /**
    * The line-break classes of the text's characters: computeFlags' bits moved sixteen bits up,
    * where TextLayout reads them.
    */
   public int[] classify(int[] out, TextBuffer text) {
      // computeFlags may return a new, larger array, so the result must replace out here and in
      // the caller.
      out = this.computeFlags(out, text);
      // Only the first text.length() entries are shifted; spare capacity past the text is left
      // untouched.
      for(int i = 0; i < text.length(); ++i) {
         out[i] <<= 16;
      }

      return out;
   }

   /**
    * Sets out[i] to the table bits of text.chars[i] for each i below text.length(), then ORs
    * summary bits into out[0]: bit 31 if any character has bit 64 or 128, and bit 30 if some
    * character has bit 1024 and some character, not necessarily the same one, has bit 2048. The
    * returned array may differ from out and may be longer than the text.
    */
   public int[] computeFlags(int[] out, TextBuffer text) {
      if (out == null || out.length < text.length()) {
         // The 64 spare slots let a later call with up to 64 more characters reuse this array;
         // e.g. a 10-char text with out == null gets a 74-int array.
         out = new int[text.length() + 64];
      }
      
      // These accumulate over the whole text; anyUnicodeCntrlMask holds its bits already in their
      // final position for out[0].
      int mask = 0;
      int rtlMask = 0;
      int anyUnicodeCntrlMask = 0;
      int len = text.length();
      
      for(int i = 0; i < len; ++i) {
         char c = text.chars[i];
         // Splits the char into table index and slot: for c = 1488, hi = 5 and lo = 208.
         int hi = c >> 8;
         int lo = c & 255;
         // fillBlock may install an array shared with another block in this slot.
         if (this.blockCache[hi] == null) {
            this.fillBlock(hi);
         }
         
         int flags = this.blockCache[hi][lo];
         // mask only records whether any character so far has bit 1024, so it is 0 or 1.
         mask |= (flags & 1024) == 0 ? 0 : 1;
         // 2272 is 2048 | 128 | 64 | 32; a character with none of these bits is simply stored.
         if ((flags & 2272) != 0) {
            if ((flags & 32) != 0) {
               // The walk passes over earlier entries that have bit 16, and the first entry
               // without bit 16 gets bits 16 and 2 (18) and ends the walk. Once an entry with bit
               // 16 but not bit 32 has been passed, reaching another entry with bit 32 ends the
               // walk with nothing marked.
               boolean match = false;
               // j is decremented before each test, so the first entry examined is i - 1 and index
               // 0 is the last; at i = 0 nothing is examined.
               int j = i;
               
               // mark the preceding characters this one attaches to
               while(j-- > 0) {
                  if ((out[j] & 16) == 0) {
                     out[j] |= 18;
                     break;
                  }
                  
                  if ((out[j] & 32) != 0) {
                     if (match) {
                        break;
                     }
                  }
                  else {
                     match = true;
                  }
               }
            }
            
            if ((flags & 192) != 0) {
               anyUnicodeCntrlMask |= -2147483648;
            }
            
            // Reached only for flags in the 2272 group, which includes 2048, so every character
            // with bit 2048 is counted here.
            rtlMask |= (flags & 2048) == 0 ? 0 : 1;
         }
         
         // Stored after the walk, so the walk only sees entries of earlier characters.
         out[i] = flags;
      }
      
      // Different characters may satisfy the two conditions; e.g. one character with bit 1024 and
      // another with bit 2048 still set bit 30.
      if (mask != 0 && rtlMask != 0) {
         anyUnicodeCntrlMask |= 1073741824;
      }
      
      // The summary bits sit above every table bit in use (the highest is 131072), so they can
      // share out[0] with the first character's flags.
      out[0] |= anyUnicodeCntrlMask;
      return out;
   }
   
   /**
    * Builds the table for characters block*256 to block*256+255. Each helper call ORs its mask
    * into the slots its range shares with this block, so bits only accumulate and the order of the
    * calls does not change the result; the if guards skip ranges that cannot overlap the block.
    * Slot 256 then gets the sum of the entries, and the block is pointed at an earlier identical
    * table when one exists.
    */
   protected void fillBlock(int block) {
      int startCh = block << 8;
      int endCh = startCh | 255;
      // 257 entries: 256 character slots plus the sum slot. The array is stored in the cache
      // before it is filled and may be replaced by a shared one at the end.
      int[] flags = this.blockCache[block] = new int[257];
      // An example of accumulation: '-' (45) gets 2 here and 12288 below, ending as 12290; tab (9)
      // ends as 14 | 65536.
      if (startCh <= 127) {
         this.setRange(block, flags, 0, 32, 14);
         this.setRange(block, flags, 33, 44, 1);
         this.setRange(block, flags, 45, 45, 2);
         this.setRange(block, flags, 46, 127, 1);
         this.setRangePairs(block, flags, "&&@@AZaz", 1024);
         this.setRange(block, flags, 48, 57, 4096);
         this.setCharsFlag(block, flags, "./", 8192);
         this.setCharsFlag(block, flags, "#$%+-", 12288);
         this.setCharsFlag(block, flags, ",:", 20480);
         this.setRange(block, flags, 9, 9, 65536);
         this.setRange(block, flags, 32, 32, 131072);
      }
      
      // Each guard compares the block span [startCh, endCh] with a range; e.g. block 1 (256 to
      // 511) passes this one, so all of its slots get bit 1.
      if (startCh <= 767 && endCh >= 128) {
         this.setRange(block, flags, 128, 767, 1);
         this.setRangePairs(block, flags, "\u00c0\u00d6\u00d8\u00f6\u00f8\u00ff\u0100\u02ff", 1024);
         this.setCharsFlag(block, flags, "\u00b2\u00b3\u00b9", 4096);
         this.setRangePairs(block, flags, "\u00a2\u00a5\u00b0\u00b1", 12288);
         this.setRange(block, flags, 160, 160, 131072);
      }
      
      if (startCh <= 879 && endCh >= 768) {
         this.setRange(block, flags, 768, 879, 1043);
         this.setRange(block, flags, 864, 865, 32);
      }
      
      // Unguarded calls rely on setRange's clipping: for block 3 (768 to 1023) this marks slots
      // 112 to 255, and for every other block it does nothing.
      this.setRange(block, flags, 880, 1023, 1025);
      if (startCh <= 1279 && endCh >= 1024) {
         this.setRange(block, flags, 1024, 1279, 1025);
         this.setRange(block, flags, 1156, 1158, 18);
      }
      
      this.setRange(block, flags, 1280, 1423, 1025);
      if (startCh <= 1535 && endCh >= 1424) {
         this.setRange(block, flags, 1424, 1535, 2049);
         this.setRangePairs(block, flags, "\u0591\u05a1\u05a3\u05b9\u05bb\u05bd\u05bf\u05bf\u05c1\u05c4", 18);
      }
      
      if (startCh <= 1791 && endCh >= 1536) {
         this.setRange(block, flags, 1536, 1791, 1);
         this.setRangePairs(block, flags, "\u064b\u0652\u0670\u0670\u06d6\u06e4\u06e7\u06e8\u06ea\u06ed", 18);
         this.setRangePairs(block, flags, "\u0600\u065f\u066d\u06ef", 2048);
         this.setRange(block, flags, 1776, 1785, 4096);
         this.setRange(block, flags, 1642, 1642, 12288);
         this.setRangePairs(block, flags, "\u0660\u0669\u066b\u066b\u066c\u066c", 16384);
      }
      
      if (startCh <= 2431 && endCh >= 2304) {
         this.setRange(block, flags, 2304, 2431, 1025);
         this.setRangePairs(block, flags, "\u0901\u0903\u093c\u093c\u093e\u094d\u0951\u0954\u0962\u0963", 18);
      }
      
      if (startCh <= 2559 && endCh >= 2432) {
         this.setRange(block, flags, 2432, 2559, 1025);
         this.setRangePairs(block, flags, "\u0981\u0983\u09bc\u09bc\u09be\u09c4\u09c7\u09c8\u09cb\u09cd\u09d7\u09d7\u09e2\u09e2", 18);
      }
      
      if (startCh <= 2687 && endCh >= 2560) {
         this.setRange(block, flags, 2560, 2687, 1025);
         this.setRangePairs(block, flags, "\u0a02\u0a02\u0a3c\u0a3c\u0a3e\u0a42\u0a47\u0a48\u0a4b\u0a4d", 18);
      }
      
      if (startCh <= 2815 && endCh >= 2688) {
         this.setRange(block, flags, 2688, 2815, 1025);
         this.setRangePairs(block, flags, "\u0a81\u0a83\u0abc\u0abc\u0abe\u0ac5\u0ac7\u0ac9\u0acb\u0acd", 18);
      }
      
      if (startCh <= 2943 && endCh >= 2816) {
         this.setRange(block, flags, 2816, 2943, 1025);
         this.setRangePairs(block, flags, "\u0b01\u0b03\u0b3c\u0b3c\u0b3e\u0b43\u0b47\u0b48\u0b4b\u0b4d\u0b56\u0b57", 18);
      }
      
      if (startCh <= 3071 && endCh >= 2944) {
         this.setRange(block, flags, 2944, 3071, 1025);
         this.setRangePairs(block, flags, "\u0b82\u0b83\u0bbe\u0bc2\u0bc6\u0bc8\u0bca\u0bcd\u0bd7\u0bd7", 18);
      }
      
      if (startCh <= 3199 && endCh >= 3072) {
         this.setRange(block, flags, 3072, 3199, 1025);
         this.setRangePairs(block, flags, "\u0c01\u0c03\u0c3e\u0c44\u0c46\u0c48\u0c4a\u0c4d\u0c55\u0c56", 18);
      }
      
      if (startCh <= 3327 && endCh >= 3200) {
         this.setRange(block, flags, 3200, 3327, 1025);
         this.setRangePairs(block, flags, "\u0c82\u0c83\u0cbe\u0cc4\u0cc6\u0cc8\u0cca\u0ccd\u0cd5\u0cd6", 18);
      }
      
      if (startCh <= 3455 && endCh >= 3328) {
         this.setRange(block, flags, 3328, 3455, 1025);
         this.setRangePairs(block, flags, "\u0d02\u0d03\u0d3e\u0d43\u0d46\u0d48\u0d4a\u0d4d\u0d57\u0d57", 18);
      }
      
      this.setRange(block, flags, 3456, 3583, 1025);
      if (startCh <= 3711 && endCh >= 3584) {
         this.setRangePairs(block, flags, "\u0e31\u0e31\u0e34\u0e3a\u0e47\u0e4e", 18);
         this.setRangePairs(block, flags, "\u0e00\u0e3a\u0e40\u0e7f", 1024);
      }
      
      this.setRangePairs(block, flags, "\u0eb1\u0eb1\u0eb4\u0eb9\u0ebb\u0ebc\u0ec8\u0ecd", 1042);
      this.setRangePairs(block, flags, "\u0f18\u0f19\u0f35\u0f35\u0f37\u0f37\u0f39\u0f39\u0f71\u0f84\u0f86\u0f8b\u0f90\u0f95\u0f97\u0f97\u0f99\u0fad\u0fb1\u0fb7\u0fb9\u0fb9", 1042);
      this.setRange(block, flags, 4032, 4351, 1025);
      this.setRange(block, flags, 4352, 4607, 1153);
      if (startCh <= 8351 && endCh >= 7680) {
         this.setRange(block, flags, 7680, 8351, 1);
         this.setRangePairs(block, flags, "\u1e00\u1fff\u200e\u200e", 1024);
         this.setRange(block, flags, 8207, 8207, 2048);
         this.setRangePairs(block, flags, "\u2070\u2070\u2074\u2079\u2080\u2089", 4096);
         this.setRange(block, flags, 8199, 8199, 8192);
         this.setCharsFlag(block, flags, "\u207a\u207b\u208a\u208b", 12288);
         this.setRange(block, flags, 8232, 8233, 32768);
         this.setRangePairs(block, flags, "\u2000\u2006\u2008\u200b", 131072);
      }
      
      if (startCh <= 8399 && endCh >= 8352) {
         this.setRange(block, flags, 8352, 8399, 12289);
         this.setRange(block, flags, 8361, 8361, 2);
      }
      
      this.setRange(block, flags, 8400, 8447, 1043);
      if (startCh <= 12287 && endCh >= 8448) {
         this.setRange(block, flags, 8448, 12287, 1);
         this.setRange(block, flags, 8544, 8578, 1024);
         this.setRange(block, flags, 8722, 8723, 12288);
      }
      
      if (startCh <= 12351 && endCh >= 12288) {
         this.setCharsFlag(block, flags, "\u3008\u300a\u300c\u300e\u3010\u3014\u3016\u3018\u301a\u301d", 1);
         this.setCharsFlag(block, flags, "\u3000\u3001\u3002\u3003\u3005\u3009\u300b\u300d\u300f\u3011\u3015\u3017\u3019\u301b\u301e\u303f", 2);
         this.setCharsFlag(block, flags, "\u3000\u3001\u3002\u303f", 4);
         this.setCharsFlag(block, flags, "\u3000\u303f", 8);
         this.setRange(block, flags, 12330, 12335, 18);
         this.setRangePairs(block, flags, "\u3000\u3007\u3012\u3012\u301f\u3037\u303f\u303f", 128);
         this.setRangePairs(block, flags, "\u3008\u3011\u3013\u301b", 64);
         this.setRange(block, flags, 12288, 12288, 131072);
      }
      
      if (startCh <= 12447 && endCh >= 12352) {
         this.setCharsFlag(block, flags, "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u309d\u309e", 2);
         this.setRange(block, flags, 12441, 12444, 18);
         this.setRange(block, flags, 12352, 12447, 1152);
      }
      
      if (startCh <= 12543 && endCh >= 12448) {
         this.setRange(block, flags, 12448, 12543, 1024);
         this.setCharsFlag(block, flags, "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30f5\u30f6\u30fb\u30fc\u30fd\u30fe", 2);
         this.setRangePairs(block, flags, "\u30a0\u30fb\u30fd\u30fe", 128);
         this.setRange(block, flags, 12540, 12540, 64);
      }
      
      this.setRange(block, flags, 12544, 12591, 1152);
      this.setRange(block, flags, 12592, 12687, 1153);
      // Spans whole blocks: in each block from 50 to 171 every slot ends up as 1152, so whichever
      // of these blocks is built first, the ones built after it take its array.
      this.setRange(block, flags, 12688, 44031, 1152);
      this.setRange(block, flags, 44032, 55215, 1153);
      this.setRange(block, flags, 55216, 55295, 128);
      this.setRange(block, flags, 55296, 56319, 1);
      this.setRange(block, flags, 56320, 57343, 19);
      this.setRange(block, flags, 57344, 63743, 1);
      this.setRange(block, flags, 63744, 64255, 1152);
      if (startCh <= 64335 && endCh >= 64256) {
         this.setRange(block, flags, 64256, 64335, 1);
         this.setRange(block, flags, 64286, 64286, 18);
         this.setRange(block, flags, 64256, 64279, 1024);
      }
      
      this.setRange(block, flags, 64336, 65023, 2049);
      this.setRange(block, flags, 65024, 65055, 1);
      this.setRange(block, flags, 65056, 65071, 1043);
      if (startCh <= 65103 && endCh >= 65072) {
         this.setCharsFlag(block, flags, "\ufe35\ufe37\ufe39\ufe3b\ufe3d\ufe3f\ufe41\ufe43", 1);
         this.setCharsFlag(block, flags, "\ufe30\ufe31\ufe33\ufe34\ufe36\ufe38\ufe3a\ufe3c\ufe3e\ufe40\ufe42\ufe44\ufe4f", 2);
      }
      
      if (startCh <= 65135 && endCh >= 65104) {
         this.setCharsFlag(block, flags, "\ufe53\ufe58\ufe59\ufe5b\ufe5d", 1);
         this.setRange(block, flags, 65119, 65135, 1);
         this.setRangePairs(block, flags, "\ufe50\ufe52\ufe54\ufe57", 2);
         this.setCharsFlag(block, flags, "\ufe5a\ufe5c\ufe5e", 2);
      }
      
      // This guard holds only for block 254 (65024 to 65279); block 255 starts at 65280 and fails
      // it.
      if (startCh <= 65136 && endCh >= 65279) {
         this.setRange(block, flags, 65136, 65279, 2049);
         this.setRange(block, flags, 65279, 65279, 131072);
      }
      
      if (startCh <= 65519 && endCh >= 65280) {
         this.setRangePairs(block, flags, "\uff00\uff00\uff02\uff04\uff06\uff08\uff0a\uff0b\uff0d\uff0d\uff0f\uff19\uff1c\uff1e\uff20\uff3c\uff3e\uff3f\uff41\uff5b\uff5f\uff60\uff62\uff62\uff66\uff66\uff71\uffe0\uffe2\uffef", 1);
         this.setCharsFlag(block, flags, "\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5d\uff5e\uff61\uff63\uff64\uff65\uffe0\uffe6", 2);
         this.setRange(block, flags, 65383, 65392, 2);
         this.setRange(block, flags, 65438, 65439, 18);
         this.setCharsFlag(block, flags, "\uff08\uff09\uff3b\uff3d\uff3f\uff5b\uff5d\uff5e\uff62\uff63\uffe3", 64);
         this.setRangePairs(block, flags, "\uff61\uff61\uff64\uffe2\uffe4\uffef", 128);
         this.setRangePairs(block, flags, "\uff21\uff3a\uff41\uff5a\uff61\uffdc", 1024);
         this.setRange(block, flags, 65296, 65305, 4096);
         this.setCharsFlag(block, flags, "\uff0e\uff0f", 8192);
         this.setCharsFlag(block, flags, "\uff03\uff04\uff05\uff0b\uff0d\uffe0\uffe1\uffe5\uffe6", 12288);
         this.setCharsFlag(block, flags, "\uff0c\uff1a", 20480);
      }
      
      this.setRange(block, flags, 65520, 65533, 1);
      // Slot 256 holds this sum as a quick filter for the alias search; e.g. a block whose slots
      // are all 1152 sums to 294912.
      int sum = 0;
      
      int aliasTo;
      for(aliasTo = 0; aliasTo < 256; ++aliasTo) {
         sum += flags[aliasTo];
      }
      
      flags[256] = sum;
      
      // share the table of another block with identical contents
      label547:
      for(aliasTo = 0; aliasTo < 256; ++aliasTo) {
         // Only blocks already built that have the same sum are compared slot by slot. On a match,
         // this block's fresh array is dropped in favour of the existing one.
         if (aliasTo != block && this.blockCache[aliasTo] != null && this.blockCache[aliasTo][256] == sum) {
            for(int i = 0; i < 256; ++i) {
               if (this.blockCache[aliasTo][i] != flags[i]) {
                  continue label547;
               }
            }
            
            this.blockCache[block] = this.blockCache[aliasTo];
            break;
         }
      }
      
   }
   
   /**
    * ORs mask into the slots for from..to inclusive after clipping the range to this block; a
    * range wholly outside the block is ignored. Example: block 3 (768 to 1023) with 864..865 sets
    * slots 96 and 97.
    */
   protected void setRange(int block, int[] flags, int from, int to, int mask) {
      int startCh = block << 8;
      int endCh = startCh | 255;
      if (from <= endCh && to >= startCh) {
         if (from < startCh) {
            from = startCh;
         }
         
         if (to > endCh) {
            to = endCh;
         }
         
         for(int i = from; i <= to; ++i) {
            flags[i & 255] |= mask;
         }
         
      }
   }
   
   /**
    * pairs holds inclusive from/to chars in sequence. The quick reject compares the block only
    * with the first and last char, so the string must be non-empty, of even length and ascending.
    */
   protected void setRangePairs(int block, int[] flags, String pairs, int mask) {
      int startCh = block << 8;
      int endCh = startCh | 255;
      if (pairs.charAt(0) <= endCh && pairs.charAt(pairs.length() - 1) >= startCh) {
         for(int i = 0; i < pairs.length(); i += 2) {
            this.setRange(block, flags, pairs.charAt(i), pairs.charAt(i + 1), mask);
         }
         
      }
   }
   
   /**
    * Works like setRangePairs but for single chars. The same quick reject assumes a non-empty,
    * ascending string, and each char is still checked against the block.
    */
   protected void setCharsFlag(int block, int[] flags, String chars, int mask) {
      int startCh = block << 8;
      int endCh = startCh | 255;
      if (chars.charAt(0) <= endCh && chars.charAt(chars.length() - 1) >= startCh) {
         for(int i = 0; i < chars.length(); ++i) {
            char ch = chars.charAt(i);
            if (ch >= startCh && ch <= endCh) {
               flags[ch & 255] |= mask;
            }
         }
         
      }
   }
}
