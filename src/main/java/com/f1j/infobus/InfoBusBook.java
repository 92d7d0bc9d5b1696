/*
 * Runs a spreadsheet applet as an InfoBus member that both consumes and produces data items. On
 * start it reads numbered applet parameters into two grids of name and formula pairs, one for
 * inputs and one for outputs, then joins a bus. It binds each input name by fetching the item from
 * the bus and writing it into the sheet region given by the name or, failing that, by its paired
 * formula, and it announces each output name. A consumer's request for an output is answered with
 * a RangeItem over the matching region. Only one bound item is current at a time, in dataItem,
 * dataItemName and rowItems; the others are parked in boundItems and boundRows and swapped in
 * through useItem. Stop revokes the announced names, releases every item and leaves the bus.
 */
package com.f1j.infobus;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.CellRange;
import com.f1j.swing.JBookApplet;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.TextBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.infobus.ArrayAccess;
import javax.infobus.ColumnNotFoundException;
import javax.infobus.DataItem;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.DuplicateColumnException;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.InfoBusMembershipException;
import javax.infobus.RowsetAccess;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.RowsetValidationException;
import javax.infobus.ScrollableRowsetAccess;

public class InfoBusBook extends JBookApplet implements InfoBusMember, InfoBusDataProducer, InfoBusDataConsumer, DataItemChangeListener {
    /** commit mode for RowsetAccess update method */
    public static final int kCommitNever = 0;
    /** commit mode for RowsetAccess update method */
    public static final int kCommitAfterChanges = 1;

    /**
     * Handles joining and leaving buses; the constructor registers this object on it, so
     * propertyChange sees every bus switch.
     */
    private InfoBusMemberSupport memberSupport;
    /**
     * The current bound item, paired with dataItemName; null when nothing is bound under that
     * name.
     */
    private Object dataItem;
    /**
     * Set by setInfoBusName or by the "infoBusName" parameter in init; null makes start join
     * through joinInfoBus(this).
     */
    private String infoBusName;
    private String dataItemName;

    // instance variables
    private boolean producer = false;
    /**
     * producer and consumer mark the roles taken on the bus. readDataItemParameters sets them when
     * a grid has at least one name, and publishItem and bindDataItem set them on first use. They
     * decide which registrations propertyChange, setInfoBusName and stop move or undo.
     */
    private boolean consumer = false;
    /**
     * Row step by which both grids grow. It is also the window of last rows that setInputDataItem
     * and setOutputDataItem search for a free row.
     */
    private int gridIncrement = 5;
    /**
     * Each row holds a name in column 0 and formula text in column 1. A name cell of type 0 counts
     * as empty and ends the list for every scan here.
     */
    private CellGrid outputItems = new CellGrid();
    private CellGrid inputItems = new CellGrid();
    private ItemCache itemCache = new ItemCache();
    /**
     * Taken from the embedded book in the constructor and used for locking, region lookup and
     * writing cells.
     */
    private BookImpl book;
    /**
     * Helper for the current rowset item; null for scalar items and after releaseDataItem.
     */
    private RowItems rowItems;
    /** The items bound under the other input names than dataItemName, and their RowItems. */
    private java.util.Hashtable boundItems = new java.util.Hashtable();
    /**
     * Keyed by the same names as boundItems and filled only when the parked item had a RowItems.
     */
    private java.util.Hashtable boundRows = new java.util.Hashtable();
    /**
     * Passed to each new RowItems when it is built, so a change reaches only later bindings.
     */
    private int commitMode = kCommitNever;
    /**
     * Shared scratch buffer. findFormulaFor returns it, so a caller must read that text before
     * readDataItemParameters, registerItems or writeValue clears it.
     */
    private ResettableCharBuffer textBuffer = new ResettableCharBuffer();

    public InfoBusBook() {
        super();
        memberSupport = new InfoBusMemberSupport(this);
        // Listening to its own support object lets propertyChange move the producer and consumer
        // registrations when the bus changes.
        memberSupport.addInfoBusPropertyListener(this);
        book = (BookImpl) getJBook().getBook();
    }

    public void addInfoBusPropertyListener(PropertyChangeListener pcl) {
        memberSupport.addInfoBusPropertyListener(pcl);
    }

    public void addInfoBusVetoableListener(VetoableChangeListener vcl) {
        memberSupport.addInfoBusVetoableListener(vcl);
    }

    private void bindRowset() throws java.sql.SQLException, RowsetValidationException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
        RangeList rl = new RangeList();
        String iName = null;
        book.getLock();
        // The same format info, fetched with this fixed flag, goes to every region lookup and
        // evaluation in this class.
        BorderFormat bf = book.getGroup().getFormatInfo(536870912);
        try {
            try {
                // The item name is tried first as a region reference. If that fails, the formula
                // paired with it in inputItems is tried, and if that also fails the method returns
                // without binding. iName keeps whichever text was used.
                rl = book.getRegion(dataItemName, 0, 0, 0, bf);
                iName = dataItemName;
            } catch (F1Exception e) {
                try {
                    TextBuffer tb = findFormulaFor(dataItemName, inputItems);
                    if (tb.length() > 0) rl = book.getRegion(tb.toString(), 0, 0, 0, bf);
                    iName = tb.toString();
                } catch (F1Exception e2) {
                    return;
                }
            }
            ScrollableRowsetAccess ra = (ScrollableRowsetAccess) dataItem;
            // A new RowItems is built and its data displayed only when none is current.
            if (rowItems == null) {
                rowItems = new RowItems(ra, dataItemName, iName, commitMode, this, getInfoBus());
                rowItems.displayData(rl, iName);
            }
            // Both this book and the row helper listen for changes, so dataItemValueChanged can
            // rebind the item.
            if (dataItem instanceof DataItemChangeManager) {
                ((DataItemChangeManager) dataItem).addDataItemChangeListener(this);
                rowItems.addListeners();
            }
        } finally {
            book.releaseLock();
        }
    }

    /**
     * Writes the current item into the sheet under the book lock and then listens for its changes;
     * nothing happens when no item is current.
     */
    private void bindScalar() {
        book.getLock();
        try {
            if (dataItem != null) {
                writeArrayToSheet();
                // attach event listener to DataItem
                if (dataItem instanceof DataItemChangeManager) {
                    ((DataItemChangeManager) dataItem).addDataItemChangeListener(this);
                }
            }
        } finally {
            book.releaseLock();
        }
    }

    /**
     * Reads inputDataItemName1, 2 and so on (or the output names) until the first missing one. A
     * name that itself evaluates on the first sheet gets an empty column 1; otherwise column 1
     * takes the matching DataFormula parameter, or stays empty. For example, name1 "Price" that
     * does not evaluate, with formula1 "A1:B2", gives the row (Price, A1:B2).
     */
    private synchronized CellGrid readDataItemParameters(boolean bInput) {
        boolean bDone = true;
        int eCount = gridIncrement;
        CellGrid out = new CellGrid();
        out.resize(gridIncrement, 2);
        FormatSample fs = new FormatSample();
        // count is one-based: the next row written is count-1, and once both loops end count-1 is
        // the first free row.
        int count = 1;
        book.getLock();
        try {
            while (bDone) {
                String name = null;
                if (bInput) name = getParameter("inputDataItemName" + count);
                else name = getParameter("outputDataItemName" + count);
                if (name != null) {
                    if (isEvaluable((SheetImpl) book.getSheet(0), name)) {
                        // it is evaluable
                        fs.clear();
                        fs.setText(name);
                        out.cells[count - 1][0].assignFrom(fs);
                        fs.type = 0;
                        fs.number = 0.0;
                        out.cells[count - 1][1].assignFrom(fs);
                    } else {
                        fs.clear();
                        fs.setText(name);
                        out.cells[count - 1][0].assignFrom(fs);
                        String fmla = null;
                        if (bInput) fmla = getParameter("inputDataFormula" + count);
                        else fmla = getParameter("outputDataFormula" + count);
                        if (fmla != null) {
                            fs.clear();
                            fs.setText(fmla);
                            out.cells[count - 1][1].assignFrom(fs);
                        } else {
                            fs.type = 0;
                            fs.number = 0.0;
                            out.cells[count - 1][1].assignFrom(fs);
                        }
                    }
                    // Growth example with gridIncrement 5: writing the fifth name makes count 5,
                    // so the grid becomes 10 rows and eCount 10 before count moves to 6.
                    if (count >= eCount) {
                        out.resize(count + gridIncrement, 2);
                        eCount = count + gridIncrement;
                    }
                    count++;
                } else {
                    bDone = false;
                }
            }
            // evaluable formulas not yet listed are added as both name and formula
            int fNum = 1;
            boolean bValid = true;
            boolean bDup = false;
            textBuffer.clear();
            TextBuffer tb = textBuffer;
            // The second pass reads the DataFormula parameters from 1 until one is missing or does
            // not evaluate. Each evaluable formula not yet found in column 1 is added as its own
            // row, with the formula as both name and formula. In the Price example, A1:B2 already
            // sits in row 0, so no row is added.
            while (bValid) {
                bDup = true;
                tb.clear();
                String fmla;
                if (bInput) {
                    fmla = getParameter("inputDataFormula" + fNum++);
                } else {
                    fmla = getParameter("outputDataFormula" + fNum++);
                }
                tb.setString(fmla);
                if ((tb.length() > 0) && isEvaluable((SheetImpl) book.getSheet(0), tb.toString())) {
                    for (int q = 0; q < count; q++) {
                        fs.clear();
                        FormatSample cell = out.getCell(q, 1);
                        // A match clears bDup, so bDup stays true only when no row holds this
                        // formula.
                        if (tb.contentEquals(cell.asText(book.getGroup()))) {
                            bDup = false;
                            break;
                        }
                    }
                    if (bDup) {
                        fs.clear();
                        fs.setTextCopy(tb);
                        out.cells[count - 1][0].assignFrom(fs);
                        out.cells[count - 1][1].assignFrom(fs);
                        if (count >= eCount) {
                            out.resize(count + gridIncrement, 2);
                            eCount = count + gridIncrement;
                        }
                        count++;
                    }
                } else bValid = false;
            }
            // A non-empty first row means at least one name was read, so the book takes that role.
            // start then registers it on the bus.
            if (((FormatSample) out.cells[0][0]).type != 0) {
                if (bInput)
                    consumer = true;
                else
                    producer = true;
            }
        } finally {
            book.releaseLock();
        }
        return out;
    }

    public void dataItemAdded(DataItemAddedEvent e) {

    }

    // implements InfoBusDataConsumer
    public void dataItemAvailable(InfoBusItemAvailableEvent e) {
        // Only the input names of this book are handled. The item held under the name is released
        // first so its change listener is detached before a new one is requested.
        if (findFormulaFor(e.getDataItemName(), inputItems) != null) {
            // useItem parks the current item and makes current the one bound before under this
            // name, so releaseDataItem drops only that one.
            useItem(e.getDataItemName());
            releaseDataItem();
            // The request returns null when the producer declines. In that case the name stays
            // current with no item.
            dataItem = e.requestDataItem(this, null);
            if (dataItem == null) {
                // Nobody is willing to relinquish the data item so return
                return;
            }
            dataItemName = e.getDataItemName();
            // Rowset items are shown through RowItems, and any other item is written cell by cell.
            // Binding failures are printed or ignored, and the item stays current.
            if (dataItem instanceof RowsetAccess) {
                try {
                    bindRowset();
                } catch (F1Exception e2) {
                } catch (RowsetValidationException e2) {
                    e2.printStackTrace();
                } catch (java.sql.SQLException e3) {
                    e3.printStackTrace();
                } catch (ColumnNotFoundException e2) {
                    System.out.println("Column specified not found ");

                } catch (DuplicateColumnException e2) {
                    System.out.println("Duplicate column names specified ");

                }
            } else {
                bindScalar();
            }
        }
    }

    public void dataItemDeleted(DataItemDeletedEvent e) {
    }

    // implements InfoBusDataProducer; handle data item requests
    public void dataItemRequested(InfoBusItemRequestedEvent e) {
        // The requested name is resolved first as a region and then through the formula paired
        // with it in outputItems. Any name that resolves as a region is served, listed or not. If
        // neither resolves, the event is left without an item.
        String name = e.getDataItemName();
        RangeList rl = null;
        book.getLock();
        BorderFormat bf = book.getGroup().getFormatInfo(536870912);
        try {
            rl = book.getRegion(name, 0, 0, 0, bf);
            e.setDataItem(new RangeItem(name, this, 0, rl));
        } catch (F1Exception e1) // try to match with a formula
        {
            try {
                TextBuffer fmla = findFormulaFor(name, outputItems);
                if (fmla != null && fmla.length() > 0) {
                    rl = book.getRegion(fmla.toString(), 0, 0, 0, bf);
                    // Example: for the output row (Total, C5), when getRegion rejects "Total", the
                    // item is built over C5 and named "C5".
                    e.setDataItem(new RangeItem(fmla.toString(), this, 0, rl));
                }
            } catch (F1Exception e2) {
                System.out.println("Not a valid name/formula combination ");
            }
        } finally {
            book.releaseLock();
        }
    }

    /**
     * Value-level revocation of a bound item needs no action here; the bus-level revocation below
     * releases items.
     */
    public void dataItemRevoked(DataItemRevokedEvent e) {

    }

    // implements InfoBusDataConsumer
    public void dataItemRevoked(InfoBusItemRevokedEvent irevokedevent) {
        String revokedName = irevokedevent.getDataItemName();
        // A parked item under the revoked name is made current first, so the check below applies
        // to it. It is released only when the names match and the event comes from the item's own
        // source.
        if (boundItems.containsKey(revokedName)) useItem(revokedName);
        if (dataItem != null
                && (dataItemName == null ? revokedName == null : dataItemName.equals(revokedName))
                && irevokedevent.getSource() == ((DataItem) dataItem).getSource()) {
            releaseDataItem();
        }
    }

    // implements DataItemChangeListener
    public void dataItemValueChanged(DataItemValueChangedEvent e) {
        // Looks for the name under which the changed item is parked, or else uses the current
        // name, and rebinds it. Rebinding releases the item and fetches it from the bus again.
        // Failures are ignored, and column errors are only printed.
        String name = dataItemName;
        for (java.util.Enumeration en = boundItems.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            if (boundItems.get(key) == e.getSource()) name = (String) key;
        }
        try {
            bindDataItem(name);
        } catch (F1Exception e1) {
        } catch (RowsetValidationException e1) {
        } catch (java.sql.SQLException e1) {
        } catch (ColumnNotFoundException e2) {
            System.out.println("Column specified not found ");

        } catch (DuplicateColumnException e2) {
            System.out.println("Duplicate column names specified ");

        }
    }

    public Book getBook() {
        return book;
    }

    /**
     * Scans column 0 of the grid in order and returns the column 1 text of the first matching row,
     * in the shared textBuffer. It returns null when no row matches and an empty buffer when the
     * formula cell is empty.
     */
    private synchronized TextBuffer findFormulaFor(String name, CellGrid lns) {
        boolean bFound = false;
        textBuffer.clear();
        TextBuffer tb = textBuffer;
        int q;
        for (q = 0; q < lns.getRows(); q++) {
            tb.clear();
            lns.getCell(q, 0).formatTo(tb, book.getGroup());
            if (tb.contentEquals(name)) {
                bFound = true;
                break;
            }
        }
        if (bFound) {
            tb.clear();
            lns.getCell(q, 1).formatTo(tb, book.getGroup());
            return tb;
        }
        return null;
    }

    // Returns the InfoBus this member has joined.
    public InfoBus getInfoBus() {
        return memberSupport.getInfoBus();
    }

    public void init() {
        super.init();

        // The parameter is read only when no name was set before init, for example through
        // setInfoBusName.
        if (infoBusName == null) {
            infoBusName = getParameter("infoBusName");
        }
    }

    /**
     * Writes only ArrayAccess items and reads the first two dimensions as rows and columns. The
     * region is resolved as in bindRowset, and the method returns when the paired formula is not a
     * valid reference either.
     */
    private void writeArrayToSheet() {
        if (!(dataItem instanceof ArrayAccess)) return;
        ArrayAccess array = (ArrayAccess) dataItem;
        int[] dims = array.getDimensions();
        int rows = dims[0];
        int cols = dims[1];
        RangeList rl = new RangeList();
        BorderFormat bf = book.getGroup().getFormatInfo(536870912);
        try {
            rl = book.getRegion(dataItemName, 0, 0, 0, bf);
        } catch (F1Exception e) {
            try {
                TextBuffer fmla = findFormulaFor(dataItemName, inputItems);
                if (fmla.length() > 0) rl = book.getRegion(fmla.toString(), 0, 0, 0, bf);
            } catch (F1Exception e2) {
                return;
            }
        }
        try {
            SheetImpl sh = rl.sheet;
            // The counter starting at firstCol advances once per array row. The one starting at
            // firstRow advances once per column and resets for each row, and writeValue takes them
            // in that order. Example: a 2x3 array with firstRow 4 and firstCol 1 writes item (1,2)
            // with arguments (2, 6).
            int yf = ((CellRange) rl.endUpdate(0)).firstCol;
            int xl;
            int xf = xl = ((CellRange) rl.endUpdate(0)).firstRow;
            for (int q = 0; q < rows; q++) {
                for (int r = 0; r < cols; r++) {
                    Object v = array.getItemByCoordinates(new int[]{q, r});
                    // Elements that are not ImmediateAccess are skipped, but their position is
                    // still counted. An F1Exception from any write stops the remaining writes
                    // without notice.
                    if (v instanceof ImmediateAccess) {
                        writeValue(v, sh, yf, xf);
                    }
                    xf++;
                }
                xf = xl;
                yf++;
            }
        } catch (F1Exception e2) {
        }
    }

    /**
     * Reacts only to a change of the "InfoBus" property to a different bus. It removes this book's
     * roles from the old bus and adds them to the new one.
     */
    public void propertyChange(PropertyChangeEvent pce) {
        if (!(pce.getPropertyName().equals("InfoBus"))) return;
        Object prevBus = pce.getOldValue();
        Object curBus = pce.getNewValue();
        if (prevBus == curBus) return;
        if (prevBus != null && prevBus instanceof InfoBus) {
            if (producer) ((InfoBus) prevBus).removeDataProducer(this);
            if (consumer) ((InfoBus) prevBus).removeDataConsumer(this);
        }
        if (curBus != null && curBus instanceof InfoBus) {
            if (producer) ((InfoBus) curBus).addDataProducer(this);
            if (consumer) ((InfoBus) curBus).addDataConsumer(this);
        }
    }

    /**
     * The change listener is detached before the item is released. rowItems is released and set
     * to null, so a later bindRowset builds a new one.
     */
    private void releaseDataItem() {
        // Does nothing when no item is current. dataItemName is kept, so the name stays current
        // after the release.
        if (dataItem != null) {
            if (dataItem instanceof DataItemChangeManager) {
                ((DataItemChangeManager) dataItem).removeDataItemChangeListener(this);
            }
            if (dataItem instanceof DataItem) {
                ((DataItem) dataItem).release();
            }
            if ((dataItem instanceof RowsetAccess) && rowItems != null) {
                rowItems.release();
                rowItems = null;
            }
            dataItem = null;
        }
    }

    /**
     * Makes the item bound under name the current one, keeping the current one bound under its
     * own name.
     */
    private void useItem(String name) {
        if (dataItem != null) {
            // The current item is parked under its own name. When name equals that name, the line
            // below takes the item straight back, so the current item stays current.
            boundItems.put(dataItemName, dataItem);
            if (rowItems != null) boundRows.put(dataItemName, rowItems);
        }
        // With nothing parked under name, dataItem becomes null, so a following releaseDataItem
        // does nothing.
        dataItem = boundItems.remove(name);
        rowItems = (RowItems) boundRows.remove(name);
        dataItemName = name;
    }

    /**
     * Releases every bound item.
     */
    private void releaseDataItems() {
        // The current item is released first. Then each parked name is made current and released.
        // The loop ends because useItem removes the key and releaseDataItem nulls dataItem, so
        // nothing is parked back.
        releaseDataItem();
        while (!boundItems.isEmpty()) {
            useItem((String) boundItems.keys().nextElement());
            releaseDataItem();
        }
    }

    public void removeInfoBusPropertyListener(PropertyChangeListener pcl) {
        memberSupport.removeInfoBusPropertyListener(pcl);
    }

    public void removeInfoBusVetoableListener(VetoableChangeListener vcl) {
        memberSupport.removeInfoBusVetoableListener(vcl);
    }

    public void rowsetCursorMoved(RowsetCursorMovedEvent rcme) {

    }

    /**
     * Takes effect only for RowItems built afterwards. 0 is kCommitNever and 1 is
     * kCommitAfterChanges.
     */
    public void setCommitMode(int option) {
        commitMode = option;
    }

    /**
     * Sets the <i>InfoBus</i> that the applet wishes to join.
     */
    public void setInfoBus(InfoBus infobus) throws PropertyVetoException {
        memberSupport.setInfoBus(infobus);
    }

    /**
     * Sets the name of the <i>InfoBus</i> that the applet wishes to join.
     * Exceptions are reported instead of thrown.
     */
    public void setInfoBusName(String infobusname) {
        // On an existing bus, own published items are revoked and the consumed items released
        // before rejoining. Afterwards every listed item is rebound and republished on the new
        // bus.
        try {
            if (getInfoBus() != null) {
                if (producer)
                    for (int q = 0; q < outputItems.getRows() && outputItems.getCell(q, 0).type != 0; q++) {
                        getInfoBus().fireItemRevoked(outputItems.getCell(q, 0).asText(book.getGroup()).toString(), this);
                    }
                releaseDataItems();
                infoBusName = infobusname;
                memberSupport.joinInfoBus(infobusname);
                if (consumer) {
                    getInfoBus().addDataConsumer(this);
                    registerItems(true);
                }
                if (producer) {
                    getInfoBus().addDataProducer(this);
                    registerItems(false);
                }
            } else {
                // When no bus is joined yet, only the name is stored and the bus joined. No items
                // are bound or published here.
                infoBusName = infobusname;
                memberSupport.joinInfoBus(infobusname);
            }
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        } catch (InfoBusMembershipException e) {
            e.printStackTrace();
        } catch (RowsetValidationException e) {
            e.printStackTrace();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        } catch (F1Exception e2) {
            e2.printStackTrace();
        } catch (ColumnNotFoundException e2) {
            System.out.println("Column specified not found + eCol");

        } catch (DuplicateColumnException e2) {
            System.out.println("Duplicate column names specified + eDup");

        }
    }

    /**
     * Appends (name, fmla) to inputItems at the first empty row in the last gridIncrement rows,
     * then binds the item. This search relies on filled rows running contiguously from row 0.
     * Example: a 5-row grid with all rows filled finds no empty row, so q reaches 5 and the grid
     * grows to 10 rows, with the pair written to row 5.
     */
    public void setInputDataItem(String name, String fmla) throws F1Exception, RowsetValidationException, java.sql.SQLException, DuplicateColumnException, ColumnNotFoundException {
        int rows = inputItems.getRows();
        if (rows == 0) {
            inputItems.resize(gridIncrement, 2);
            rows = gridIncrement;
        }
        int q;
        for (q = rows - gridIncrement; q < rows; q++) {
            if (((FormatSample) inputItems.cells[q][0]).type == 0) break;
        }
        if (q >= rows)
            inputItems.resize(rows + gridIncrement, 2);

        FormatSample fs = new FormatSample();
        fs.setText(name);
        inputItems.cells[q][0].assignFrom(fs);
        fs.type = 0;
        fs.number = 0.0;
        fs.setText(fmla);
        inputItems.cells[q][1].assignFrom(fs);

        // bindDataItem calls getInfoBus() without a null check, so a bus must already be joined.
        bindDataItem(name);
    }

    /**
     * Adds the pair in the same way as setInputDataItem, then announces the name on the bus
     * instead of binding it.
     */
    public void setOutputDataItem(String name, String fmla) {
        int rows = outputItems.getRows();
        if (rows == 0) {
            outputItems.resize(gridIncrement, 2);
            rows = gridIncrement;
        }
        int q;
        for (q = rows - gridIncrement; q < rows; q++) {
            if (((FormatSample) outputItems.cells[q][0]).type == 0)
                break;

        }
        if (q >= rows)
            outputItems.resize(rows + gridIncrement, 2);
        FormatSample fs = new FormatSample();
        {
            fs.setText(name);
            outputItems.cells[q][0].assignFrom(fs);
            fs.type = 0;
            fs.number = 0.0;
            fs.setText(fmla);
            outputItems.cells[q][1].assignFrom(fs);
            publishItem(name);

        }
    }

    /**
     * FormatSample values are written as logical, number or formatted text. Other values are
     * written as Boolean, Double or the item's string form. The first int is passed as the first
     * coordinate to each sheet setter.
     */
    private void writeValue(Object v, SheetImpl sh, int xf, int yf) throws F1Exception {
        Object value = ((ImmediateAccess) v).getValueAsObject();
        if (value instanceof FormatSample) {
            FormatSample fs = (FormatSample) value;
            final short type = (short) fs.type;
            // type 3 holds a logical, type 1 a number
            if (type == 3) {
                sh.setLogical(xf, yf, fs.isNonZero());
            } else if (type == 1) {
                sh.setNumber(xf, yf, fs.getNumber());
            } else {
                textBuffer.clear();
                ResettableCharBuffer buffer = textBuffer;
                fs.formatTo((TextBuffer) buffer, book.getGroup());
                sh.setText(xf, yf, buffer);
            }
        } else {
            if (value instanceof Boolean)
                sh.setLogical(xf, yf, ((Boolean) value).booleanValue());
            else {

                if (value instanceof Double)
                    sh.setNumber(xf, yf, ((Double) value).doubleValue());
                else {
                    textBuffer.clear();
                    TextBuffer tb = textBuffer;
                    tb.setString(((ImmediateAccess) v).getValueAsString());
                    sh.setText(xf, yf, tb);

                }
            }
        }
    }

    /**
     * Start method called by applet container when applet is inited or refreshed
     */
    public void start() {
        super.start();
        try {
            // Both grids are cleared and rebuilt from the parameters on every start.
            outputItems.clear();
            inputItems.clear();
            if (infoBusName == null) { // default infobus name
                memberSupport.joinInfoBus(this);
            } else
                memberSupport.joinInfoBus(infoBusName);
            String commit = getParameter("CommitDatabaseChanges");
            if (commit != null) {
                // A value that is not an integer throws NumberFormatException, which none of the
                // catches below handle.
                commitMode = new Integer(commit).intValue();
            }
            // Inputs are read, registered and bound before outputs. A failure while binding an
            // input skips output registration, because both run in this one try.
            inputItems = readDataItemParameters(true);
            if (consumer) {
                getInfoBus().addDataConsumer(this);
                registerItems(true);
            }
            outputItems = readDataItemParameters(false);
            if (producer) {
                getInfoBus().addDataProducer(this);
                registerItems(false);
            }

        } catch (PropertyVetoException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (InfoBusMembershipException e) {
        } catch (RowsetValidationException e) {
            e.printStackTrace();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        } catch (F1Exception e2) {
            e2.printStackTrace();
        } catch (ColumnNotFoundException e2) {
            System.out.println("Column specified not found ");

        } catch (DuplicateColumnException e2) {
            System.out.println("Duplicate column names specified ");

        }
    }

    /**
     * Becomes a consumer on first use. Only the item held under that name is released; the items
     * of the other input names stay bound.
     */
    private void bindDataItem(String name) throws RowsetValidationException, java.sql.SQLException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
        if (!consumer) {
            getInfoBus().addDataConsumer(this);
            consumer = true;
        }
        useItem(name);
        releaseDataItem();
        // findDataItem asks the bus producers for the item. A null result leaves the name current
        // with no item, and a later dataItemAvailable for a listed name can still supply it.
        dataItem = getInfoBus().findDataItem(name, null, this);
        dataItemName = name;
        if (dataItem != null) {
            if (dataItem instanceof RowsetAccess) {
                bindRowset();
            } else {
                bindScalar();
            }
        }
    }

    /**
     * Binds or publishes each listed name from a copy of the grid, so grid changes made during
     * binding do not alter this pass. It stops at the first empty name row, and an exception from
     * one binding stops the rest.
     */
    private void registerItems(boolean bInput) throws RowsetValidationException, java.sql.SQLException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
        FormatSample fs = new FormatSample();
        textBuffer.clear();
        TextBuffer tb = textBuffer;
        CellGrid lns = new CellGrid();
        if (bInput) {
            lns.copyFrom(inputItems);
        } else {
            lns.copyFrom(outputItems);
        }
        for (int q = 0; q < lns.getRows(); q++) {
            fs.clear();
            tb.clear();
            fs = lns.getCell(q, 0);
            if (fs.type == 0) return;
            fs.formatTo(tb, book.getGroup());
            if (bInput)
                bindDataItem(tb.toString());
            else
                publishItem(tb.toString());
        }
    }

    /**
     * The first call adds the book as producer. The announcement lets consumers request the item,
     * which dataItemRequested answers.
     */
    private void publishItem(String name) {
        if (!producer) {
            getInfoBus().addDataProducer(this);
            producer = true;
        }
        getInfoBus().fireItemAvailable(name, null, this);
    }

    public void stop() {
        try {
            // Names are revoked while the book is still a producer, before items are released and
            // roles removed. Any Throwable is swallowed, so super.stop always runs.
            if (producer)
                for (int q = 0; q < outputItems.getRows() && outputItems.getCell(q, 0).type != 0; q++) {
                    getInfoBus().fireItemRevoked(outputItems.getCell(q, 0).asText(book.getGroup()).toString(), this);
                }
            releaseDataItems();
            if (producer) getInfoBus().removeDataProducer(this);
            if (consumer) getInfoBus().removeDataConsumer(this);
            // The listener added in the constructor is removed here.
            memberSupport.removeInfoBusPropertyListener(this);
            memberSupport.leaveInfoBus();
        } catch (Throwable t) {
        } finally {
            super.stop();
        }
    }

    /**
     * A formula counts as evaluable when the calc engine evaluates it at cell 0,0 of the given
     * sheet without an F1Exception; the result is discarded.
     */
    private boolean isEvaluable(SheetImpl sh, String formula) {
        try {
            book.calcEngine().evaluate(formula, sh, 0, 0, true, book.getGroup().getFormatInfo(536870912));
            return true;
        } catch (F1Exception e) {
            return false;
        }
    }
}
