package com.f1j.spreadsheet;

import com.elrevia.paint.TextStyle;
import com.elrevia.util.FormatSample;

class SelectionState
   extends FormatSample
{
   CellFormat2 store;
   boolean hasSelection;
   boolean isRange;
   CellRange range;
   TextStyle format;

   public final void clear()
   {
      super.clear();
      store = null;
      range = null;
      format = null;
   }

   /**
    * Besides loading the sample, keeps the cell's format store and style list; clear drops them.
    */
   public void copyFrom(Cell cell)
   {
      super.load(cell);
      store = cell.format;
      format = cell.getStyleList();
   }
}
