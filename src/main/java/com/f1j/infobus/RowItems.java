package com.f1j.infobus;

import com.f1j.spreadsheet.BookEventAdapter;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;

import java.awt.EventQueue;
import java.sql.SQLException;

import javax.infobus.ColumnNotFoundException;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.RowsetValidationException;
import javax.infobus.ScrollableRowsetAccess;

/**
 * Shows a rowset item on the book: its column names, then its rows, from the first cell of the
 * range. It shows the rowset again when the rowset changes and, in the kCommitAfterChanges mode,
 * hands the values edited in the shown rows back to the rowset.
 */
public class RowItems extends BookEventAdapter implements DataItemChangeListener {
    private ScrollableRowsetAccess rowset;
    private int commitMode;
    private InfoBusBook book;
    private SheetImpl sheet;
    private int firstRow;
    private int firstCol;
    private int rows;
    private int cols;
    private ItemCache shown = new ItemCache();
    private boolean showing;

    public RowItems(ScrollableRowsetAccess rowset, String dataItemName, String rangeName, int commitMode, InfoBusBook book, InfoBus infoBus) {
        this.rowset = rowset;
        this.commitMode = commitMode;
        this.book = book;
    }

    /**
     * Shows the rowset from the first cell of the first range of the list.
     */
    public void displayData(RangeList ranges, String rangeName) throws SQLException, RowsetValidationException, F1Exception, ColumnNotFoundException {
        sheet = ranges.sheet;
        // the list holds rows in the *Col fields
        CellRange range = ranges.endUpdate(0);
        firstRow = range.firstCol;
        firstCol = range.firstRow;
        show();
    }

    public void addListeners() {
        release();
        if (rowset instanceof DataItemChangeManager) {
            ((DataItemChangeManager) rowset).addDataItemChangeListener(this);
        }
        if (commitMode == InfoBusBook.kCommitAfterChanges) {
            book.getBook().addBookListener(this);
        }
    }

    public void release() {
        if (rowset instanceof DataItemChangeManager) {
            ((DataItemChangeManager) rowset).removeDataItemChangeListener(this);
        }
        book.getBook().removeBookListener(this);
    }

    private void show() throws SQLException, RowsetValidationException, F1Exception, ColumnNotFoundException {
        BookImpl bookImpl = (BookImpl) book.getBook();
        bookImpl.getLock();
        showing = true;
        try {
            if (rows > 0) {
                sheet.clearRange(firstRow, firstCol, firstRow + rows - 1, firstCol + cols - 1, Constants.eClearValues);
            }
            cols = rowset.getColumnCount();
            for (int c = 0; c < cols; c++) {
                sheet.setText(firstRow, firstCol + c, rowset.getColumnName(c + 1));
            }
            rows = 1;
            rowset.absolute(0);
            while (rowset.next()) {
                for (int c = 0; c < cols; c++) {
                    Object value = ((ImmediateAccess) rowset.getColumnItem(c + 1)).getValueAsObject();
                    if (value instanceof Boolean) {
                        sheet.setLogical(firstRow + rows, firstCol + c, ((Boolean) value).booleanValue());
                    } else if (value instanceof Number) {
                        sheet.setNumber(firstRow + rows, firstCol + c, ((Number) value).doubleValue());
                    } else if (value != null) {
                        sheet.setText(firstRow + rows, firstCol + c, value.toString());
                    }
                }
                rows++;
            }
            shown.read(sheet, firstRow, firstCol, rows, cols);
        } finally {
            showing = false;
            bookImpl.releaseLock();
        }
    }

    private void showAgain() {
        try {
            show();
        } catch (Exception e) {
            // a rowset that cannot be read again stays shown as it was
        }
    }

    public void dataItemValueChanged(DataItemValueChangedEvent event) {
        showAgain();
    }

    public void dataItemAdded(DataItemAddedEvent event) {
        showAgain();
    }

    public void dataItemDeleted(DataItemDeletedEvent event) {
        showAgain();
    }

    public void dataItemRevoked(DataItemRevokedEvent event) {
    }

    public void rowsetCursorMoved(RowsetCursorMovedEvent event) {
    }

    /**
     * The book reports its changed cells here, before it stores the new values: once the call
     * that changes them is done, each shown value that changed is written to its row and column
     * of the rowset. A value the rowset refuses is shown again as the rowset has it.
     */
    public void refreshArea(int col, int row, int rowSpan, int colSpan, int rowLimit, int colOffset, int rowOffset, int flags) {
        if (showing) {
            return;
        }
        EventQueue.invokeLater(() -> {
            BookImpl bookImpl = (BookImpl) book.getBook();
            FormatSample value = new FormatSample();
            bookImpl.getLock();
            try {
                for (int r = 1; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        sheet.getValue(firstRow + r, firstCol + c, value);
                        if (!value.sameAs(shown.getCell(r, c))) {
                            rowset.absolute(r);
                            rowset.setColumnValue(c + 1, value.isNumber() ? Double.valueOf(value.number)
                                    : value.isLogical() ? Boolean.valueOf(value.isNonZero())
                                    : value.isEmpty() ? null : value.asText(book.getBook().getGroup()).toString());
                            shown.getCell(r, c).assignFrom(value);
                        }
                    }
                }
            } catch (Exception e) {
                showAgain();
            } finally {
                bookImpl.releaseLock();
            }
        });
    }
}
