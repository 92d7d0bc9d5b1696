package com.f1j.spreadsheet;

import com.elrevia.paint.TextStyle;
import com.elrevia.util.FormatSample;

class SelectionState
   extends FormatSample
{
   CellFormat2 format;
   boolean store;
   boolean isRange;
   CellRange range;
   TextStyle style;

   public final void clear()
   {
      super.clear();
      format = null;
      store = false;
      range = null;
      style = null;
   }

   /**
    * Besides loading the sample, keeps the cell's format and style list and whether it holds a
    * formula (flag 0x1000); clear drops them.
    */
   public void copyFrom(Cell cell)
   {
      super.assignFrom(cell);
      format = cell.format;
      style = cell.getStyleList();
      store = (cell.flags & 0x1000) != 0;
   }
}
