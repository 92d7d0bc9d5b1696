package com.f1j.spreadsheet;

/**
 * One visible row of a SlotTable: a slot for each visible column, and the nearest stored cells
 * left (head) and right (tail) of the visible columns, whose text may spill into view. headCol and
 * tailCol are -1 when there is no such cell.
 */
class ColumnBand
{
	/**
	 * One slot per visible column, in visible order.
	 */
	SelectionState[] cells;
	SelectionState head;
	SelectionState tail;
	int headCol;
	/**
	 * Test headCol and tailCol for -1 before using head or tail.
	 */
	int tailCol;
}
