/*
 * Declares lookups for a SheetImpl, a SheetView, and a SheetView derived from another.
 */
package com.f1j.spreadsheet;

public interface SheetAccess {

	SheetView resolve(SheetView view);

	SheetView getRange();

	SheetImpl getSheet();
}
