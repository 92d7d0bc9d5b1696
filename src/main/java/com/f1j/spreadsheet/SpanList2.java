/*
 * Keeps per-row attributes for a sheet as a doubly linked list of RowInfo spans, where each span
 * covers the inclusive range index..rowNumber and consecutive spans tile 0..maxIndex. A cursor
 * caches the last span reached, so endUpdate walks from it to the span holding any row. rebuild
 * renumbers span starts from their ends and resets the cursor, so it must run after setDefaults or
 * assignFrom and before any lookup. Most range edits go through setAttributes, which splits spans
 * at the range edges, rewrites the middle and merges equal neighbours; the outline methods read
 * groups after a row when reversed and before it otherwise.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

class SpanList2 extends Obj implements Constants {
   SheetImpl sheet;
   RowInfo head;
   /**
    * Position cache for endUpdate; it is null until rebuild runs, and removeSpan moves it off a
    * span that is being unlinked.
    */
   RowInfo cursor;
   /**
    * Last valid row; the spans together end at it.
    */
   int maxIndex;
   boolean hidden;
   boolean reversed;
   /**
    * Default span size; setDefaultFlags forces it to 255 while hidden is set, and rebuild copies
    * it into spans with customHeight.
    */
   short size;
   short defaultLevel;
   /**
    * Deepest outlineLevel among the spans, recomputed by rebuild.
    */
   byte maxLevel;
   
   SpanList2(SheetImpl sheet) {
      super();
      this.sheet = sheet;
   }
   
   /**
    * True only if no span has an unlocked format; a null head gives true.
    */
   boolean allLocked(BookImpl book) {
      for (RowInfo cur = head; cur != null; cur = cur.nextRow)
         if (!cur.format.locked)
            return false;
      return true;
   }
   
   public void clear() {
      cursor = null;
      head = null;
   }
   
   SpanList2 duplicate(CopyContext context) throws F1Exception {
      // The copy is bound to context.fromSheet when the context reports the same sheet, and to
      // this list's sheet otherwise.
      SpanList2 duplicated = new SpanList2(context.isSameSheet() ? context.fromSheet : sheet);
      
      duplicated.assignFrom(this, context);
      return duplicated;
   }
   
   /**
    * Replaces this list with copies of other's spans, made by copyWithContext and linked in the
    * same order. maxLevel and the span start indexes are not copied but recomputed by rebuild,
    * which also points the cursor at the new head.
    */
   void assignFrom(SpanList2 other, CopyContext context) throws F1Exception {
      clear();
      maxIndex = other.maxIndex;
      hidden = other.hidden;
      reversed = other.reversed;
      size = other.size;
      defaultLevel = other.defaultLevel;
      RowInfo prev = null;
      for (RowInfo cur = other.head; cur != null; cur = cur.nextRow) {
         RowInfo newInfo = cur.copyWithContext(context);
         newInfo.previousRow = prev;
         if (prev == null) {
            head = newInfo;
         } else
            prev.nextRow = newInfo;
         prev = newInfo;
      }
      rebuild();
   }
   
   /**
    * Copies span attributes from fromList, starting at row startFromRow, onto rows
    * startRow..startRow+rows-1. When fromRows exceeds 1, the source block repeats until the target
    * is filled; with fromRows of 1 or less, the single source row is copied to every target row.
    */
   void copyRange(int startRow, int rows, int startFromRow, int fromRows, SpanList2 fromList, CopyContext context) throws F1Exception {
      // copying from another list needs no check. We only care if the source
      // is this list and the ranges overlap; then a temporary copy is used.
      if (fromList == this) {
         // When the source is this same list and the two ranges overlap, copying in place would
         // read rows that are already overwritten, so the source is first cloned into a temporary
         // list.
         if (startRow <= startFromRow && (startRow + rows - 1 >= startFromRow) || startFromRow <= startRow && (startFromRow + fromRows - 1 >= startRow)) {
            SpanList2 newGrid = new SpanList2(sheet);
            
            newGrid.setDefaults(maxIndex, size, defaultLevel, false);
            newGrid.assignFrom(fromList, context);
            fromList = newGrid;
         }
      }
      int fromInc = startFromRow;
      while (rows > 0) {
         int toCopy = rows;
         
         // Each outer pass copies at most one source block, and startFromRow is reset to fromInc
         // after it; for example, rows 5, fromRows 2 and startFromRow 10 copy source rows 10, 11,
         // 10, 11, 10.
         if (toCopy > fromRows && fromRows > 1) {
            toCopy = fromRows;
         }
         rows -= toCopy;
         while (toCopy > 0) {
            int thisCopy = toCopy;
            RowInfo cur = endUpdate(startRow);
            // A chunk never runs past the end of the destination span or, for block copies, past
            // the end of the source span, so each replaceRange applies one uniform set of
            // attributes.
            if (cur.rowNumber - startRow + 1 < thisCopy)
               thisCopy = cur.rowNumber - startRow + 1;
            RowInfo newInfo = new RowInfo(0, size, false, cur.format);
            // For a source row beyond maxIndex, newInfo stays as built and carries the destination
            // span's format.
            if (startFromRow <= maxIndex) {
               cur = fromList.endUpdate(startFromRow);
               newInfo.copyFromInfo(cur, context);
               if (newInfo.rowNumber - startFromRow + 1 < thisCopy && fromRows > 1)
                  thisCopy = newInfo.rowNumber - startFromRow + 1;
            }
            replaceRange(startRow, startRow + thisCopy - 1, newInfo);
            startRow += thisCopy;
            if (fromRows > 1)
               startFromRow += thisCopy;
            toCopy -= thisCopy;
         }
         startFromRow = fromInc;
      }
   }
   
   /**
    * Unlinks cur and lets its predecessor take over cur's rows by extending prev.rowNumber;
    * without a predecessor, the next span becomes head and starts at 0. If the predecessor and its
    * new neighbour then compare equal, the neighbour is removed as well, which merges them. The
    * cursor is moved off cur first, so it never points at an unlinked span.
    */
   void removeSpan(RowInfo cur) {
      RowInfo next = cur.nextRow;
      RowInfo prev = cur.previousRow;
      if (cur == cursor) {
         cursor = prev != null ? prev : next;
      }
      if (next != null) {
         next.previousRow = prev;
         if (prev == null) {
            next.index = 0;
         }
      }
      if (prev != null) {
         prev.rowNumber = cur.rowNumber;
         prev.nextRow = next;
         if (next != null && prev.compareFormat(next) == 0) {
            removeSpan(next);
            return;
         }
      } else
         head = next;
   }
   
   short getSize() {
      return size;
   }
   
   void resetCursor() {
      cursor = head;
   }
   
   RowInfo getHead() {
      return head;
   }
   
   short getDefaultLevel() {
      return defaultLevel;
   }
   
   /**
    * Moves the cursor to the span that contains index and returns it, walking backwards while
    * index is before the cursor's start and forwards while it is past the cursor's end. The walk
    * has no end check, so index must lie within 0..maxIndex and the cursor must already be set.
    */
   final RowInfo endUpdate(int index) {
      if (index < cursor.index) {
         do {
            cursor = cursor.previousRow;
         } while (index < cursor.index);
      } else if (index > cursor.rowNumber) {
         do {
            cursor = cursor.nextRow;
         } while (index > cursor.rowNumber);
      }
      return cursor;
   }
   
   boolean nextSpan() {
      if (cursor.nextRow != null) {
         cursor = cursor.nextRow;
         return true;
      }
      return false;
   }
   
   /**
    * Returns the first row after row that lies in a span which is not hidden and has nonzero
    * height, or maxIndex + 1 when there is none. Example: with spans 0..4 hidden and 5..9 visible,
    * row 2 gives 5, and row 6 gives 7 because the span already covers it.
    */
   int findNextVisible(int row) {
      if (row == maxIndex) {
         return row + 1;
      }
      row++;
      RowInfo cur = endUpdate(row);
      do {
         if (!cur.hidden && cur.height != 0) {
            if (row > cur.index)
               return row;
            return cur.index;
         }
      } while ((cur = cur.nextRow) != null);
      return maxIndex + 1;
   }
   
   int getLevel(int row) {
      return endUpdate(row).outlineLevel;
   }
   
   /**
    * hidden forces the size to 255; otherwise a negative size keeps the current value. rebuild
    * runs only when hidden or the size actually changes, and it re-applies the defaults to
    * customHeight spans.
    */
   void setDefaultFlags(int size, boolean hidden) {
      boolean wasHidden = this.hidden;
      short oldSize = this.size;
      if (hidden)
         this.size = 255;
      else if (size >= 0)
         this.size = (short) size;
      this.hidden = hidden;
      if (wasHidden != this.hidden || oldSize != this.size) {
         rebuild();
      }
   }
   
   /**
    * Example: cur covering 0..99 with lastRow 9 becomes 0..9, and insertPoint becomes 10..99,
    * linked right after cur.
    */
   void insertAfter(RowInfo cur, int lastRow, RowInfo insertPoint) {
      // lastRow is expected to lie within the span of 'cur'; the span is
      // split after it and insertPoint takes the remainder.
      insertPoint.rowNumber = cur.rowNumber;
      insertPoint.index = lastRow + 1;
      cur.rowNumber = lastRow;
      insertPoint.nextRow = cur.nextRow;
      if (insertPoint.nextRow != null) {
         insertPoint.nextRow.previousRow = insertPoint;
      }
      cur.nextRow = insertPoint;
      insertPoint.previousRow = cur;
   }
   
   /**
    * Moves the attributes of rows startFromRow..startFromRow+rows-1 so they start at startRow,
    * then resets to the book's default format the source rows that the target did not overwrite.
    * Example: startRow 5, startFromRow 10 and rows 10 copy onto 5..14 and reset only 15..19.
    */
   void setRangeSize(int startRow, int startFromRow, int rows) throws F1Exception {
      int endRow;
      int lastFromRow = startFromRow + rows - 1;
      endRow = startRow + rows - 1;
      // The target is clipped to maxIndex, so rows past the last one are not copied.
      if (endRow > maxIndex)
         endRow = maxIndex;
      copyRange(startRow, endRow - startRow + 1, startFromRow, lastFromRow - startFromRow + 1, this, null);
      // clear only the part of the source range not covered by the target.
      if (startRow < startFromRow) {
         if (startFromRow <= endRow)
            startFromRow = endRow + 1;
      } else if (lastFromRow >= startRow)
         lastFromRow = startRow - 1;
      if (lastFromRow > maxIndex)
         lastFromRow = maxIndex;
      if (startFromRow <= lastFromRow) {
         RowInfo newInfo = new RowInfo(0, getSize(), hidden, sheet.book.getDefaultFormat());
         replaceRange(startFromRow, lastFromRow, newInfo);
      }
   }
   
   /**
    * Sets outlineHidden on row index, then walks away from it (forward when reversed, backward
    * otherwise) across consecutive spans deeper than the row's level, rewriting their hidden flag
    * in place for whole spans. Returns the last row reached, or index when the neighbouring span
    * is not deeper.
    */
   int propagateHidden(int index, boolean hidden) throws F1Exception {
      RowInfo cur = endUpdate(index);
      // Here hidden is passed as outlineHidden, and the row's own hidden state is kept.
      setAttributes(index, index, cur.customHeight, cur.heightSet, cur.height, cur.format, cur.outlineLevel, hidden, cur.hidden);
      int startLevel = getLevel(index);
      int increment = reversed ? 1 : -1;
      boolean lastHidden = hidden;
      int lower;
      int current = index;
      for (;;) {
         // move to the neighbouring row; stop at either end of the sheet.
         lower = current + increment;
         if (lower < 0 || lower > maxIndex)
            break;
         cur = endUpdate(lower);
         if (cur.outlineLevel > startLevel) {
            // direct children take the new hidden value; deeper levels follow
            // the state of their nearest direct child.
            if (cur.outlineLevel == (startLevel + 1)) {
               cur.hidden = hidden;
               // A child that is itself collapsed keeps its deeper rows hidden even when the group
               // is being shown.
               lastHidden = hidden | cur.outlineHidden;
            } else
               cur.hidden = lastHidden;
         } else {
            // we have encountered a level at or below the start. Stop the
            // propagation.
            break;
         }
         // continue from the far end of this span.
         if (reversed)
            current = cur.rowNumber;
         else
            current = cur.index;
      }
      return current;
   }
   
   /**
    * Applies the given attributes to rows startRow..endRow. Each span touched is split so that the
    * range starts and ends on span edges, the middle piece is rewritten, and it is merged with
    * equal neighbours so no two adjacent spans compare equal. A negative height means the height
    * never triggers a change.
    */
   void setAttributes(int startRow, int endRow, boolean customHeight, boolean heightSet, int height, CellFormat2 format, int outlineLevel, boolean outlineHidden, boolean hidden) {
      // A change that covers every row also updates the list defaults, with heightSet passed as
      // the hidden flag of setDefaultFlags.
      if (startRow == 0 && endRow == maxIndex)
         customHeight = true;
      if (customHeight)
         setDefaultFlags(height, heightSet);
      while (startRow <= endRow) {
         RowInfo cur = endUpdate(startRow);
         int end = cur.rowNumber;
         if (end > endRow)
            end = endRow;
         if (cur.heightSet != heightSet || (!(height < 0) && cur.height != height) || cur.format != format || cur.customHeight != customHeight || cur.outlineLevel != outlineLevel
               || cur.outlineHidden != outlineHidden || cur.hidden != hidden) {
            RowInfo beforeCur = null;
            RowInfo afterCur = null;
            // Example: for span 0..99 and range 10..19, beforeCur splits off 10..99 and becomes
            // cur, then afterCur splits off 20..99, leaving cur as 10..19.
            if (cur.index < startRow)
               beforeCur = new RowInfo(cur);
            if (cur.rowNumber > end)
               afterCur = new RowInfo(cur);
            if (beforeCur != null) {
               insertAfter(cur, startRow - 1, beforeCur);
               cur = beforeCur;
            }
            if (afterCur != null) {
               insertAfter(cur, end, afterCur);
            }
            cur.setHeightState(height, customHeight, heightSet);
            cur.format = format;
            cur.outlineLevel = (byte) outlineLevel;
            cur.outlineHidden = outlineHidden;
            cur.hidden = hidden;
            // After a merge with the predecessor, cur steps back to the surviving span; the next
            // iteration still begins at end + 1.
            if (cur.previousRow != null && cur.previousRow.compareFormat(cur) == 0) {
               cur = cur.previousRow;
               removeSpan(cur.nextRow);
            }
            if (cur.nextRow != null && cur.nextRow.compareFormat(cur) == 0) {
               removeSpan(cur.nextRow);
            }
         }
         startRow = end + 1;
      }
   }
   
   /**
    * Resets the list to a single head span with the book's default format and runs rebuild, which
    * also sets the cursor; the lookup methods rely on this having been called.
    */
   void setDefaults(int maxIndex, int size, int level, boolean hidden) {
      this.maxIndex = maxIndex;
      this.size = (short) size;
      this.defaultLevel = (short) level;
      this.hidden = hidden;
      head = new RowInfo(maxIndex, size, hidden, sheet.book.getDefaultFormat());
      rebuild();
   }
   
   void setOutline(int startRow, int endRow, int size, boolean customHeight, boolean heightSet) throws F1Exception {
      if (startRow == 0 && endRow == maxIndex)
         customHeight = true;
      if (customHeight)
         setDefaultFlags(size, heightSet);
      while (startRow <= endRow) {
         RowInfo cur = endUpdate(startRow);
         int end = cur.rowNumber;
         if (end > endRow)
            end = endRow;
         // Each piece is cloned so that only its height state changes; replaceRange then splits
         // and merges as needed.
         RowInfo newInfo = cur.copyWithContext(BookImpl.sharedCopyContext);
         newInfo.setHeightState(size, customHeight, heightSet);
         replaceRange(startRow, end, newInfo);
         startRow = end + 1;
      }
   }
   
   /**
    * Only pieces whose format is a different instance are rewritten; formats that are equal but
    * distinct objects still count as different.
    */
   void setFormat(int startRow, int endRow, CellFormat2 format) throws F1Exception {
      while (startRow <= endRow) {
         RowInfo cur = endUpdate(startRow);
         int end = cur.rowNumber;
         if (end > endRow)
            end = endRow;
         if (cur.format != format) {
            RowInfo newInfo = cur.copyWithContext(BookImpl.sharedCopyContext);
            newInfo.format = format;
            replaceRange(startRow, end, newInfo);
         }
         startRow = end + 1;
      }
   }
   
   /**
    * Unlike setFormat, every piece is rewritten with whatever the mapper returns, even when the
    * format does not change.
    */
   void applyFormat(int startRow, int endRow, FormatMapper formatMapper) throws F1Exception {
      while (startRow <= endRow) {
         RowInfo cur = endUpdate(startRow);
         int end = cur.rowNumber;
         if (end > endRow)
            end = endRow;
         RowInfo newInfo = cur.copyWithContext(BookImpl.sharedCopyContext);
         newInfo.format = formatMapper.map(newInfo.format);
         replaceRange(startRow, end, newInfo);
         startRow = end + 1;
      }
   }
   
   void setHidden(int startRow, int endRow, boolean hidden) throws F1Exception {
      RowInfo cur;
      while (startRow <= endRow) {
         cur = endUpdate(startRow);
         int end = cur.rowNumber;
         if (end > endRow)
            end = endRow;
         // Unhiding a zero-height piece gives it the default size so that it shows; heightSet
         // follows the list's hidden default, and customHeight is set.
         if (cur.hidden != hidden || (!hidden && cur.height == 0)) {
            RowInfo newInfo = cur.copyWithContext(BookImpl.sharedCopyContext);
            newInfo.hidden = hidden;
            if (!hidden && newInfo.height == 0) {
               newInfo.height = size;
               newInfo.heightSet = this.hidden;
               newInfo.customHeight = true;
            }
            replaceRange(startRow, end, newInfo);
         }
         startRow = end + 1;
      }
   }
   
   void replaceRange(int startRow, int endRow, RowInfo replacementVals) {
      setAttributes(startRow, endRow, replacementVals.customHeight, replacementVals.heightSet, replacementVals.height, replacementVals.format, replacementVals.outlineLevel,
            replacementVals.outlineHidden, replacementVals.hidden);
   }
   
   /**
    * Stores the direction, then recomputes outlineHidden for every row from hasVisibleGroup.
    * hasVisibleGroup can only be true at the edge row of a span, so a span that agrees at its
    * first row is checked once more at its last row and then skipped.
    */
   void setReversed(boolean reversed) {
      this.reversed = reversed;
      int row = 0;
      while (row <= maxIndex) {
         RowInfo cur = endUpdate(row);
         boolean hasSmallerChild = hasVisibleGroup(row);
         if (cur.outlineHidden == hasSmallerChild) {
            if (cur.rowNumber <= row) {
               row++;
               continue;
            }
            // the first row of the span agrees; check its last row.
            row = cur.rowNumber;
            hasSmallerChild = hasVisibleGroup(row);
            if (cur.outlineHidden == hasSmallerChild) {
               row++;
               continue;
            }
         }
         // A row that disagrees is rewritten on its own; setAttributes may split or merge spans,
         // so the cursor is fetched again for the next row.
         setAttributes(row, row, cur.customHeight, cur.heightSet, cur.height, cur.format, cur.outlineLevel, hasSmallerChild, cur.hidden);
         if (row == maxIndex)
            break;
         row++;
         cur = endUpdate(row);
      }
   }
   
   /**
    * Shows the outline up to level: spans deeper than level are hidden and the others are shown.
    * Spans at level whose edge row borders a deeper span are marked collapsed, and shallower
    * collapsed spans are expanded. After each setAttributes call cur is fetched again, because
    * splitting or merging may replace the span object.
    */
   void updateLevel(int level) throws F1Exception {
      RowInfo cur = head;
      while (cur != null) {
         if (cur.outlineLevel == level) {
            cur.hidden = false;
            int row = reversed ? cur.rowNumber : cur.index;
            if (getOutlineState(row) == 1) {
               setAttributes(row, row, cur.customHeight, cur.heightSet, cur.height, cur.format, cur.outlineLevel, true, cur.hidden);
               cur = endUpdate(row);
            }
         } else {
            cur.hidden = cur.outlineLevel > level;
            if (cur.outlineLevel < level && cur.outlineHidden) {
               int row = reversed ? cur.rowNumber : cur.index;
               setAttributes(row, row, cur.customHeight, cur.heightSet, cur.height, cur.format, cur.outlineLevel, false, cur.hidden);
               cur = endUpdate(row);
            }
         }
         cur = cur.nextRow;
      }
   }
   
   void adjustLevel(int startRow, int endRow, int level, boolean relative) throws F1Exception {
      RowInfo cur;
      boolean formatsCreated = false;
      while (startRow <= endRow) {
         cur = endUpdate(startRow);
         int end = cur.rowNumber;
         if (end > endRow)
            end = endRow;
         // The new level is clamped to 0..7; for example, a relative +3 on level 6 gives 9, which
         // is stored as 7.
         int newLevel = relative ? cur.outlineLevel + level : level;
         if (newLevel < 0)
            newLevel = 0;
         else if (newLevel > 7)
            newLevel = 7;
         if (newLevel != cur.outlineLevel) {
            RowInfo newInfo = cur.copyWithContext(BookImpl.sharedCopyContext);
            newInfo.outlineLevel = (byte) newLevel;
            replaceRange(startRow, end, newInfo);
            formatsCreated = true;
         }
         startRow = end + 1;
      }
      // rebuild refreshes maxLevel and the span starts after levels change.
      if (formatsCreated)
         rebuild();
   }
   
   /**
    * A fixed span keeps its own size; one that is not fixed follows the default size again.
    */
   void setFixed(int index, boolean fixed) {
      RowInfo cur = endUpdate(index);
      setAttributes(index, index, !fixed, cur.heightSet, cur.height, cur.format, cur.outlineLevel, cur.outlineHidden, cur.hidden);
   }
   
   void setDefaultLevel(int level) {
      defaultLevel = (short) level;
   }
   
   /**
    * True only when row is the edge of its span that faces its group (the last row when reversed,
    * the first row otherwise) and a hidden span lies in the unbroken run of deeper spans beside
    * it.
    */
   boolean hasVisibleGroup(int row) {
      RowInfo cur = endUpdate(row);
      if (reversed) {
         if (cur.rowNumber > row)
            return false;
         byte kidLevel = cur.outlineLevel;
         while ((cur = cur.nextRow) != null) {
            if (cur.outlineLevel > kidLevel) {
               if (cur.hidden)
                  return true;
            } else
               break;
         }
         return false;
      }
      if (cur.index < row)
         return false;
      byte kidLevel = cur.outlineLevel;
      while ((cur = cur.previousRow) != null) {
         if (cur.outlineLevel > kidLevel) {
            if (cur.hidden)
               return true;
         } else
            break;
      }
      return false;
   }
   
   // returns 2 if the outline is hidden, 1 if the row borders a deeper
   // level, 0 otherwise.
   short getOutlineState(int row) {
      // Only the edge row of a span that faces a deeper level can give 1.
      RowInfo cur = endUpdate(row);
      if (cur.outlineHidden)
         return 2;
      if (reversed) {
         if (cur.rowNumber > row)
            return 0;
         if (cur.nextRow != null && cur.nextRow.outlineLevel > cur.outlineLevel)
            return 1;
         return 0;
      } else {
         if (cur.index < row)
            return 0;
         if (cur.previousRow != null && cur.previousRow.outlineLevel > cur.outlineLevel)
            return 1;
         return 0;
      }
   }
   
   /**
    * Mirror of findNextVisible: returns the nearest earlier row in a visible span of nonzero
    * height, or -1 when there is none.
    */
   int findPrevVisible(int row) {
      if (row == 0)
         return -1;
      row--;
      RowInfo cur = endUpdate(row);
      do {
         if (!cur.hidden && cur.height != 0) {
            if (row < cur.rowNumber)
               return row;
            return cur.rowNumber;
         }
      } while ((cur = cur.previousRow) != null);
      return -1;
   }
   
   /**
    * A hidden span reports size 0 whatever its stored height.
    */
   int getSizeAt(int row) {
      RowInfo cur = endUpdate(row);
      if (!cur.hidden)
         return cur.height;
      return 0;
   }
   
   /**
    * Walks every span, setting each start to one past the previous span's end and recomputing
    * maxLevel. Spans with customHeight take heightSet from the list's hidden flag and, when that
    * is false, the default size. A non-null head is required.
    */
   void rebuild() {
      RowInfo info;
      int nextPos = 0;
      maxLevel = 0;
      cursor = head;
      cursor.index = 0;
      info = head;
      do {
         info.index = nextPos;
         if (info.customHeight) {
            info.heightSet = this.hidden;
            if (info.heightSet == false)
               info.height = size;
         }
         nextPos = info.rowNumber + 1;
         if (info.outlineLevel > maxLevel)
            maxLevel = info.outlineLevel;
      } while ((info = info.nextRow) != null);
   }
}
