package com.f1j.infobus;

import com.f1j.spreadsheet.BookEventAdapter;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.FormatSample;

import java.awt.EventQueue;
import java.util.Vector;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItem;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;

/**
 * A range of the book published on the bus: an array of its cells, row by row, each read at once
 * as its value (a FormatSample). While it has listeners it watches the book, and tells them when a
 * value of the range changes.
 */
public class RangeItem extends BookEventAdapter implements DataItem, ArrayAccess, DataItemChangeManager, Runnable {

    /**
     * One cell of the range, read when it is asked for.
     */
    class CellItem implements ImmediateAccess {
        private FormatSample value;

        CellItem(FormatSample value) {
            this.value = value;
        }

        public Object getValueAsObject() {
            return value;
        }

        public String getValueAsString() {
            // The text follows the formatting of the producer's book group at the time of the
            // call, not at the time the value was read.
            return value.asText(producer.getBook().getGroup()).toString();
        }
    }

    private InfoBusBook producer;
    private SheetImpl sheet;
    private int firstRow;
    private int firstCol;
    private int rows;
    private int cols;
    private ItemCache values = new ItemCache();
    private Vector listeners = new Vector();

    /**
     * Publishes, under the given name, the range of the list at rangeIndex.
     */
    public RangeItem(String name, InfoBusBook producer, int rangeIndex, RangeList ranges) {
        this.producer = producer;
        sheet = ranges.sheet;
        // the list holds rows in the *Col fields
        CellRange range = ranges.endUpdate(rangeIndex);
        // Rows come from the *Col fields: a list range with firstCol 2 and lastCol 4 gives 3 rows
        // starting at row 2.
        firstRow = range.firstCol;
        firstCol = range.firstRow;
        rows = range.lastCol - range.firstCol + 1;
        cols = range.lastRow - range.firstRow + 1;
    }

    public Object getSource() {
        return producer;
    }

    public void release() {
        // The book listener is only registered while there are listeners, so it is only removed
        // when some were present.
        if (!listeners.isEmpty()) {
            listeners.removeAllElements();
            producer.getBook().removeBookListener(this);
        }
    }

    public int[] getDimensions() {
        return new int[] { rows, cols };
    }

    public Object getItemByCoordinates(int[] coordinates) {
        FormatSample value = new FormatSample();
        BookImpl book = (BookImpl) producer.getBook();
        // The lock keeps the book from changing during the read. The finally block releases it
        // even when the read throws.
        book.getLock();
        try {
            sheet.getValue(firstRow + coordinates[0], firstCol + coordinates[1], value);
        } finally {
            book.releaseLock();
        }
        return new CellItem(value);
    }

    public void addDataItemChangeListener(DataItemChangeListener listener) {
        // The first listener triggers a baseline read, so the first change is measured against the
        // values when listening began, not against an empty cache.
        if (listeners.isEmpty()) {
            readValues();
            producer.getBook().addBookListener(this);
        }
        listeners.addElement(listener);
    }

    public void removeDataItemChangeListener(DataItemChangeListener listener) {
        listeners.removeElement(listener);
        if (listeners.isEmpty()) {
            producer.getBook().removeBookListener(this);
        }
    }

    /**
     * The book reports its changed cells here, before it stores the new values: they are read
     * once the call that changes them is done.
     */
    public void refreshArea(int col, int row, int rowSpan, int colSpan, int rowLimit, int colOffset, int rowOffset, int flags) {
        // The arguments are not used: any change in the book queues a reread of the whole range on
        // the AWT event thread. run only notifies when a value in this range differs.
        EventQueue.invokeLater(this);
    }

    /**
     * A recalculation may have changed the values of the formulas in the range: they are read again.
     */
    public void onRecalcDone() {
        EventQueue.invokeLater(this);
    }

    /**
     * Tells the listeners when a value of the range has changed since it was last read.
     */
    public void run() {
        if (readValues()) {
            DataItemValueChangedEvent event = new DataItemValueChangedEvent(this);
            // The listeners are copied first, so a listener may add or remove listeners while
            // being notified.
            Object[] targets = listeners.toArray();
            for (int i = 0; i < targets.length; i++) {
                ((DataItemChangeListener) targets[i]).dataItemValueChanged(event);
            }
        }
    }

    private boolean readValues() {
        BookImpl book = (BookImpl) producer.getBook();
        book.getLock();
        try {
            return values.read(sheet, firstRow, firstCol, rows, cols);
        } finally {
            book.releaseLock();
        }
    }
}
