/*
 * Listener for a sheet: refresh requests, applying or previewing a formatted value with a date
 * flag, and graphical objects being added or removed.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.TextBuffer;

public interface SheetObserver
   extends Constants
{

   public void refresh();
   
   public boolean applyFormat(TextBuffer newValue, boolean isDate);
   
   public boolean previewFormat(TextBuffer newValue, boolean isDate);

   public void onObjectAdded(GRObject obj);
   public void onObjectRemoved(GRObject obj);
   
}
