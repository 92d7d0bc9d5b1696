/*
 * Receives records of changed sheet targets, with their view, and of objects.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

public interface ActionRecorder
{
   public void recordAction(SheetAccess target, SheetView context);
   public void recordObject(Obj source);
}
