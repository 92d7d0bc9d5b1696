package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * Linked node mapping a SheetAccess key to the SheetView it held.
 */
class ValuePair extends Obj {
	SheetView value;
	SheetAccess key;
	ValuePair next;
}
