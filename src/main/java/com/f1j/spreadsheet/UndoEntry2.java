package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * Class to save copies of objects prior to editing.
 */
class UndoEntry2
   extends Obj
{
   Obj clone;
   Obj original;
   int sheetNumber;
   /**
    * Links entries into the newest-first list held by UndoEntry.
    */
   UndoEntry2 next;
}
