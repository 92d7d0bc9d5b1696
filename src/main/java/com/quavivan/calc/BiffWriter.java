/*
 * Reads and writes the little-endian binary form of formula data in a byte buffer around the
 * cursor pos. The readers decode numbers, strings, token sizes and cell references, and the
 * writers encode numbers, strings, constant arrays and references. References pass through the
 * shared row1..col2 fields and relative flags: readRef fills them, and setRef and setRef3D fill
 * them for flushRef. Both readRef and flushRef depend on refLayout, maxRow, maxCol, the offsets
 * and refFlags being set first. addToken reserves a two-byte slot that removeToken later fills
 * with a distance. Only ensureCapacity, writeArray and writeUnicodeString grow the buffer, so
 * callers of the other writers must reserve space first.
 */
package com.quavivan.calc;

import com.f1j.math.Numeric;
import com.f1j.spreadsheet.BookImpl;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

public class BiffWriter extends Base {
   /**
    * Set by flushRef when a reference part falls outside maxRow or maxCol, and by ParseToken.write
    * for function code 70 with more than one argument when biff8 is clear; nothing here clears it.
    */
   boolean overflow;
   byte[] buffer;
   /**
    * Cursor into buffer: the plain read and write methods advance it, while every method ending in
    * At addresses pos plus an offset and leaves pos unchanged.
    */
   int pos;
   BiffWriter parent;
   BookImpl book;
   /**
    * tokens, tokenPos and tokenExtra are parallel arrays filled up to tokenCount; each entry holds
    * a registered token, the position of its reserved two-byte slot, and a byte count added to the
    * distance written into that slot.
    */
   FormulaToken[] tokens;
   int[] tokenPos;
   int[] tokenExtra;
   int tokenCount;
   /**
    * Selects the string layout: when set, strings carry a flag byte for two-byte characters and
    * may carry a high length byte; when clear, strings use one byte per character and have no flag
    * byte.
    */
   boolean biff8 = true;
   boolean enabled = true;
   // Set while writing the tokens of an array formula
   boolean arrayContext;
   // Set for the file versions whose names, external names and 3-D references take their
   // short form (a sheet-reference index); clear for the long form with reserved bytes
   boolean wideRefs;
   /**
    * Chooses the reference encoding. 3 uses four-byte rows and two-byte columns, with relative
    * bits at the top of each. 2 and 5 use two-byte rows and columns, with both relative bits in
    * the column word. Any other value uses a two-byte row holding both relative bits and a
    * one-byte column.
    */
   short refLayout;
   /**
    * Only the bit with value 2 is tested here; when it is set, flushRef skips its second addition
    * of the offsets.
    */
   int refFlags;
   /**
    * maxRow and maxCol mask encoded rows and columns and bound the range check, and a span from 0
    * up to one of them is read as a whole-row or whole-column range.
    */
   int maxRow;
   int maxCol;
   int rowSignBit;
   int colSignBit;
   /**
    * Added to the relative parts of a reference when it is encoded, and subtracted from them when
    * it is decoded.
    */
   int rowOffset;
   int colOffset;
   /**
    * row1..col2 and the four relative flags hold the reference being decoded or encoded; readRef
    * fills them, and setRef and setRef3D fill them before flushRef reads them.
    */
   int row1;
   int col1;
   int row2;
   int col2;
   boolean row1Relative;
   boolean col1Relative;
   boolean row2Relative;
   boolean col2Relative;

   BiffWriter() {
   }

   BiffWriter(byte[] buffer) {
      this.buffer = buffer;
   }

   /**
    * Reserves two bytes at pos for the token and records that position so removeToken can fill it
    * in later; the three arrays grow together by ten entries whenever they are full.
    */
   void addToken(FormulaToken token, int extra) {
      int count = this.tokenCount;
      if (this.tokens == null || count == this.tokens.length) {
         FormulaToken[] newTokens = new FormulaToken[count + 10];
         int[] newPos = new int[count + 10];
         int[] newExtra = new int[count + 10];
         if (count > 0) {
            System.arraycopy(this.tokens, 0, newTokens, 0, count);
            System.arraycopy(this.tokenPos, 0, newPos, 0, count);
            System.arraycopy(this.tokenExtra, 0, newExtra, 0, count);
         }

         this.tokens = newTokens;
         this.tokenPos = newPos;
         this.tokenExtra = newExtra;
      }

      this.tokens[count] = token;
      this.tokenPos[count] = this.pos;
      this.tokenExtra[count] = extra;
      ++this.tokenCount;
      this.pos += 2;
   }

   /**
    * Writes into the token's slot the number of bytes from the end of the slot to the current pos,
    * plus its extra, then removes the token from the lists while keeping their order. Example: a
    * slot at 10 with pos 30 and extra 0 gives 30 - 10 + 0 - 2 = 18, written at bytes 10 and 11.
    */
   void removeToken(FormulaToken token) {
      int index = this.tokenCount;

      while(--index >= 0) {
         if (this.tokens[index] == token) {
            // The offset tokenPos - pos turns the absolute slot position into the pos-relative
            // offset that writeWordAt expects.
            this.writeWordAt(this.pos - this.tokenPos[index] + this.tokenExtra[index] - 2, this.tokenPos[index] - this.pos);
            if (index < --this.tokenCount) {
               System.arraycopy(this.tokens, index + 1, this.tokens, index, this.tokenCount - index);
               System.arraycopy(this.tokenPos, index + 1, this.tokenPos, index, this.tokenCount - index);
               System.arraycopy(this.tokenExtra, index + 1, this.tokenExtra, index, this.tokenCount - index);
            }
         }
      }

   }

   /**
    * Grows the buffer to at least double its length, or further if the request needs more. The
    * test uses >=, so a request that would exactly fill the buffer also grows it. Example: length
    * 100, pos 95, needed 10 gives 200 bytes; needed 150 gives 245.
    */
   void ensureCapacity(int needed) {
      int length = this.buffer.length;
      if (this.pos + needed >= length) {
         needed = this.pos + needed;
         if (needed < 2 * length) {
            needed = 2 * length;
         }

         byte[] grown = new byte[needed];
         System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
         this.buffer = grown;
      }

   }

   final double readDouble() {
      double value = Numeric.readDouble(this.buffer, this.pos);
      this.pos += 8;
      return value;
   }

   /**
    * Reads a little-endian 32-bit value at pos + offset without moving pos.
    */
   final int readIntAt(int offset) {
      return (this.buffer[offset += this.pos] & 255) | (this.buffer[offset + 1] & 255) << 8 | (this.buffer[offset + 2] & 255) << 16 | (this.buffer[offset + 3] & 255) << 24;
   }

   // Decodes a cell or area reference at the given offset into row1..col2 and the relative flags; returns its encoded size.
   int readRef(int offset, boolean area, boolean relative) {
      // The layout fixes the field widths and where the relative bits sit. The returned byte count
      // is 12 or 6 for layout 3, 8 or 4 for layouts 2 and 5, and 6 or 3 otherwise, for an area or
      // a single cell respectively.
      int lastRow;
      int firstRow;
      int firstCol;
      int lastCol;
      int size;
      boolean firstRowRelative;
      boolean firstColRelative;
      boolean lastRowRelative;
      boolean lastColRelative;
      // Layout 3 stores plain numbers, with a row's relative bit at bit 31 and a column's at bit
      // 15; no offsets are applied, and the final masks strip these flag bits.
      if (this.refLayout == 3) {
         firstRow = lastRow = this.readIntAt(offset);
         if (area) {
            lastRow = this.readIntAt(offset + 4);
            firstCol = this.readUnsignedShortAt(offset + 8);
            lastCol = this.readUnsignedShortAt(offset + 10);
            size = 12;
         } else {
            firstCol = lastCol = this.readUnsignedShortAt(offset + 4);
            size = 6;
         }

         firstRowRelative = (firstRow & 0x80000000) != 0;
         firstColRelative = (firstCol & 0x8000) != 0;
         lastRowRelative = (lastRow & 0x80000000) != 0;
         lastColRelative = (lastCol & 0x8000) != 0;
      } else {
         int rawLastRow;
         int rawFirstRow;
         int rawFirstCol;
         int rawLastCol;
         // Byte-column layout: both relative bits ride in the row word, bit 15 for the row and bit
         // 14 for the column. Example: a row word 0x4005 marks the column relative and the row
         // absolute.
         if (this.refLayout != 2 && this.refLayout != 5) {
            rawFirstRow = rawLastRow = this.readUnsignedShortAt(offset);
            if (area) {
               rawLastRow = this.readUnsignedShortAt(offset + 2);
               rawFirstCol = this.buffer[offset + 4 + this.pos] & 255;
               rawLastCol = this.buffer[offset + 5 + this.pos] & 255;
               size = 6;
            } else {
               rawFirstCol = rawLastCol = this.buffer[offset + 2 + this.pos] & 255;
               size = 3;
            }

            firstRowRelative = (rawFirstRow & 0x8000) != 0;
            firstColRelative = (rawFirstRow & 0x4000) != 0;
            lastRowRelative = (rawLastRow & 0x8000) != 0;
            lastColRelative = (rawLastRow & 0x4000) != 0;
         } else {
            // Word-column layouts 2 and 5 carry the same two bits in the column word instead.
            rawFirstRow = rawLastRow = this.readUnsignedShortAt(offset);
            if (area) {
               rawLastRow = this.readUnsignedShortAt(offset + 2);
               rawFirstCol = this.readUnsignedShortAt(offset + 4);
               rawLastCol = this.readUnsignedShortAt(offset + 6);
               size = 8;
            } else {
               rawFirstCol = rawLastCol = this.readUnsignedShortAt(offset + 2);
               size = 4;
            }

            firstRowRelative = (rawFirstCol & 0x8000) != 0;
            firstColRelative = (rawFirstCol & 0x4000) != 0;
            lastRowRelative = (rawLastCol & 0x8000) != 0;
            lastColRelative = (rawLastCol & 0x4000) != 0;
         }

         // When relative is true, the relative parts get the offsets added before masking; the
         // subtraction after masking happens whether or not relative is true.
         if (relative) {
            if (firstRowRelative) {
               rawFirstRow += this.rowOffset;
            }

            if (firstColRelative) {
               rawFirstCol += this.colOffset;
            }

            if (lastRowRelative) {
               rawLastRow += this.rowOffset;
            }

            if (lastColRelative) {
               rawLastCol += this.colOffset;
            }
         }

         firstRow = rawFirstRow & this.maxRow;
         firstCol = rawFirstCol & this.maxCol;
         lastRow = rawLastRow & this.maxRow;
         lastCol = rawLastCol & this.maxCol;
         if ((this.refFlags & 2) == 0) {
            if (firstRowRelative && (firstRow & this.rowSignBit) != 0) {
               firstRow |= this.rowSignBit;
            }

            if (lastRowRelative && (lastRow & this.rowSignBit) != 0) {
               lastRow |= this.rowSignBit;
            }

            if (firstColRelative && (firstCol & this.colSignBit) != 0) {
               firstCol |= this.colSignBit;
            }

            if (lastColRelative && (lastCol & this.colSignBit) != 0) {
               lastCol |= this.colSignBit;
            }
         }

         if (firstRowRelative) {
            firstRow -= this.rowOffset;
         }

         if (lastRowRelative) {
            lastRow -= this.rowOffset;
         }

         if (firstColRelative) {
            firstCol -= this.colOffset;
         }

         if (lastColRelative) {
            lastCol -= this.colOffset;
         }
      }

      // A reference spanning every row or column is stored in the internal "whole range" form.
      if (firstRow == 0 && lastRow == this.maxRow) {
         lastRow = 1073741823;
      }

      if (firstCol == 0 && lastCol == this.maxCol) {
         lastCol = 32767;
      }

      // Rows keep 30 bits and columns keep 15. This drops layout 3's flag bits, while the
      // whole-range values 1073741823 and 32767 pass through intact.
      this.row1 = firstRow & 0x3fffffff;
      this.col1 = firstCol & 0x7fff;
      this.row2 = lastRow & 0x3fffffff;
      this.col2 = lastCol & 0x7fff;
      this.row1Relative = firstRowRelative;
      this.col1Relative = firstColRelative;
      this.row2Relative = lastRowRelative;
      this.col2Relative = lastColRelative;
      return size;
   }

   /**
    * Signed 16-bit little-endian read; readUnsignedShort reads the same bytes without sign
    * extension.
    */
   final short readShort() {
      short value = (short)(this.buffer[this.pos] & 255 | (this.buffer[this.pos + 1] & 255) << 8);
      this.pos += 2;
      return value;
   }

   final int readShortAt(int offset) {
      short value = (short)(this.buffer[offset += this.pos] & 255 | (this.buffer[offset + 1] & 255) << 8);
      return value;
   }

   /**
    * Reads a length byte, then a second, high length byte only when both wideLength and biff8 are
    * set. Under biff8 a flag byte follows, and its bit 0 selects two bytes per character;
    * otherwise the characters are single bytes passed to setBytes. Example: biff8, wideLength and
    * bytes 03 00 01 read three two-byte characters.
    */
   void readString(TextBuffer text, boolean wideLength) {
      int length = this.buffer[this.pos++] & 255;
      if (wideLength) {
         if (this.biff8) {
            length |= (this.buffer[this.pos++] & 255) << 8;
         }
      }

      if (this.biff8) {
         if ((this.buffer[this.pos++] & 255 & 1) != 0) {
            while(length-- > 0) {
               text.append3((char)this.readUnsignedShort());
            }

            return;
         }
      }

      text.setBytes(this.buffer, this.pos, length);
      this.pos += length;
   }

   /**
    * Returns the fixed size from m_bSizes unless the entry is -1, in which case the size is
    * measured from bytes at pos.
    */
   final int tokenSize(short tokenType) {
      int size;
      if ((size = m_bSizes[tokenType]) == -1) {
         // Type 23 has a length byte and a flag byte, followed by length characters of one byte
         // each, or two when flag bit 0 is set. Example: length 5 with flag 1 gives 5 * 2 + 2 =
         // 12.
         if (tokenType == 23) {
            size = this.buffer[this.pos] & 255;
            if ((this.buffer[1 + this.pos] & 255 & 1) != 0) {
               size *= 2;
            }

            size += 2;
         } else {
            // Other variable-size types have a flag byte and a word count at pos + 1, followed by
            // count + 1 words only when the flag bit with value 4 is set. Example: flags 4 and
            // count 3 give 3 + 4 * 2 = 11.
            size = 3;
            int flags = this.buffer[this.pos] & 255;
            int count = this.readUnsignedShortAt(1);
            if ((flags & 4) != 0) {
               size += (count + 1) * 2;
            }
         }
      }

      return size;
   }

   final int readUnsignedShort() {
      int value = this.buffer[this.pos] & 255 | (this.buffer[this.pos + 1] & 255) << 8;
      this.pos += 2;
      return value;
   }

   final int readUnsignedShortAt(int offset) {
      int value = this.buffer[offset += this.pos] & 255 | (this.buffer[offset + 1] & 255) << 8;
      return value;
   }

   /**
    * Writes a constant array: its dimensions, then each cell row by row as a type byte and a
    * payload; every non-text cell takes nine bytes.
    */
   void writeArray(CellGrid grid) {
      int rows = grid.getRows();
      int cols = grid.getCols();
      // Three bytes cover the one-byte column count and the two-byte row count.
      this.ensureCapacity(3);
      // The same layouts as the reader's: wide references store both dimensions minus one.
      if (this.wideRefs) {
         this.writeByte(cols - 1);
         this.writeWord(rows - 1);
      } else {
         this.writeByte(cols);
         this.writeWord(rows);
      }

      for (int row = 0; row < rows; ++row) {
         for (int col = 0; col < cols; ++col) {
            FormatSample value = grid.getCell(row, col);
            switch (value.type) {
            // Text cells write type byte 2, then a string with a two-byte length under biff8; the
            // capacity check allows two bytes per character in case the wide form is chosen.
            case 2:
               this.ensureCapacity(3 + value.text.length() * 2);
               this.writeByte(2);
               this.writeUnicodeString(((TextBuffer)value.text).chars, true);
               break;
            // Writes type byte 4, a 0 or 1 from isNonZero, then seven bytes of padding to keep the
            // nine-byte cell size.
            case 3:
               this.ensureCapacity(9);
               this.writeByte(4);
               this.writeByte(value.isNonZero() ? 1 : 0);
               this.writePadding(7);
               break;
            // Writes type byte 16 and the code FormatSample.indexToCode gives for the stored
            // number, padded to nine bytes in the same way.
            case 4:
               this.ensureCapacity(9);
               this.writeByte(16);
               this.writeByte(FormatSample.indexToCode((short)((int)value.number)));
               this.writePadding(7);
               break;
            // Every other cell type is written as type byte 1 followed by the full eight-byte
            // double.
            default:
               this.ensureCapacity(9);
               this.writeByte(1);
               this.writeDouble(value.number);
            }
         }
      }

   }

   /**
    * writeByte, writeUnsignedByte, writeByteValue and writeShortByte each store the low 8 bits at
    * pos and advance by one; none of them checks capacity.
    */
   public void writeByte(int value) {
      this.buffer[this.pos++] = (byte)value;
   }

   /**
    * The offset is relative to pos, so bytes already written are reached with a negative offset.
    */
   void writeByteAt(int value, int offset) {
      this.buffer[offset + this.pos] = (byte)value;
   }

   void writeBytes(byte[] bytes, int length) {
      System.arraycopy(bytes, 0, this.buffer, this.pos, length);
      this.pos += length;
   }

   /**
    * Keeps only the low 8 bits of each char; writeUnicodeString picks this form when biff8 is
    * clear or when no char exceeds 255.
    */
   void writeChars(char[] chars, int start, int length) {
      for(int written = 0; written < length; ++written) {
         this.buffer[this.pos++] = (byte)chars[start++];
      }

   }

   void writeCharsWide(char[] chars, int start, int length) {
      for(int written = 0; written < length; ++written) {
         this.writeWord(chars[start++]);
      }

   }

   public void writeDouble(double value) {
      Numeric.writeDouble(value, this.buffer, this.pos);
      this.pos += 8;
   }

   /**
    * Writes a little-endian 32-bit value and advances pos by four.
    */
   public void writeInt(int value) {
      this.buffer[this.pos] = (byte)value;
      this.buffer[this.pos + 1] = (byte)(value >> 8);
      this.buffer[this.pos + 2] = (byte)(value >> 16);
      this.buffer[this.pos + 3] = (byte)(value >> 24);
      this.pos += 4;
   }

   public void writeUnsignedByte(int value) {
      this.buffer[this.pos++] = (byte)value;
   }

   /**
    * Loads both corners and their relative flags, then encodes them as an area reference.
    */
   void setRef3D(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative, int tokenOffset, short overflowToken) {
      this.row1 = row1;
      this.col1 = col1;
      this.row2 = row2;
      this.col2 = col2;
      this.row1Relative = row1Relative;
      this.col1Relative = col1Relative;
      this.row2Relative = row2Relative;
      this.col2Relative = col2Relative;
      this.flushRef(true, tokenOffset, overflowToken);
   }

   /**
    * Loads only the first corner; row2 and col2 keep their earlier values, which flushRef
    * range-checks and writes only for areas.
    */
   void setRef(int row1, int col1, boolean row1Relative, boolean col1Relative, int tokenOffset, short overflowToken) {
      this.row1 = row1;
      this.col1 = col1;
      this.row1Relative = row1Relative;
      this.col1Relative = col1Relative;
      this.flushRef(false, tokenOffset, overflowToken);
   }

   // Encodes the current reference; a reference out of range rewrites the token byte at tokenOffset and flags overflow.
   void flushRef(boolean area, int tokenOffset, short overflowToken) {
      // tokenOffset is relative to pos on entry, for example -1 for a token byte written just
      // before the reference.
      int firstRow = this.row1;
      int lastRow = this.row2;
      int firstCol = this.col1;
      int lastCol = this.col2;
      // Layout 3 writes rows as four bytes and columns as two, marking relative parts with bit 31
      // or bit 15. It uses 12 bytes for an area and 6 for a cell, and it does no range check.
      if (this.refLayout == 3) {
         if (this.row1Relative) {
            firstRow |= Integer.MIN_VALUE;
         }

         if (this.col1Relative) {
            firstCol |= 32768;
         }

         this.writeInt(firstRow);
         if (area) {
            if (this.row2Relative) {
               lastRow |= Integer.MIN_VALUE;
            }

            this.writeInt(lastRow);
            this.writeWord(firstCol);
            if (this.col2Relative) {
               lastCol |= 32768;
            }

            this.writeWord(lastCol);
         } else {
            this.writeWord(firstCol);
         }
      } else {
         // Relative parts get the offsets added before the range check.
         if (this.row1Relative) {
            firstRow += this.rowOffset;
         }

         if (this.row2Relative) {
            lastRow += this.rowOffset;
         }

         if (this.col1Relative) {
            firstCol += this.colOffset;
         }

         if (this.col2Relative) {
            lastCol += this.colOffset;
         }

         int row1Value = firstRow & 1073741823;
         int row2Value = lastRow & 1073741823;
         int col1Value = firstCol & 0x7fff;
         int col2Value = lastCol & 0x7fff;
         // Mirrors readRef: a span from 0 to the whole-range value 1073741823 or 32767 turns back
         // into maxRow or maxCol. Example: row1 0 and row2 1073741823 are written as 0 to maxRow.
         if (row1Value == 0) {
            if (row2Value == 1073741823) {
               row2Value = this.maxRow;
            }
         }

         if (col1Value == 0) {
            if (col2Value == 32767) {
               col2Value = this.maxCol;
            }
         }

         // A part outside the limits, such as a row of maxRow + 1, replaces the token byte at
         // tokenOffset with overflowToken and sets overflow; the reference is still written
         // afterwards, masked.
         if (row1Value < 0 || row1Value > this.maxRow || col1Value < 0 || col1Value > this.maxCol || area && (row2Value < 0 || row2Value > this.maxRow || col2Value < 0 || col2Value > this.maxCol)) {
            this.writeByteAt(overflowToken, tokenOffset);
            this.overflow = true;
         }

         if ((this.refFlags & 2) == 0) {
            if (this.row1Relative) {
               row1Value += this.rowOffset;
            }

            if (this.col1Relative) {
               col1Value += this.colOffset;
            }

            if (this.row2Relative) {
               row2Value += this.rowOffset;
            }

            if (this.col2Relative) {
               col2Value += this.colOffset;
            }
         }

         row1Value &= this.maxRow;
         row2Value &= this.maxRow;
         col1Value &= this.maxCol;
         col2Value &= this.maxCol;
         // Byte-column layout, matching readRef: bit 15 marks a relative row and bit 14 a relative
         // column, both in the row words. An area is written as row1, row2, col1, col2 in six
         // bytes, and a cell in three.
         if (this.refLayout != 2 && this.refLayout != 5) {
            if (this.row1Relative) {
               row1Value |= 32768;
            }

            if (this.row2Relative) {
               row2Value |= 32768;
            }

            if (this.col1Relative) {
               row1Value |= 16384;
            }

            if (this.col2Relative) {
               row2Value |= 16384;
            }

            this.writeWord(row1Value);
            if (area) {
               this.writeWord(row2Value);
               this.writeByte(col1Value);
               this.writeByte(col2Value);
            } else {
               this.writeByte(col1Value);
            }
         } else {
            // Layouts 2 and 5 put the same bits into the column words instead; an area takes eight
            // bytes and a cell four.
            if (this.row1Relative) {
               col1Value |= 32768;
            }

            if (this.row2Relative) {
               col2Value |= 32768;
            }

            if (this.col1Relative) {
               col1Value |= 16384;
            }

            if (this.col2Relative) {
               col2Value |= 16384;
            }

            this.writeWord(row1Value);
            if (area) {
               this.writeWord(row2Value);
               this.writeWord(col1Value);
               this.writeWord(col2Value);
            } else {
               this.writeWord(col1Value);
            }
         }
      }

   }

   /**
    * Mirrors readString: a length byte, then under biff8 a high length byte when wideLength is set
    * and a flag byte that is 1 if any char exceeds 255, then one or two bytes per char. Example:
    * "ab" with wideLength under biff8 gives 02 00 00 61 62.
    */
   public void writeUnicodeString(char[] chars, boolean wideLength) {
      int length = chars.length;
      // Allows two bytes per char plus the three header bytes.
      this.ensureCapacity(length * 2 + 3);
      this.writeByte(length);
      boolean wide = false;
      if (this.biff8) {
         if (wideLength) {
            this.writeByte(length >> 8);
         }

         for(int index = 0; index < length; ++index) {
            if (chars[index] > 255) {
               wide = true;
               break;
            }
         }

         this.writeByte(wide ? 1 : 0);
      }

      if (wide) {
         this.writeCharsWide(chars, 0, length);
      } else {
         this.writeChars(chars, 0, length);
      }

   }

   public void writeByteValue(int value) {
      this.buffer[this.pos++] = (byte)value;
   }

   void writeShortByte(short value) {
      this.buffer[this.pos++] = (byte)value;
   }

   /**
    * writeWord and writeShort both write the low 16 bits little-endian and advance pos by two.
    */
   public void writeWord(int value) {
      this.buffer[this.pos] = (byte)value;
      this.buffer[this.pos + 1] = (byte)(value >> 8);
      this.pos += 2;
   }

   /**
    * The offset is relative to pos and pos does not move.
    */
   void writeWordAt(int value, int offset) {
      this.buffer[offset += this.pos] = (byte)value;
      this.buffer[offset + 1] = (byte)(value >> 8);
   }

   /**
    * Writes count zero bytes; a count of zero or less writes nothing.
    */
   void writePadding(int count) {
      while(count-- > 0) {
         this.buffer[this.pos++] = 0;
      }

   }

   public void writeShort(int value) {
      this.buffer[this.pos] = (byte)value;
      this.buffer[this.pos + 1] = (byte)(value >> 8);
      this.pos += 2;
   }
}
