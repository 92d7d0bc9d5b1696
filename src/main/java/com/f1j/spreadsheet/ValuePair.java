package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * Linked node mapping a SheetView key to a SheetAccess value.
 */
class ValuePair extends Obj {
	SheetAccess value;
	SheetView key;
	ValuePair next;
}
