/*
 * Keeps a workbook in memory and ties together its sheets, its shared tables (fonts, cell formats,
 * number formats, styles, defined names), its listeners and the group's calculation engine. The
 * sheets are the items of the inherited list, and setItems keeps the sheets field pointing at the
 * same array. Listener callbacks run only while notifyEnabled is set: endRecalcBatch clears it and
 * endBatchRecalc sets it again, so bulk work is framed by that pair. Reading first checks whether
 * the stream holds a binary workbook and otherwise imports it as text, while write picks its
 * output path from a type code. A linked stack of shadow copies lets the book be saved, then
 * copied back or dropped.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.io.BufferedByteReader;
import com.f1j.io.BiffFile;
import com.f1j.io.PagedFile;
import com.f1j.io.ConvertingCharSource;
import com.f1j.io.SeekableOutputStream;
import com.grid.mvc.LockedModel;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Font2;
import com.elrevia.paint.TextPainter;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;
import com.elrevia.util.ListEntry;
import com.elrevia.util.RecordList;
import com.elrevia.util.CellStyle;
import com.elrevia.util.HttpPostChannel;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.FormatSample;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellFormatBase;
import com.elrevia.util.TextParser;
import com.elrevia.util.TextBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * The inherited list holds the sheets; because newArray returns SheetImpl arrays, the cast in
 * setItems always succeeds.
 */
public class BookImpl extends LockedModel implements Book, Constants, Runnable {

    /**
     * Created by the first BookImpl constructed and then shared by every book in the process.
     */
    public static CopyContext sharedCopyContext;
    /**
     * Built around this book in the constructor.
     */
    public BookGroup bookState;
    CustomFillLists autoFiller;
    boolean dirty;
    boolean autoRecalc;
    boolean ignoreRefresh;
    /**
     * True for the copies made by pushBookCopy. While it is set, invalidateOrder, invalidateRecalc
     * and invalidateSupBooks leave the calc engine alone, and new sheets are created with the same
     * flag.
     */
    public boolean shadowCopy;
    boolean defaultsApplied;
    boolean precisionAsDisplayed;
    boolean recalcBeforeSave;
    boolean iterationEnabled;
    /**
     * Gates every listener callback and is returned by isRecalcPending. endRecalcBatch clears it
     * and endBatchRecalc sets it.
     */
    boolean notifyEnabled;
    /**
     * Set when endRecalcBatch switches off notifications that were on, so that endBatchRecalc runs
     * the engine's gc exactly once.
     */
    boolean gcPending;
    boolean colWidthInTwips;
    /**
     * Set by the row auto-fit (BookModelImpl.setRowHeightAuto) before it measures the rows.
     */
    boolean autoFitting;
    /**
     * Incremented by every markModified call, whether or not the views are repainted.
     */
    int modifiedCount;
    /**
     * Raised by one for each listener and for each stacked copy that holds this book. When
     * decrementLock brings it back to zero, the tables are compacted.
     */
    short lockCount;
    int iterationMax;
    /**
     * The group's Cache, set by setGroup. It supplies the calc engine (m_calcEngine may be null)
     * and the supporting-book bookkeeping.
     */
    public Cache cache;
    Group group;
    String name;
    /**
     * Filled lazily by getPalette; clear and resetDefaults touch it only when it already exists.
     */
    private GridMetrics palette;
    /**
     * Grows by doubling in addBookListener; only the first listenerCount slots are live.
     */
    ChangeTracker[] listeners = new ChangeTracker[2];
    int listenerCount;
    double iterationMaxChange;
    WorkbookSheets viewInfo;
    /**
     * The same array as the inherited items, kept in step by setItems.
     */
    public SheetImpl[] sheets;
    public static SheetImpl sharedSheet;
    RecordList fonts;
    /**
     * Its first 21 entries are the built-in cell formats made by initDefaultStyles, and
     * compactAllTables keeps them.
     */
    RecordArray formats;
    RecordList numberFormats;
    RecordList styles;
    RecordList definedNames;
    DataSourceCollection dataSources;
    /**
     * One cursor shared by compactAllTables and refreshSheetLinks for walking a sheet's graphic
     * objects.
     */
    GRObjectIterator objectIterator = new GRObjectIterator();
    // Format ids given to the locale's built-in number formats, by position
    static final short[] BUILTIN_FORMAT_IDS = {0, 1, 257, 513, 769, 1025,
            1281, 1537, 1793, 2, 258, 514, 770, 5, 261, 7, 6,
            262, 3, 259, 515, 771, 4, 260, 516, 772, 1028};

    // Style bits (2 and 1) of the five default fonts
    static final byte[] DEFAULT_FONT_STYLES = {0, 2, 1, 3, 2};

    /**
     * Top of a linked stack of saved copies; each copy's own stackedBook points to the next older
     * one.
     */
    BookImpl stackedBook;
    /**
     * Created by the first addCalcHook. refreshNames invalidates its entries when asked to.
     */
    Vector calcHooks;
    /**
     * -1 until convertColumnWidth measures the default font's '0' and caches the result here.
     */
    int zeroCharWidth = -1;

    public BookImpl() {
        this(null, false);
    }

    public BookImpl(Group group) {
        this(group, false);
    }

    /**
     * The locale factory is initialised before anything else because initDefaultStyles and the
     * read paths call LocaleUtil.factory. The capacities passed to each RecordList are the table
     * limits. joinGroup runs last, once every table exists.
     */
    BookImpl(Group group, boolean flag) {
        LocaleUtil.initFactory();
        shadowCopy = flag;
        bookState = new BookGroup(this);
        if (sharedCopyContext == null)
            sharedCopyContext = new CopyContext();
        name = "Workbook";
        viewInfo = new WorkbookSheets(this, null);
        fonts = new RecordList(255);
        formats = new RecordArray();
        numberFormats = new RecordList(511);
        styles = new RecordList(4094);
        definedNames = new RecordList(16383);
        dataSources = new DataSourceCollectionImpl(this);
        joinGroup(group);
    }

    /**
     * Example: with two slots full, a third listener doubles the array to four before it is
     * stored. Each listener added raises lockCount, and removeBookListener lowers it again.
     */
    public void addBookListener(ChangeTracker changetracker) {
        if (listenerCount == listeners.length) {
            ChangeTracker[] achangetracker = new ChangeTracker[listeners.length * 2];
            System.arraycopy(listeners, 0, achangetracker, 0, listenerCount);
            listeners = achangetracker;
        }
        listeners[listenerCount++] = changetracker;
        incrementLock();
    }

    /**
     * The new sheet is numbered by the current count, so it lands at the end; the supporting-book
     * data is invalidated because the set of sheets has changed.
     */
    void appendSheet(boolean flag) {
        SheetImpl sheetimpl = createSheet(getSheetCount());
        sheetimpl.reset(flag);
        add(sheetimpl);
        invalidateSupBooks();
    }

    void addCalcHook(Refreshable refreshable) {
        if (calcHooks == null)
            calcHooks = new Vector();
        calcHooks.addElement(refreshable);
    }

    public void checkRecalc() {
        checkRecalcIfEnabled(false);
    }

    /**
     * With flag true, nothing happens unless autoRecalc is on; with flag false it runs whenever an
     * engine exists. Anything the engine throws is discarded.
     */
    public void checkRecalcIfEnabled(boolean flag) {
        if (flag && !autoRecalc || cache.m_calcEngine == null)
            return;
        try {
            cache.m_calcEngine.checkRecalc(this, false,
                    flag);
        } catch (Throwable throwable) {
        }
    }

    /**
     * The range i1..j1 is inclusive. Example with three sheets: (0,2) passes, while (1,3) and
     * (2,1) throw.
     */
    public void validateSheetRange(int i1, int j1) throws F1Exception {
        if (i1 < 0 || j1 >= getSheetCount() || i1 > j1)
            throw new F1Exception((short) 2);
    }

    /**
     * Row and column tables are rebuilt first, so that shrink and compactAllTables see the rebuilt
     * spans.
     */
    void rebuildAllTables() {
        for (int i1 = 0; i1 < getSheetCount(); i1++) {
            SheetImpl sheetimpl = sheets[i1];
            sheetimpl.rowInfo.rebuild();
            sheetimpl.colInfo.rebuild();
        }

        shrink();
        compactAllTables();
    }

    public void clear() {
        // Notifications go off first, so no listener is called while the tables are emptied.
        endRecalcBatch();
        formats.clear();
        numberFormats.clear();
        styles.clear();
        fonts.clear();
        definedNames.clear();
        if (palette != null)
            palette.clear();
        viewInfo.clear();
        // Pops every saved copy; each pop lowers that copy's lock count.
        while (stackedBook != null)
            restoreStackedBook();
        super.clear();
        // -1 sets every flag bit. Because notifications were just switched off, the listeners are
        // not reached from here, but bit 0x80 still clears the ranges of any sheets that remain.
        markDirty(-1);
    }

    /**
     * Walks the formats from last to first, clearing only their font marks; releaseAllViews also
     * clears the border marks.
     */
    void prepareAllViews() {
        for (int i1 = getFormatCount(); i1-- > 0; ) {
            CellFormat2 cellformat2 = getFormatAt(i1);
            cellformat2.clearFontDirty();
        }

    }

    void releaseAllViews() {
        for (int i1 = getFormatCount(); i1-- > 0; ) {
            CellFormat2 cellformat2 = getFormatAt(i1);
            cellformat2.clearFontDirty();
            cellformat2.clearBorderDirty();
        }

    }

    // Marks every table entry still referenced by a sheet, then drops the rest
    void compactAllTables() {
        // These counts protect the built-in entries that initDefaultStyles creates: 21 cell
        // formats and 5 fonts. No style is protected.
        formats.keepFirst(21);
        fonts.keepFirst(5);
        styles.keepFirst(0);
        for (int l1 = 0; l1 < getSheetCount(); l1++) {
            SheetImpl sheetimpl = sheets[l1];
            // Each cell, graphic object (walked backward) and row, column and sheet format
            // re-marks the formats it uses, so only unmarked entries are dropped.
            CellRangeIterator cellrangeiterator = new CellRangeIterator(
                    sheetimpl);
            if (cellrangeiterator.reset())
                do
                    cellrangeiterator.cell.refreshStyles();
                while (cellrangeiterator.nextCell());
            if (objectIterator.resetBackward(sheetimpl.grObjects)) {
                do
                    objectIterator.current.finishLayout();
                while (objectIterator.previous());
            }
            sheetimpl.rowInfo.resetCursor();
            do
                sheetimpl.rowInfo.cursor.format.updateMoved();
            while (sheetimpl.rowInfo.nextSpan());
            sheetimpl.colInfo.resetCursor();
            do
                sheetimpl.colInfo.cursor.format.updateMoved();
            while (sheetimpl.colInfo.nextSpan());
            sheetimpl.rowFormat.updateMoved();
            sheetimpl.colFormat.updateMoved();
            sheetimpl.sheetFormat.updateMoved();
        }

        // For a format that is kept, any deleted ancestors are marked as well, walking up the
        // parent chain until an ancestor is not deleted, so a surviving format never loses its
        // parent.
        for (int i2 = 0; i2 < getFormatCount(); i2++) {
            CellFormat2 cellformat3 = getFormatAt(i2);
            if (cellformat3.isMoved())
                for (CellFormat2 cellformat4 = cellformat3; (cellformat4 = cellformat4.parentFormat) != null
                        && cellformat4.isDeleted(); cellformat4.updateMoved())
                    ;
        }

        if (formats.hasSpaceFor(21))
            formats.endUpdate(21);
        // This runs after the formats have been compacted, so only the formats that remain mark
        // their fonts and shadings before the font table is compacted.
        for (int j2 = 0; j2 < getFormatCount(); j2++) {
            CellFormat2 cellformat5 = getFormatAt(j2);
            cellformat5.getFont().refresh();
            cellformat5.getShading().updateMoved();
        }

        if (fonts.hasSpaceFor(5))
            fonts.endUpdate(5);
        styles.endUpdate(0);
    }

    /**
     * The width of '0' is measured once, with the first painter at scale 100; without a painter it
     * is estimated as 3.5% of the font height, e.g. height 200 gives (int)(7 + 0.5) = 7.
     */
    int convertColumnWidth(int i1, boolean flag) {
        if (zeroCharWidth == -1) {
            Font2 font2 = getDefaultFont();
            TextPainter textpainter = getFirstPaintContext();
            if (textpainter != null) {
                textpainter.begin(font2, getGroup(), 100);
                zeroCharWidth = textpainter.width('0');
                textpainter.end();
            } else {
                zeroCharWidth = (int) (font2.getHeight() * 0.035D + 0.5D);
            }
        }
        // flag true turns 1/256-character units into twips, and flag false does the reverse.
        // Example: SCREEN_XPI 96 gives 96/1440 ≈ 0.0667; with a '0' 7 wide and i1 = 2560,
        // 7/256/0.0667 × 2560 + 0.5 gives 1050.
        if (flag)
            return (int) ((double) zeroCharWidth / 256D
                    / (Obj.SCREEN_XPI / 1440D) * (double) i1 + 0.5D);
        else
            return (int) ((Obj.SCREEN_XPI / 1440D)
                    / ((double) zeroCharWidth / 256D) * (double) i1 + 0.5D);
    }

    /**
     * Replaces this book's contents with a copy of bookimpl. All tables are cloned through one
     * CopyContext so entries keep their links to each other, and each source table is reset right
     * after its clone: each entry gets its index again, which is its copy's index too, so what
     * refers to it later (the next tables, the cells) finds the copy (a defined name keeps its
     * index, or it would no longer be evaluated).
     */
    public void copyFrom(BookImpl bookimpl) throws F1Exception {
        // Notifications are switched off while the copy is made, and nothing here switches them
        // back on.
        endRecalcBatch();
        name = bookimpl.name;
        autoRecalc = bookimpl.autoRecalc;
        precisionAsDisplayed = bookimpl.precisionAsDisplayed;
        recalcBeforeSave = bookimpl.recalcBeforeSave;
        iterationEnabled = bookimpl.iterationEnabled;
        iterationMax = bookimpl.iterationMax;
        iterationMaxChange = bookimpl.iterationMaxChange;
        colWidthInTwips = bookimpl.colWidthInTwips;
        // getPalette makes sure this book has a palette object before the source's colours are
        // copied into it.
        palette = getPalette();
        palette.copyFrom(bookimpl.getPalette());
        CopyContext copycontext = new CopyContext(this, bookimpl);
        // Only a copy within the same book marks every source entry deleted first.
        bookimpl.flushTables(copycontext);
        definedNames = (RecordList) bookimpl.definedNames.clone(copycontext);
        bookimpl.definedNames.reindexAll();
        styles = (RecordList) bookimpl.styles.clone(copycontext);
        bookimpl.styles.reindexAll();
        numberFormats = (RecordList) bookimpl.numberFormats.clone(copycontext);
        bookimpl.numberFormats.reindexAll();
        fonts = (RecordList) bookimpl.fonts.clone(copycontext);
        bookimpl.fonts.reindexAll();
        // copied in place: a format's parent is looked up in this table while it fills
        formats.copy(bookimpl.formats, copycontext);
        bookimpl.formats.reindexAll();
        int i1 = bookimpl.getSheetCount();
        // A first pass creates and names every target sheet. The second pass, which copies
        // contents, therefore always finds every sheet already present.
        resize(i1, true);
        for (int j1 = 0; j1 < i1; j1++) {
            SheetImpl sheetimpl = sheets[j1];
            SheetImpl sheetimpl1 = bookimpl.sheets[j1];
            if (sheetimpl == null)
                ((ObjArrayList) this).items[j1] = sheetimpl = createSheet(j1);
            sheetimpl.name = sheetimpl1.name;
            // Sheets of a shadow copy defer their updates.
            sheetimpl.deferUpdates = shadowCopy;
        }

        viewInfo.copyFrom(bookimpl.viewInfo);
        notifyEnabled = bookimpl.notifyEnabled;
        for (int k1 = 0; k1 < i1; k1++) {
            SheetImpl sheetimpl2 = sheets[k1];
            SheetImpl sheetimpl3 = bookimpl.sheets[k1];
            copycontext.setSheets(sheetimpl2, sheetimpl3);
            sheetimpl2.copy(sheetimpl3, copycontext);
        }

        refreshViews();
        invalidateSupBooks();
    }

    public void copyAll(Book book) throws F1Exception {
        copyFrom((BookImpl) book);
    }

    void decrementLock() {
        // When the last holder lets go, the tables are compacted and the engine's gc runs.
        if (--lockCount == 0)
            gc(true, true);
    }

    /**
     * The entry stays in the table with a null formula, so the indexes of later names do not move.
     * A name that already has no formula is left alone.
     */
    public void deleteDefinedNameAt(int i1) throws F1Exception {
        DefinedName definedname = getDefinedNameAt(i1);
        if (definedname.formula != null) {
            definedname.formula = null;
            invalidateSupBooks();
            invalidateOrder();
            markModified(true);
            if (definedname.sheet != null)
                calcEngine().fixupRefsTo(definedname);
        }
    }

    /**
     * A name that cannot be found throws instead of deleting anything.
     */
    public void deleteDefinedName(String s1) throws F1Exception {
        int i1 = indexOfDefinedName(s1);
        if (i1 == -1)
            throw new F1Exception((short) 33);
        deleteDefinedNameAt(i1);
    }

    public void deleteSheets(int i1, int j1) throws F1Exception {
        deleteSheetRange(i1, j1, null);
    }

    /**
     * The count must be at least 1, the last index at most 32767, and at least one sheet must
     * remain.
     */
    public void deleteSheetRange(int i1, int j1, ActionRecorder actionrecorder)
            throws F1Exception {
        int k1 = i1;
        int l1 = i1 + j1 - 1;
        if (k1 < 0 || l1 > 32767 || j1 < 1
                || getSheetCount() - j1 < 1)
            throw new F1Exception((short) 2);
        // At least one visible sheet must remain
        boolean flag = false;
        // Scans the sheets before the range for a visible one, and the sheets after it only when
        // none was found. Example: [hidden, visible, visible] with (1,2) removed finds nothing and
        // throws.
        int i2 = 0;
        do {
            if (i2 >= i1)
                break;
            flag = sheets[i2].getHiddenState() == 0;
            if (flag)
                break;
            i2++;
        } while (true);
        i2 = i1 + j1;
        do {
            if (flag || i2 >= getSheetCount())
                break;
            flag = sheets[i2].getHiddenState() == 0;
            if (flag)
                break;
            i2++;
        } while (true);
        if (!flag)
            throw new F1Exception((short) 55);
        // The engine's supporting-book state is checked before any sheet is removed.
        CalcEngine calcengine = calcEngine();
        calcengine.checkSupBooks();
        super.removeRange(i1, j1);
        super.shrink();
        // Walks the names from the end, so removing one does not shift names not yet visited. A
        // name scoped to a removed sheet is dropped when a global name with the same text exists;
        // otherwise it is kept as a global name with no formula.
        i2 = getDefinedNameCount();
        do {
            if (--i2 < 0)
                break;
            DefinedName definedname = getDefinedNameAt(i2);
            SheetImpl sheetimpl = definedname.sheet;
            if (sheetimpl != null && indexOf(sheetimpl) < 0)
                if (lookupDefinedNameInSheet(definedname.getName(), null) != null) {
                    definedNames.removeRange(i2, 1);
                    calcEngine().fixupRefsTo(definedname);
                } else {
                    definedname.formula = null;
                    definedname.sheet = null;
                }
        } while (true);
        // The active sheet is clamped, then references are shifted by -j1 and finishEdit renumbers
        // the sheets.
        viewInfo.clampActiveSheet();
        calcengine.fixupSheets(this, k1, l1, -j1, actionrecorder);
        finishEdit(256);
    }

    /**
     * The global name is found first. A name scoped to the sheet replaces it when there is no
     * global name or when the scoped one has a formula. Example: a global X with a formula and a
     * scoped X with none gives the global X.
     */
    public DefinedName findDefinedName(String s1, SheetImpl sheetimpl) {
        int i1 = indexOfDefinedNameIn(s1, null);
        DefinedName definedname = i1 < 0 ? null : getDefinedNameAt(i1);
        if (sheetimpl != null) {
            int j1 = indexOfDefinedNameIn(s1, sheetimpl);
            if (j1 >= 0) {
                DefinedName definedname1 = getDefinedNameAt(j1);
                if (definedname == null || definedname1.formula != null)
                    definedname = definedname1;
            }
        }
        return definedname;
    }

    public Book findBook(String s1) {
        return cache.findBook(s1);
    }

    public DefinedName lookupDefinedName(String s1) {
        int i1 = indexOfDefinedName(s1);
        if (i1 != -1)
            return getDefinedNameAt(i1);
        else
            return null;
    }

    public DefinedName lookupDefinedNameInSheet(String s1, SheetImpl sheetimpl) {
        int i1 = indexOfDefinedNameIn(s1, sheetimpl);
        if (i1 != -1)
            return getDefinedNameAt(i1);
        else
            return null;
    }

    /**
     * A prefix before '!' is used as a scope only if it names a sheet. Example: "Sheet2!Total"
     * looks up Total in Sheet2; "Nope!Total" searches the whole string globally; "!x" is never
     * split because the index must be above 0.
     */
    public int indexOfDefinedName(String s1) {
        int i1 = s1.indexOf('!');
        SheetImpl sheetimpl = null;
        if (i1 > 0
                && (sheetimpl = findSheetByName(s1.substring(0, i1))) != null)
            s1 = s1.substring(i1 + 1);
        return indexOfDefinedNameIn(s1, sheetimpl);
    }

    /**
     * Linear search; the first entry that matches the name and scope wins.
     */
    public int indexOfDefinedNameIn(String s1, SheetImpl sheetimpl) {
        Obj aobj[] = ((ObjArrayList) definedNames).items;
        int i1 = getDefinedNameCount();
        for (int j1 = 0; j1 < i1; j1++)
            if (((DefinedName) aobj[j1]).matches(s1, sheetimpl))
                return j1;

        return -1;
    }

    public SheetImpl findSheetByName(String s1) {
        for (int i1 = 0; i1 < getSheetCount(); i1++) {
            SheetImpl sheetimpl = sheets[i1];
            if (sheetimpl != null && sheetimpl.nameEquals(s1))
                return sheetimpl;
        }

        return null;
    }

    /**
     * Gives the column label from ColumnLabelWriter followed by the row number counted from 1, so
     * row 4 gets "5".
     */
    public String formatRCNr(int i1, int j1, boolean flag, boolean flag1) {
        TextBuffer textbuffer = new TextBuffer(8);
        ColumnLabelWriter.appendColumn(j1, textbuffer);
        textbuffer.appendInt(i1 + 1);
        return textbuffer.toString();
    }

    public void gc(boolean flag, boolean flag1) {
        if (flag)
            compactAllTables();
        if (flag1 && cache.m_calcEngine != null)
            cache.m_calcEngine.gc();
    }

    /**
     * Built on first use. OutOfMemoryError propagates; any other failure returns null, and the
     * next call tries again.
     */
    public CustomFillLists getAutoFiller() {
        CustomFillLists customfilllists = null;
        try {
            if (autoFiller == null)
                autoFiller = new CustomFillLists(this);
            customfilllists = autoFiller;
        } catch (OutOfMemoryError outofmemoryerror) {
            throw outofmemoryerror;
        } catch (Throwable throwable) {
        }
        return customfilllists;
    }

    public ChangeTracker getBookListener(int i1) {
        return listeners[i1];
    }

    public int getBookListenerCount() {
        return listenerCount;
    }

    public WorkbookSheets getBookViewInfo() {
        return viewInfo;
    }

    /**
     * Returns an empty string when the built-in name is not defined for the sheet or globally.
     */
    private String formatDefinedName(SheetImpl sheetimpl, short word0,
                                     BorderFormat borderformat) {
        DefinedName definedname = findDefinedName(
                DefinedName.builtinName(word0), sheetimpl);
        return definedname == null ? "" : definedname.getText(this, 0, 0,
                borderformat);
    }

    public CalcEngine calcEngine() {
        return cache.getCalcEngine();
    }

    public CellFormat getCellFormat(int i1, int j1, int k1, int l1, int i2,
                                    int j2) throws F1Exception {
        // The lock is released even if the constructor throws.
        getLock();
        CellFormat cellformat;
        try {
            cellformat = new CellFormat(this, i1, j1, k1, l1, i2, j2);
        } finally {
            releaseLock();
        }
        return cellformat;
    }

    public short getColWidthUnits() {
        return (short) (!isColWidthInTwips() ? 0 : 1);
    }

    public DataSourceCollection getDataSourceCollection() {
        return dataSources;
    }

    public Font2 getDefaultFont() {
        return getFontAt(0);
    }

    /**
     * The default format is the table's scratch entry, not entry 0.
     */
    public CellFormat2 getDefaultFormat() {
        return formats.scratch;
    }

    public FormulaHolder getDefaultStyle() {
        return getStyleAt(0);
    }

    public CellStyle getDefaultNumberFormat() {
        return getNumberFormatAt(0);
    }

    /**
     * Returns null for an index at or past the table's size.
     */
    public DefinedName getDefinedNameAt(int i1) {
        RecordList objtable = definedNames;
        DefinedName definedname = null;
        if (i1 < objtable.size)
            definedname = (DefinedName) objtable.items[i1];
        return definedname;
    }

    public String getDefinedName(String s1, int i1, int j1) throws F1Exception {
        return getDefinedNameText(s1, i1, j1, getGroup()
                .getFormatInfo(0x20000000));
    }

    String getDefinedNameText(String s1, int i1, int j1,
                              BorderFormat borderformat) throws F1Exception {
        DefinedName definedname = lookupDefinedName(s1);
        if (definedname == null)
            throw new F1Exception((short) 6);
        else
            return definedname.getText(this, i1, j1,
                    borderformat);
    }

    public int getDefinedNameCount() {
        return ((ObjArrayList) definedNames).size;
    }

    public Font2 getFontAt(int i1) {
        RecordList objtable = fonts;
        Font2 font = null;
        if (i1 < objtable.size)
            font = (Font2) objtable.items[i1];
        return font;
    }

    public int getFontCount() {
        return ((ObjArrayList) fonts).size;
    }

    public CellFormat2 getFormatAt(int i1) {
        return formats.get(i1);
    }

    int getFormatCount() {
        return ((ObjArrayList) formats).size;
    }

    public String getGroupName() {
        return getGroup().getGroupName();
    }

    public int getIterationMax() {
        return iterationMax;
    }

    public double getIterationMaxChange() {
        return iterationMaxChange;
    }

    public long getModifiedCount() {
        return modifiedCount;
    }

    public String getName() {
        return name;
    }

    /**
     * Takes the first painter any listener supplies, in listener order, and creates one only when
     * none does. The colours are reset whenever a palette is acquired here, including one taken
     * from a listener.
     */
    public GridMetrics getPalette() {
        if (palette == null) {
            int i1 = 0;
            do {
                if (i1 == listenerCount) {
                    palette = new GridMetrics();
                    break;
                }
                palette = listeners[i1].getPainter();
                if (palette != null)
                    break;
                i1++;
            } while (true);
            palette.resetColors();
        }
        return palette;
    }

    public String getPrintAreaText(SheetImpl sheetimpl,
                                   BorderFormat borderformat) {
        return formatDefinedName(sheetimpl, (short) 6, borderformat);
    }

    public String getPrintTitlesText(SheetImpl sheetimpl,
                                     BorderFormat borderformat) {
        return formatDefinedName(sheetimpl, (short) 7, borderformat);
    }

    /**
     * Only the part after the last '/', '\' or ':' is kept, e.g. "C:\data\sales.xls" gives
     * "sales.xls".
     */
    public String formatName() {
        TextParser textparser = group.allocRefFrom(name);
        trimPathPrefix(textparser);
        group.freeRef(textparser);
        return textparser.toString();
    }

    /**
     * Evaluates s1 on sheet i1 at row j1 and column k1. The result must be a range on a sheet of
     * this book, or it throws.
     */
    public RangeList getRegion(String s1, int i1, int j1, int k1,
                               BorderFormat borderformat) throws F1Exception {
        Operand operand = cache.getCalcEngine().evaluate(s1, sheets[i1], j1,
                k1, false, borderformat);
        RangeList rangelist = new RangeList();
        if (!operand.toRangeList(rangelist) || rangelist.sheet == null
                || rangelist.sheet.getBook() != this)
            throw new F1Exception((short) 7);
        else
            return rangelist;
    }

    /**
     * Returns null for an index at or past the sheet count.
     */
    public Sheet getSheet(int i1) {
        return i1 >= super.size ? null : sheets[i1];
    }

    public int getSheetCount() {
        return super.size;
    }

    /**
     * Returns the display of the first listener that has one, or null.
     */
    public TextPainter getFirstPaintContext() {
        TextPainter textpainter = null;
        for (int i1 = 0; i1 < listenerCount; i1++)
            if ((textpainter = listeners[i1].getDisplay()) != null)
                break;

        return textpainter;
    }

    public FormulaHolder getStyleAt(int i1) {
        RecordList objtable = styles;
        FormulaHolder formulaholder1 = null;
        if (i1 < objtable.size)
            formulaholder1 = (FormulaHolder) objtable.items[i1];
        return formulaholder1;
    }

    public int getStyleCount() {
        return ((ObjArrayList) styles).size;
    }

    public CellStyle getNumberFormatAt(int i1) {
        RecordList objtable = numberFormats;
        CellStyle cellstyle1 = null;
        if (i1 < objtable.size)
            cellstyle1 = (CellStyle) objtable.items[i1];
        return cellstyle1;
    }

    public int getNumberFormatCount() {
        return ((ObjArrayList) numberFormats).size;
    }

    /**
     * Category 0 collects every format; any other value keeps only formats of that category.
     * Hidden formats are skipped, and the order follows the table.
     */
    public String[] getValueFormats(int i1, BorderFormat borderformat) {
        ObjArrayList objarraylist = new ObjArrayList();
        int j1 = getNumberFormatCount();
        for (int k1 = 0; k1 < j1; k1++) {
            CellStyle cellstyle = getNumberFormatAt(k1);
            if (!cellstyle.isHidden())
                if (i1 == 0 || i1 == cellstyle.getCategory()) {
                    TextBuffer textbuffer = new TextBuffer();
                    cellstyle.toFormatString(getGroup(), borderformat,
                            textbuffer);
                    objarraylist.add(textbuffer);
                }
        }

        int l1 = objarraylist.size;
        String as[] = new String[l1];
        for (int i2 = 0; i2 < l1; i2++) {
            TextBuffer textbuffer1 = (TextBuffer) (i2 >= objarraylist.size ? null : objarraylist.items[i2]);
            as[i2] = textbuffer1.toString();
        }

        return as;
    }

    public int getVersion() {
        return 0x8000115;
    }

    public String getVersionString() {
        return ColumnLabelWriter.VERSION_STRING;
    }

    /**
     * Returns a copy; changes take effect only through setViewInfo.
     */
    public WorkbookSheets getViewInfo() {
        WorkbookSheets workbooksheets = new WorkbookSheets(this, null);
        workbooksheets.copyFrom(viewInfo);
        return workbooksheets;
    }

    void incrementLock() {
        lockCount++;
    }

    /**
     * Besides the settings, this adds a sheet; reinitialize calls it right after clear, so that
     * sheet is then the only one. Iteration defaults to 100 steps and a change of 0.001.
     */
    public void resetDefaults() {
        endRecalcBatch();
        colWidthInTwips = false;
        dirty = false;
        autoRecalc = true;
        defaultsApplied = true;
        recalcBeforeSave = true;
        iterationEnabled = false;
        ignoreRefresh = false;
        iterationMax = 100;
        iterationMaxChange = 0.001D;
        if (palette != null)
            palette.resetColors();
        viewInfo.resetState();
        appendSheet(false);
        refreshViews();
    }

    /**
     * With flag true, the default fonts, formats and styles are built and the views repainted once
     * more.
     */
    public void reinitialize(boolean flag) {
        clear();
        resetDefaults();
        if (flag) {
            initDefaultStyles();
            refreshViews();
        }
    }

    /**
     * True once the book has its defaults (a sheet, the iteration settings): after initBook,
     * reinitialize or a read. A book just constructed is not initialized.
     */
    public boolean isInitialized() {
        return defaultsApplied;
    }

    public void initBook() {
        reinitialize(true);
    }

    public void insertSheets(int i1, int j1) throws F1Exception {
        insertSheetRange(i1, j1, (ActionRecorder) null);
    }

    /**
     * i1 may equal the sheet count, which appends. The total must stay within 32768, e.g. 32766
     * sheets plus 3 throws.
     */
    public void insertSheetRange(int i1, int j1,
                                 ActionRecorder actionrecorder) throws F1Exception {
        int k1 = i1;
        int l1 = i1 + j1 - 1;
        if (k1 < 0 || k1 > getSheetCount() || j1 < 1 || l1 > 32767
                || getSheetCount() + j1 > 32768)
            throw new F1Exception((short) 2);
        CalcEngine calcengine = calcEngine();
        calcengine.checkSupBooks();
        // The gap is filled with freshly reset sheets before the engine shifts references by +j1.
        super.insertGap(i1, j1);
        for (int i2 = k1; i2 <= l1; i2++) {
            SheetImpl sheetimpl = createSheet(i2);
            ((ObjArrayList) this).items[i2] = sheetimpl;
            sheetimpl.reset(true);
        }

        calcengine.fixupSheets(this, k1, l1, j1, actionrecorder);
        // finishEdit renumbers every sheet, so sheetNumber matches each sheet's new position.
        finishEdit(512);
    }

    /**
     * True when a cell of any sheet holds an array formula.
     */
    boolean hasArrayFormulas() {
        // Scans sheets from last to first and stops at the first array cell found.
        for (int i1 = getSheetCount(); i1-- > 0; ) {
            CellRangeIterator cells = new CellRangeIterator(sheets[i1]);
            if (cells.reset())
                do
                    if (cells.cell.isArray())
                        return true;
                while (cells.nextCell());
        }
        return false;
    }

    /**
     * The views among the book's listeners, in the order they were added.
     */
    int getViewCount() {
        int count = 0;
        for (int i1 = 0; i1 < listenerCount; i1++)
            if (listeners[i1] instanceof View)
                count++;
        return count;
    }

    /**
     * The index counts only View listeners. Example: with [tracker, viewA, viewB], getView(1)
     * returns viewB.
     */
    View getView(int index) {
        for (int i1 = 0; i1 < listenerCount; i1++)
            if (listeners[i1] instanceof View && index-- == 0)
                return (View) listeners[i1];
        return null;
    }

    /**
     * Covers the whole book with the widest bounds this class uses, carrying the same fixed bits
     * as notifyListeners.
     */
    void markDirty(int i1) {
        sendRangeChange(i1, 63, 0, 0, 0, 32767, 0x3fffffff, 32767);
    }

    void notifyListeners(int i1, int j1) {
        sendRangeChange(i1, j1, 0, 0, 0, 32767, 0x3fffffff, 32767);
    }

    /**
     * Bit 0x80 of i1 clears the ranges of every sheet; bit 2 adds 0x40 and bit 8 adds 0x80 to j1.
     * Example: markDirty(-1) turns 63 into 255 and clears the sheet ranges.
     */
    void sendRangeChange(int i1, int j1, int k1, int l1, int i2, int j2,
                         int k2, int l2) {
        if ((i1 & 0x80) != 0)
            clearSheetRanges();
        if ((i1 & 2) != 0)
            j1 |= 0x40;
        if ((i1 & 8) != 0)
            j1 |= 0x80;
        fireRangeChange(i1, j1, k1, l1, i2, j2, k2, l2);
    }

    /**
     * -1 sets every flag bit, and 255 carries every bit up to 0x80.
     */
    void refreshViews() {
        notifyListeners(-1, 255);
    }

    /**
     * Drops the calculation order, so the next recalc orders and computes every formula again
     * (Recalculate all).
     */
    public void invalidateOrder() {
        if (!shadowCopy && cache.m_calcEngine != null)
            cache.m_calcEngine.invalidateOrder(this);
    }

    /**
     * Skipped for shadow copies and when no engine exists.
     */
    public void invalidateRecalc() {
        if (!shadowCopy && cache.m_calcEngine != null)
            cache.m_calcEngine.invalidateRecalc(this);
    }

    void clearSheetRanges() {
        for (int i1 = 0; i1 < getSheetCount(); i1++)
            sheets[i1].markDirty(0, 0x3fffffff);

    }

    /**
     * Sheets are renumbered before the listeners hear of the change, so they see the current
     * numbers.
     */
    void finishEdit(int i1) {
        for (int j1 = 0; j1 < getSheetCount(); j1++)
            sheets[j1].sheetNumber = j1;

        notifyListeners(4, i1);
        invalidateOrder();
        markModified(false);
    }

    /**
     * A shadow copy never touches the cache's supporting-book data.
     */
    void invalidateSupBooks() {
        if (!shadowCopy)
            cache.invalidateSupBooks();
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isAutoRecalc() {
        return autoRecalc;
    }

    public boolean isColWidthInTwips() {
        return colWidthInTwips;
    }

    /**
     * Every listener callback in this class checks this flag first.
     */
    public boolean isRecalcPending() {
        return notifyEnabled;
    }

    public boolean isIterationEnabled() {
        return iterationEnabled;
    }

    public boolean isPrecisionAsDisplayed() {
        return precisionAsDisplayed;
    }

    /**
     * Grows the table to i1 + 1 and fills an empty slot; an existing entry is returned unchanged.
     */
    public DefinedName ensureDefinedName(int i1) {
        DefinedName definedname = getDefinedNameAt(i1);
        if (definedname == null) {
            definedNames.ensureSize(i1 + 1);
            definedname = new DefinedName(this);
            definedNames.items[i1] = definedname;
        }
        return definedname;
    }

    public Font2 ensureFont(int i1) {
        Font2 font = getFontAt(i1);
        if (font == null) {
            fonts.ensureSize(i1 + 1);
            font = new Font2();
            fonts.items[i1] = font;
        }
        return font;
    }

    SheetImpl ensureSheet(int i1) {
        for (; getSheetCount() <= i1; appendSheet(false))
            ;
        return sheets[i1];
    }

    public FormulaHolder getOrCreateStyle(int i1) {
        FormulaHolder formulaholder = getStyleAt(i1);
        if (formulaholder == null) {
            styles.ensureSize(i1 + 1);
            formulaholder = new FormulaHolder();
            styles.items[i1] = formulaholder;
        }
        return formulaholder;
    }

    /**
     * A new entry is created in an empty slot. An existing entry has its id and built-in flag
     * replaced only when its category is 9.
     */
    public CellStyle ensureNumberFormat(int i1, int j1, boolean flag) {
        CellStyle cellstyle = getNumberFormatAt(i1);
        if (cellstyle == null) {
            numberFormats.ensureSize(i1 + 1);
            cellstyle = new CellStyle(j1, flag);
            numberFormats.items[i1] = cellstyle;
        } else if (cellstyle.getCategory() == 9) {
            cellstyle.formatId = j1;
            cellstyle.builtIn = flag;
        }
        return cellstyle;
    }

    /**
     * Compares the text left in textparser with the book name after both lose any path prefix.
     * Example: name "C:\a\Book1.xls" matches "Book1.xls". With flag true and prefixes on both,
     * whole strings are compared, so "D:\b\Book1.xls" does not match. pos is restored afterwards.
     */
    boolean computeNameRefs(TextParser textparser, boolean flag) {
        boolean flag1 = false;
        if (name.length() != 0) {
            int i1 = textparser.pos;
            TextParser textparser1 = group.allocRefFrom(name);
            trimPathPrefix(textparser);
            trimPathPrefix(textparser1);
            if (flag && textparser.pos > i1 && textparser1.pos > 0) {
                textparser.pos = i1;
                textparser1.pos = 0;
            }
            flag1 = textparser.sameRemaining(textparser1);
            group.freeRef(textparser1);
            textparser.pos = i1;
        }
        return flag1;
    }

    void markChanged(boolean flag) {
        markModified(flag);
    }

    /**
     * Only a true flag also repaints through markDirty(0).
     */
    public void markModified(boolean flag) {
        modifiedCount++;
        if (flag)
            markDirty(0);
    }

    /**
     * Returns whatever entry the format table's getEntry yields for this format, so callers should
     * use the returned object from then on.
     */
    CellFormat2 internFormat(CellFormat2 cellformat2) throws F1Exception {
        return (CellFormat2) formats.getEntry(cellformat2);
    }

    /**
     * Makes the inherited list allocate SheetImpl arrays.
     */
    protected Obj[] newArray(int i1) {
        return new SheetImpl[i1];
    }

    SheetImpl createSheet(int i1) {
        return new SheetImpl(this, i1, shadowCopy);
    }

    /**
     * Does nothing while notifications are off. With flag false, object links are refreshed first.
     * Every object is closed, then each listener's redraw is set to flag.
     */
    public void closeSheetViews(boolean flag) {
        if (!isRecalcPending())
            return;
        if (!flag)
            refreshSheetLinks();
        for (int i1 = getSheetCount(); i1-- > 0; ) {
            SheetImpl sheetimpl = sheets[i1];
            for (int j1 = sheetimpl.getObjectCount(); j1-- > 0; ) {
                GRObject grobject = sheetimpl.getObject(j1);
                sheetimpl.closeObject(grobject);
            }

        }

        for (int k1 = 0; k1 < listenerCount; k1++)
            listeners[k1].setRedrawEnabled(flag);

    }

    /**
     * A control (check box, list, drop-down) changed its value; the views tell their listeners
     * (the object value changed event).
     */
    void controlChanged(GRObject object) {
        if (!isRecalcPending())
            return;
        for (int i1 = 0; i1 < listenerCount; i1++)
            if (listeners[i1] instanceof View)
                ((View) listeners[i1]).notifyObjectUpdated(object);
    }

    /**
     * This and the other notify methods below return at once while notifications are off.
     */
    void notifyListenersObject(GRObject grobject, boolean flag, boolean flag1) {
        if (!isRecalcPending())
            return;
        for (int i1 = 0; i1 < listenerCount; i1++)
            listeners[i1].updateObject(grobject, flag, flag1);

    }

    void notifyListenersSheet(SheetImpl sheetimpl, boolean flag, boolean flag1) {
        if (!isRecalcPending())
            return;
        for (int i1 = 0; i1 < listenerCount; i1++)
            listeners[i1].updateSheet(sheetimpl, flag, flag1);

    }

    void fireRangeChange(int i1, int j1, int k1, int l1, int i2, int j2,
                         int k2, int l2) {
        if (!isRecalcPending())
            return;
        for (int i3 = 0; i3 < listenerCount; i3++) {
            ChangeTracker changetracker = listeners[i3];
            changetracker.refreshArea(i1, j1, k1, l1, i2, j2, k2, l2);
        }

    }

    void notifyListenersRemoved(GRObject grobject) {
        if (!isRecalcPending())
            return;
        for (int i1 = 0; i1 < listenerCount; i1++) {
            ChangeTracker changetracker = listeners[i1];
            changetracker.removeObject(grobject);
        }

    }

    public void notifyListenersAfterLoad() {
        if (!isRecalcPending())
            return;
        for (int i1 = 0; i1 < listenerCount; i1++) {
            ChangeTracker changetracker = listeners[i1];
            changetracker.repaint();
        }

    }

    /**
     * Each listener receives the value returned by the previous one, so the result is the last
     * listener's answer. With notifications off, or with no listeners, word0 comes back unchanged.
     */
    short fillCellFormat(SheetImpl sheetimpl, int i1, int j1, short word0,
                         TextBuffer textbuffer, TextBuffer textbuffer1) {
        if (!isRecalcPending())
            return word0;
        for (int k1 = 0; k1 < listenerCount; k1++) {
            ChangeTracker changetracker = listeners[k1];
            word0 = changetracker.resolveReference(sheetimpl, i1, j1, word0,
                    textbuffer, textbuffer1);
        }

        return word0;
    }

    /**
     * Builds, in order, five fonts, the locale's number formats, style 0, the 21 built-in cell
     * formats that refer to them, and at least one sheet. Filled slots are kept. Notifications are
     * always on when it returns.
     */
    public void initDefaultStyles() {
        Group group = this.group;
        int j1 = group.getFormatLcid();
        int l1 = group.getLcid();
        CellFormatBase cellformatbase = LocaleUtil.factory.createExtendedFormat(group,
                j1, l1);
        isRecalcPending();
        endRecalcBatch();
        fonts.ensureSize(5);
        // Only fonts with no name are set: size 200, the locale's default font name, and the two
        // style bits. Example: entry 3 has bits 3, so both flags are true.
        for (int k1 = 0; k1 < 5; k1++) {
            Font2 font2 = ensureFont(k1);
            if (font2.getName() == null) {
                int i2 = getGroup().getLcid();
                font2.set(200, LocaleUtil.factory.getDefaultFontName(i2),
                        (DEFAULT_FONT_STYLES[k1] & 2) != 0, (DEFAULT_FONT_STYLES[k1] & 1) != 0);
            }
        }

        int i3 = cellformatbase.formats.length;
        numberFormats.ensureSize(i3);
        TextBuffer textbuffer = new TextBuffer();
        for (int j2 = 0; j2 < i3; j2++) {
            textbuffer.setString(cellformatbase.formats[j2]);
            CellStyle cellstyle = getNumberFormatAt(j2);
            // Ids come from BUILTIN_FORMAT_IDS by position; positions past its end get 0.
            short word0 = j2 >= BUILTIN_FORMAT_IDS.length ? 0 : BUILTIN_FORMAT_IDS[j2];
            boolean flag = cellformatbase.builtIns[j2];
            CellStyle cellstyle1;
            // An existing category-9 entry is updated in place; otherwise a new entry is built.
            if (cellstyle != null && cellstyle.getCategory() == 9) {
                cellstyle1 = cellstyle;
                cellstyle.formatId = word0;
                cellstyle1.builtIn = flag;
            } else {
                cellstyle1 = new CellStyle(word0, flag);
            }
            cellstyle1.code = cellformatbase.codes[j2];
            Group group1 = this.group;
            Group group2 = this.group;
            cellstyle1.parseString(group1, textbuffer, null,
                    LocaleUtil.factory.createFormat(group2, 0x60000000, 0x60000000));
            // If a different entry already holds the slot and equals the new one, it stays.
            // Otherwise the new entry takes the slot and the old one is appended, so it survives
            // at a new index.
            if (cellstyle != cellstyle1)
                if (cellstyle != null) {
                    if (cellstyle.equals(cellstyle1))
                        continue;
                    ((ObjArrayList) numberFormats).items[j2] = cellstyle1;
                    numberFormats.add((Obj) cellstyle);
                } else {
                    ((ObjArrayList) numberFormats).items[j2] = cellstyle1;
                }
        }

        if (getStyleCount() < 1) {
            styles.ensureSize(1);
            styles.items[0] = new FormulaHolder();
        }
        // Each missing format is built with the defaults; the two init flags split formats 0 to 15
        // from 16 to 20.
        formats.ensureSize(21);
        for (int k2 = 0; k2 < 21; k2++)
            if (formats.get(k2) == null) {
                CellFormat2 cellformat2 = new CellFormat2();
                cellformat2.init(getDefaultFont(),
                        getDefaultNumberFormat(), getDefaultStyle(), true, false, true, false,
                        4095, null, (short) 0, false, (short) 2, (short) 0, false, k2 <= 15,
                        k2 >= 16, true, true, true, true, 0, 1, 0);
                switch (k2) {
                    // Format 15 gets format 0 as its parent and falls through, so, like format 0,
                    // it sets none of its own colour, pattern, alignment, border or font.
                    case 15:
                        cellformat2.showFormula = false;
                        cellformat2.parentFormat = formats.get(0);
                        // falls through
                    case 0:
                        cellformat2.colorSet = false;
                        cellformat2.patternSet = false;
                        cellformat2.alignSet = false;
                        cellformat2.borderSet = false;
                        cellformat2.fontSet = false;
                        break;

                    case 1:
                    case 2:
                        cellformat2.setFont(getFontAt(1));
                        break;

                    case 3:
                    case 4:
                        cellformat2.setFont(getFontAt(2));
                        break;

                    // Formats 16 to 20 take number formats 43, 41, 44, 42 and 9 from the table
                    // filled above; getNumberFormatAt returns null for an index past its size.
                    case 16:
                        cellformat2.setBorder(getNumberFormatAt(43));
                        break;

                    case 17:
                        cellformat2.setBorder(getNumberFormatAt(41));
                        break;

                    case 18:
                        cellformat2.setBorder(getNumberFormatAt(44));
                        break;

                    case 19:
                        cellformat2.setBorder(getNumberFormatAt(42));
                        break;

                    case 20:
                        cellformat2.setBorder(getNumberFormatAt(9));
                        break;

                    default:
                        break;
                }
                formats.set(k2, cellformat2);
            }

        // Every sheet, including one just added, gets its default formats and rebuilt row and
        // column tables.
        if (getSheetCount() < 1)
            appendSheet(false);
        for (int l2 = 0; l2 < getSheetCount(); l2++) {
            sheets[l2].ensureDefaultFormats();
            sheets[l2].rowInfo.rebuild();
            sheets[l2].colInfo.rebuild();
        }

        endBatchRecalc();
    }

    /**
     * Only a copy within the same book marks every table entry deleted, so the copy starts from
     * entries that nothing refers to yet.
     */
    void flushTables(CopyContext copycontext) {
        if (copycontext.isSameBook()) {
            definedNames.markAllDeleted();
            fonts.markAllDeleted();
            numberFormats.markAllDeleted();
            styles.markAllDeleted();
            formats.markAllDeleted();
        }
    }

    CopyContext copyTables(SheetImpl sheetimpl, SheetImpl sheetimpl1) {
        CopyContext copycontext = new CopyContext(sheetimpl, sheetimpl1);
        flushTables(copycontext);
        return copycontext;
    }

    public short readFromStream(BufferedByteReader bufferedbytereader,
                                short word0) throws IOException, F1Exception {
        boolean flag = false;
        byte abyte0[] = new byte[16];
        // Caching lets rewind replay the bytes read while the format is detected.
        bufferedbytereader.startCaching();
        int i1 = bufferedbytereader.readBytes(abyte0, 5);
        boolean flag1 = false;
        // Streams not recognised as a binary workbook are imported as text below
        detect:
        {
            if (i1 == 5) {
                // For a container with the BiffFile signature, the inner stream named "Workbook"
                // is tried first and sets flag1, then "Book". If neither exists, i1 = 0 sends the
                // data to the text import with the control-byte check skipped.
                if (bufferedbytereader.hasSource() && BiffFile.hasSignature(abyte0, 5)) {
                    bufferedbytereader.rewind();
                    BiffFile biffile = new BiffFile(bufferedbytereader);
                    PagedFile pagedfile = biffile.openExistingStream("Workbook");
                    if (pagedfile != null) {
                        flag1 = true;
                    } else if ((pagedfile = biffile.openExistingStream("Book")) == null) {
                        i1 = 0;
                        break detect;
                    }
                    bufferedbytereader = new BufferedByteReader(pagedfile.asInputStream());
                    // The stream's first bytes are checked below and given back by rewind.
                    bufferedbytereader.startCaching();
                    if (bufferedbytereader.readBytes(abyte0, 5) != 5) {
                        i1 = 0;
                        break detect;
                    }
                }
                // The first header bytes choose flag, flag1 and flag2, which tell RecordSource how
                // to read the records. Any unknown header falls through to the text import.
                boolean flag2 = false;
                if (abyte0[0] == 9) {
                    header:
                    {
                        if (abyte0[1] == 0) {
                            boolean flag3 = abyte0[2] == 7;
                            flag1 = flag3;
                            flag2 = flag3;
                            if ((flag3 || (flag1 = abyte0[2] == 6) || abyte0[2] == 5)
                                    && abyte0[3] == 5 && abyte0[4] == 0) {
                                flag = true;
                                if (flag1 && bufferedbytereader.read(abyte0, 0, 4) != 4) {
                                    i1 = 0;
                                    break detect;
                                }
                                break header;
                            }
                        }
                        if (abyte0[1] != 8 || abyte0[2] != 16 && abyte0[2] != 8
                                || abyte0[3] != 0 || abyte0[4] != 0) {
                            // For the other header forms, five more bytes are read, and one
                            // specific ten-byte pattern is refused with an IOException carrying
                            // resource text 5.
                            if ((i1 += bufferedbytereader.read(abyte0, 5, 5)) == 10
                                    && abyte0[0] == 9 && abyte0[1] == 4
                                    && abyte0[2] == 6 && abyte0[3] == 0
                                    && abyte0[6] == 16) {
                                Group group = getGroup();
                                Resources resources = Resources.getResources(group,
                                        group == null ? 0 : group.getLcid());
                                throw new IOException(resources.getPlainText(5));
                            }
                            break detect;
                        }
                        bufferedbytereader.readBytes(abyte0, 7);
                        if (abyte0[0] == 5)
                            flag1 = false;
                        if (abyte0[0] != (byte) (flag1 ? 6 : 5) || abyte0[1] != 5
                                || abyte0[2] != 0) {
                            i1 = 0;
                            break detect;
                        }
                        if (flag1)
                            bufferedbytereader.readBytes(abyte0, 8);
                    }
                    bufferedbytereader.rewind();
                    // If reading fails in any way, the finally block leaves a fresh default book
                    // in place instead of a half-read one.
                    boolean flag4 = true;
                    try {
                        reinitialize(false);
                        RecordSource recordsource = new RecordSource(this,
                                bufferedbytereader, flag, flag1, flag2, word0);
                        short word1 = recordsource.readRecords();
                        refreshViews();
                        flag4 = false;
                        return word1;
                    } finally {
                        if (flag4)
                            reinitialize(true);
                    }
                }
            }
        }
        // Every byte read so far except the last must be printable or tab, LF or CR; "A,B\r\n"
        // passes, a 0x01 byte throws.
        for (int j1 = 0; j1 < i1 - 1; j1++) {
            char c1 = (char) (abyte0[j1] & 0xff);
            if (c1 < ' '
                    && (c1 != '\t' && c1 != '\n' && c1 != '\r'))
                throw new F1Exception((short) 12);
        }

        ConvertingCharSource convertingcharsource = new ConvertingCharSource();
        reinitialize(true);
        convertingcharsource.open(bufferedbytereader, word0);
        sheets[0].loadText(new RangeRef(0, 0), convertingcharsource, false);
        // Text imports land in sheet 0 from the first cell and report type 3, the code write also
        // treats as text.
        return 3;
    }

    public short read(InputStream inputstream) throws IOException, F1Exception {
        BufferedByteReader bufferedbytereader = new BufferedByteReader(
                inputstream);
        // The charset comes from the group.
        return readFromStream(bufferedbytereader, getGroup().getCharset());
    }

    public short read(InputStream inputstream, short word0)
            throws IOException, F1Exception {
        BufferedByteReader bufferedbytereader = new BufferedByteReader(
                inputstream);
        return readFromStream(bufferedbytereader, word0);
    }

    public short read(String s1) throws IOException, F1Exception {
        // The file is closed even if reading throws.
        RandomAccessFile randomaccessfile = new RandomAccessFile(s1, "r");
        try {
            BufferedByteReader bufferedbytereader = new BufferedByteReader(
                    randomaccessfile);
            short word0 = read(bufferedbytereader);
            return word0;
        } finally {
            randomaccessfile.close();
        }
    }

    public short readFromBlob(byte abyte0[]) throws IOException, F1Exception {
        BufferedByteReader bufferedbytereader = new BufferedByteReader(abyte0);
        return read(bufferedbytereader);
    }

    public void recalc() throws F1Exception {
        try {
            // Invalidated first, so the engine recalculates instead of finding nothing to do; an
            // interrupted recalc ends quietly.
            invalidateRecalc();
            if (cache.m_calcEngine == null)
                return;
            cache.m_calcEngine.recalc(this, false, true);
        } catch (InterruptedException interruptedexception) {
        }
    }

    /**
     * Tells the views that a recalculation starts, or that it ended (calcOK false when it was
     * interrupted), and the other listeners that it is done.
     */
    public void fireRecalc(boolean start, boolean calcOK) {
        if (!isRecalcPending())
            return;
        for (int i1 = 0; i1 < listenerCount; i1++)
            if (listeners[i1] instanceof View) {
                if (start)
                    ((View) listeners[i1]).fireStartRecalc();
                else
                    ((View) listeners[i1]).fireEndRecalc(calcOK);
            } else if (!start && listeners[i1] instanceof SheetListener2)
                ((SheetListener2) listeners[i1]).onRecalcDone();
    }

    /**
     * Prepares every graphic object, sheet by sheet from the last. The first F1Exception ends the
     * walk for every sheet not yet reached.
     */
    void refreshSheetLinks() {
        try {
            for (int i1 = getSheetCount(); i1-- > 0; ) {
                if (objectIterator.resetForward(sheets[i1].grObjects)) {
                    do
                        objectIterator.current.prepare();
                    while (objectIterator.next());
                }
            }

        } catch (F1Exception f1exception) {
        }
    }

    /**
     * Compacts the array in order and removes every occurrence, with one decrementLock per
     * removal. Example: [a, b, a] without a leaves [b] and lowers the lock twice.
     */
    public void removeBookListener(ChangeTracker changetracker) {
        if (cache.currentBookListener == changetracker)
            cache.currentBookListener = null;
        int i1 = 0;
        for (int j1 = 0; j1 < listenerCount; j1++)
            if (listeners[j1] != changetracker)
                listeners[i1++] = listeners[j1];

        for (; listenerCount > i1; decrementLock())
            listenerCount--;

    }

    void removeCalcHook(Refreshable refreshable) {
        calcHooks.removeElement(refreshable);
    }

    /**
     * gcPending is set only when notifications were on, so repeated calls queue just one gc.
     */
    public void endRecalcBatch() {
        if (notifyEnabled)
            gcPending = true;
        notifyEnabled = false;
    }

    /**
     * Waits 750 ms at the lowest priority, builds a throwaway book, sets a number and a formula,
     * recalculates and restores the priority. Every Throwable is discarded.
     */
    public void run() {
        try {
            Thread thread = Thread.currentThread();
            int i1 = thread.getPriority();
            thread.setPriority(1);
            Thread.sleep(750L);
            BookImpl bookimpl = new BookImpl();
            bookimpl.getLock();
            try {
                bookimpl.reinitialize(true);
                Sheet sheet = bookimpl.getSheet(0);
                sheet.setNumber(0, 0, 1.1D);
                sheet.setFormula(0, 1, "A1+ABS(A1)+SUM(A1)");
                sheet.getFormula(0, 1);
                bookimpl.checkRecalc();
            } finally {
                bookimpl.releaseLock();
            }
            thread.setPriority(i1);
        } catch (Throwable throwable) {
        }
    }

    public void setAutoFitting(boolean flag) {
        autoFitting = flag;
    }

    public void setAutoRecalc(boolean flag) {
        // Marked modified before the change; checkRecalcIfEnabled(true) then recalculates only if
        // autoRecalc is now on.
        markModified(true);
        autoRecalc = flag;
        checkRecalcIfEnabled(true);
    }

    /**
     * Runs only on a real change. Each sheet's column sizes, the default and every entry in the
     * column list are converted with HeaderSizer; markDirty(128) then clears the sheet ranges
     * through bit 0x80.
     */
    public void setColWidthInTwips(boolean flag) {
        if (flag != colWidthInTwips) {
            colWidthInTwips = flag;
            for (int i1 = 0; i1 < getSheetCount(); i1++) {
                SheetImpl sheetimpl = sheets[i1];
                HeaderSizer headersizer = new HeaderSizer(sheetimpl,
                        sheetimpl.viewInfo, sheetimpl.viewInfo, false,
                        getFirstPaintContext());
                sheetimpl.colInfo.size = (short) headersizer.convert(
                        sheetimpl.colInfo.size, flag);
                sheetimpl.colInfo.defaultLevel = (short) headersizer.convert(
                        sheetimpl.colInfo.defaultLevel, flag);
                for (RowInfo rowinfo = sheetimpl.colInfo.head; rowinfo != null; rowinfo = rowinfo.nextRow)
                    rowinfo.height = headersizer.convert(rowinfo.height,
                            flag);

            }

            markDirty(128);
        }
    }

    public void setDefaultFontName(String s1, int i1) {
        setDefaultFontDetails(s1, i1, 0);
    }

    /**
     * Font 0 is changed in place, so every format that uses it picks up the change; the object
     * links are then refreshed and the views repainted.
     */
    public void setDefaultFontDetails(String s1, int i1, int j1) {
        Font2 font2 = getFontAt(0);
        font2.setName(s1);
        font2.setSize((short) i1);
        font2.setIndex(j1);
        refreshSheetLinks();
        markDirty(144);
    }

    public void defineName(SheetImpl sheetimpl, SheetImpl sheetimpl1, int i1,
                           int j1, String s1, String s2, BorderFormat borderformat)
            throws F1Exception {
        boolean flag = false;
        // A "Sheet!Name" prefix is read only when no scope was passed, and only if it names an
        // existing sheet.
        if (sheetimpl == null) {
            int k1 = s1.indexOf('!');
            if (k1 > 0
                    && (sheetimpl = findSheetByName(s1
                    .substring(0, k1))) != null)
                s1 = s1.substring(k1 + 1);
        }
        boolean flag1 = false;
        DefinedName definedname = lookupDefinedNameInSheet(s1, sheetimpl);
        // A new name is validated and added before its formula is parsed. If setFormula throws,
        // flag is still true and the finally block removes it again.
        if (definedname == null) {
            if (!DefinedName.isValidName(group, s1))
                throw new F1Exception((short) 31);
            definedname = new DefinedName(this);
            definedname.setName(s1);
            definedname.sheet = sheetimpl;
            definedNames.add((Obj) definedname);
            flag = true;
        } else {
            flag1 = definedname.formula != null;
        }
        try {
            definedname.setFormula(this, sheetimpl1, i1, j1, s2,
                    borderformat);
            // When a scoped name gets its first formula, references to a global name of the same
            // text are fixed up by the engine.
            if (sheetimpl != null) {
                int l1 = indexOfDefinedNameIn(definedname.getName(), null);
                if (l1 >= 0 && !flag1)
                    calcEngine().fixupRefsTo(getDefinedNameAt(l1));
            }
            flag = false;
        } finally {
            if (flag) {
                int i2 = indexOfDefinedNameIn(s1, sheetimpl);
                deleteDefinedNameAt(i2);
                definedNames.removeRange(i2, 1);
            }
        }
        invalidateSupBooks();
        invalidateOrder();
        markModified(true);
    }

    public void setDefinedName(String s1, String s2, int i1, int j1)
            throws F1Exception {
        defineName(null, null, i1, j1, s1, s2,
                getGroup().getFormatInfo(0x20000000));
    }

    public void setDefinedName(String s1, String s2, Sheet sheet, int i1,
                               int j1) throws F1Exception {
        defineName(null, (SheetImpl) sheet, i1, j1, s1, s2,
                getGroup().getFormatInfo(0x20000000));
    }

    /**
     * flag true refreshes or clears the references of every name and updates every sheet;
     * otherwise only the given sheet is updated. flag1 invalidates every calc hook. With no sheet
     * given, name formulas and parsed styles are re-marked, and the name table's marks are always
     * reset at the end.
     */
    public void refreshNames(SheetImpl sheetimpl, boolean flag, boolean flag1) {
        int i1 = 0;
        if (flag) {
            for (i1 = 0; i1 < getDefinedNameCount(); i1++) {
                DefinedName definedname = getDefinedNameAt(i1);
                if (definedname.formula != null)
                    definedname.refreshRefs();
                else
                    definedname.clearRefs();
            }

            for (i1 = getSheetCount(); i1-- > 0; )
                sheets[i1].updateNames();

        } else if (sheetimpl != null) {
            sheetimpl.updateNames();
        }
        if (flag1 && calcHooks != null) {
            for (i1 = calcHooks.size(); i1-- > 0; ) {
                Refreshable refreshable = (Refreshable) calcHooks
                        .elementAt(i1);
                refreshable.invalidate();
            }

        }
        if (sheetimpl == null) {
            for (i1 = getDefinedNameCount(); i1-- > 0; ) {
                ListEntry refcounted = (ListEntry) getDefinedNameAt(i1).formula;
                if (refcounted != null)
                    refcounted.updateMoved();
            }

            for (i1 = getStyleCount(); i1-- > 0; ) {
                ListEntry refcounted1 = (ListEntry) getStyleAt(i1).parsed;
                if (refcounted1 != null)
                    refcounted1.updateMoved();
            }

        }
        if (flag)
            definedNames.endUpdate(0);
        definedNames.resetAll();
    }

    /**
     * The old cache drops this book only when the group changes; the cache for the new group is
     * taken from the group and this book joins it. With a null group, cache stays null.
     */
    public void setGroup(Group group) {
        if (group != this.group && cache != null)
            cache.remove(this);
        cache = null;
        this.group = group;
        super.setGroup(group);
        if (group != null) {
            cache = (Cache) group.getInstance(Mapper.m_strMap[2]);
            cache.group = group;
            cache.add(this);
        }
    }

    public void setGroupName(String s1) throws F1Exception {
        getGroup().switchGroup(s1, this);
    }

    public void setIgnoreRefresh(boolean flag) {
        ignoreRefresh = flag;
    }

    /**
     * Turns notifications on, runs any gc that endRecalcBatch queued, then refreshes object links
     * and charts.
     */
    public void endBatchRecalc() {
        notifyEnabled = true;
        if (gcPending) {
            gc(false, true);
            gcPending = false;
        }
        refreshSheetLinks();
        refreshCharts();
    }

    /**
     * After a recalculation the charts read their cells again and are drawn anew.
     */
    void refreshCharts() {
        // Walks every sheet's object list and invalidates only the charts.
        for (int i1 = 0; i1 < getSheetCount(); i1++)
            for (GRObject grobject = sheets[i1].grObjects.first; grobject != null; grobject = grobject.nextObject)
                if (grobject instanceof GRChart)
                    ((GRChart) grobject).invalidate();
    }

    public void setIterationEnabled(boolean flag) {
        iterationEnabled = flag;
        invalidateRecalc();
    }

    /**
     * Values below 1 become 0, e.g. -5 gives 0.
     */
    public void setIterationMax(int i1) {
        iterationMax = i1 <= 0 ? 0 : i1;
        invalidateRecalc();
    }

    public void setIterationMaxChange(double d1) {
        // Negative values become 0.
        iterationMaxChange = d1 <= 0.0D ? 0.0D : d1;
        invalidateRecalc();
    }

    public void setName(String s1) {
        setNameInternal(s1, true);
    }

    /**
     * Compares with nulls taken into account, e.g. "A" to null counts as a change. The
     * supporting-book data is invalidated only when flag is true and the name really changes.
     */
    void setNameInternal(String s1, boolean flag) {
        if ((name == null) != (s1 == null) || s1 != null && !s1.equals(name)) {
            if (flag)
                invalidateSupBooks();
            name = s1;
        }
    }

    /**
     * Shrinks by deleting from the end and grows by appending. Example: 5 sheets set to 3 deletes
     * sheets 3 and 4.
     */
    public void setNumSheets(int i1) throws F1Exception {
        if (i1 < getSheetCount())
            deleteSheets(i1, getSheetCount() - i1);
        else if (i1 > getSheetCount())
            insertSheets(getSheetCount(), i1 - getSheetCount());
    }

    /**
     * Keeps sheets and the inherited items pointing at the same array.
     */
    protected void setItems(Obj aobj[]) {
        ((ObjArrayList) this).items = aobj;
        sheets = (SheetImpl[]) aobj;
    }

    public void setPalette(GridMetrics gridmetrics) {
        palette = gridmetrics;
    }

    public void setPaletteColor(int i1, int j1, int k1, int l1) {
        getPalette().setColor(i1, j1, k1, l1);
        // 656 includes bit 0x80, so the sheet ranges are cleared as well.
        markDirty(656);
    }

    /**
     * Runs only on a change. Switching it on passes each cell whose type is 1 and whose 0x1000
     * flag bit is clear to applyFormat of its format's border; switching it off leaves the cells
     * alone.
     */
    public void setPrecisionAsDisplayed(boolean flag) {
        if (precisionAsDisplayed != flag) {
            precisionAsDisplayed = flag;
            if (flag) {
                ObjectCursor objectcursor = new ObjectCursor(this);
                if (objectcursor.reset()) {
                    do
                        if ((((Cell) objectcursor.cell).flags & 0x1000) == 0
                                && ((FormatSample) objectcursor.cell).type == 1)
                            ((Cell) objectcursor.cell).format.getBorder()
                                    .applyFormat(getGroup(), objectcursor.cell);
                    while (objectcursor.nextCell());
                }
            }
            invalidateRecalc();
            markDirty(128);
        }
    }

    /**
     * Stored as built-in name 6, scoped to the sheet and parsed at its first cell.
     */
    public void setPrintAreaFormula(SheetImpl sheetimpl, String s1,
                                    BorderFormat borderformat) throws F1Exception {
        defineName(sheetimpl, sheetimpl, 0, 0,
                DefinedName.builtinName((short) 6), s1, borderformat);
    }

    public void setPrintTitlesFormula(SheetImpl sheetimpl, String s1,
                                      BorderFormat borderformat) throws F1Exception {
        defineName(sheetimpl, sheetimpl, 0, 0,
                DefinedName.builtinName((short) 7), s1, borderformat);
    }

    public void setViewInfo(WorkbookSheets workbooksheets) {
        viewInfo.copyFrom(workbooksheets);
        markModified(false);
    }

    /**
     * Shrinks every sheet, every table and the sheet list itself.
     */
    public void shrink() {
        for (int i1 = 0; i1 < getSheetCount(); i1++)
            sheets[i1].shrink();

        definedNames.shrink();
        fonts.shrink();
        numberFormats.shrink();
        styles.shrink();
        formats.shrink();
        super.shrink();
    }

    /**
     * Scans back from limit for the last '/', '\' or ':' and moves pos just after it; with no
     * separator, pos ends where it started.
     */
    void trimPathPrefix(TextParser textparser) {
        int i1;
        for (i1 = textparser.limit; i1 > textparser.pos; i1--) {
            char c1 = textparser.charAt(i1 - 1);
            if (c1 == '/' || c1 == '\\' || c1 == ':')
                break;
        }

        textparser.pos = i1;
    }

    public String toString() {
        return getName();
    }

    /**
     * Drops the newest saved copy; throws when none is saved.
     */
    public void popStackedBook() throws F1Exception {
        if (stackedBook != null)
            restoreStackedBook();
        else
            throw new F1Exception((short) 20);
    }

    /**
     * Unlinks the newest copy and lowers its lock count, which compacts it once nothing else holds
     * it.
     */
    public void restoreStackedBook() {
        BookImpl bookimpl = stackedBook;
        stackedBook = bookimpl.stackedBook;
        bookimpl.stackedBook = null;
        bookimpl.decrementLock();
    }

    /**
     * Copies the newest saved copy back into this book and then drops it.
     */
    public void commitStackedBook() throws F1Exception {
        if (stackedBook == null)
            throw new F1Exception((short) 20);
        copyFrom(stackedBook);
        restoreStackedBook();
    }

    /**
     * The copy is a shadow book with defaults, filled from this book and held by one lock until it
     * is popped or committed.
     */
    public void pushBookCopy() throws F1Exception {
        BookImpl bookimpl = new BookImpl(group, true);
        bookimpl.resetDefaults();
        bookimpl.copyFrom(this);
        bookimpl.incrementLock();
        bookimpl.stackedBook = stackedBook;
        stackedBook = bookimpl;
    }

    /**
     * Type 4 uses the inner stream "Book" and every other type "Workbook", the same names read
     * looks for.
     */
    private boolean writeStorage(Sheet sheet, BiffFile biffile, short word0)
            throws IOException, F1Exception {
        boolean flag = write(sheet, biffile.openOrCreateStream(word0 == 4 ? "Book" : "Workbook").asOutputStream(),
                word0);
        biffile.close();
        return flag;
    }

    public boolean write(Sheet sheet, OutputStream outputstream, short word0)
            throws IOException, F1Exception {
        return write(sheet, outputstream, word0, getGroup()
                .getCharset());
    }

    public boolean write(Sheet sheet, OutputStream outputstream, short word0,
                         short word1) throws IOException, F1Exception {
        SheetImpl sheetimpl = (SheetImpl) sheet;
        boolean flag = false;
        // Recalculates before saving when auto recalculation or recalc-before-save is on.
        if (isAutoRecalc() || recalcBeforeSave)
            checkRecalcIfEnabled(false);
        boolean flag1 = false;
        boolean flag2 = false;
        // Cases fall through: 13 sets flag2 and flag1, 11 and 12 set flag1, 4 and 5 neither. The
        // writer's third argument is true for 5, 12 and 13. Unknown types write nothing and return
        // false.
        switch (word0) {
            case 3:
            case 6:
                sheetimpl.writeText(0, 0, 0x3fffffff, 32767, word0 == 6,
                        outputstream, null, word1);
                break;

            case 13:
                flag2 = true;
            case 11:
            case 12:
                flag1 = true;
            case 4:
            case 5:
                // Types 4 and 11 go through a BiffFile container unless the stream is seekable;
                // every other binary type is written directly.
                if (word0 != 4 && word0 != 11
                        || (outputstream instanceof SeekableOutputStream)) {
                    BiffWriter biffwriter = new BiffWriter(this,
                            outputstream, word0 == 5 || word0 == 12 || word0 == 13,
                            flag1, flag2, word1);
                    biffwriter.write(word0);
                    flag = !biffwriter.failed;
                } else {
                    BiffFile biffile = new BiffFile(null, null, outputstream);
                    flag = writeStorage(sheet, biffile, word0);
                }
                break;

            default:
                break;
        }
        return flag;
    }

    public boolean write(Sheet sheet, String s1, short word0)
            throws IOException, F1Exception {
        // An existing file must be writable and deletable before anything is written.
        File file = new File(s1);
        if (file.exists()
                && (!file.canWrite() || !file.delete())) {
            Group group = getGroup();
            Resources resources = Resources.getResources(group,
                    group != null ? group.getLcid() : 0);
            throw new IOException(resources.formatWithOneArg(4,
                    file.toString()));
        }
        // Types 4 and 11 are written through a container on a random-access file, other types
        // through a plain stream. If writing throws, the partly written file is deleted.
        boolean flag = word0 == 4 || word0 == 11;
        boolean flag1;
        boolean flag2 = false;
        if (!flag) {
            FileOutputStream fileoutputstream = new FileOutputStream(file);
            try {
                flag1 = write(sheet, fileoutputstream, word0);
                flag2 = true;
            } finally {
                fileoutputstream.close();
                if (!flag2)
                    Obj.deleteFile(s1);
            }
        } else {
            RandomAccessFile randomaccessfile = new RandomAccessFile(file, "rw");
            try {
                BiffFile biffile = new BiffFile(randomaccessfile, null,
                        null);
                flag1 = writeStorage(sheet, biffile, word0);
                flag2 = true;
            } finally {
                randomaccessfile.close();
                if (!flag2)
                    Obj.deleteFile(s1);
            }
        }
        return flag1;
    }

    /**
     * Writes type 13 into memory; any failure becomes an F1Exception.
     */
    public byte[] writeToBlob() throws F1Exception {
        checkRecalcIfEnabled(false);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(
                2048);
        try {
            write(null, bytearrayoutputstream, (short) 13);
        } catch (Exception exception) {
            throw new F1Exception((short) 19);
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * The query "?file=" followed by s3 is passed to the channel with s1, i1 and s2.
     */
    public boolean writeURL(Sheet sheet, String s1, int i1, String s2,
                            String s3, short word0) throws MalformedURLException,
            IOException, F1Exception {
        HttpPostChannel httppostchannel = new HttpPostChannel(s1,
                i1, s2, (new StringBuffer()).append("?file=").append(s3)
                .toString());
        return writeToChannel(sheet, httppostchannel, word0);
    }

    public boolean writeURL(Sheet sheet, String s1, short word0)
            throws MalformedURLException, IOException, F1Exception {
        // Keeps the protocol and host and posts to "/servlet/f1j_writeurl?file=" followed by the
        // original path.
        URL url = new URL(s1);
        url = new URL(url.getProtocol(), url.getHost(), (new StringBuffer())
                .append("/servlet/f1j_writeurl?file=").append(url.getFile())
                .toString());
        HttpPostChannel httppostchannel = new HttpPostChannel(url);
        return writeToChannel(sheet, httppostchannel, word0);
    }

    public boolean writeURL(Sheet sheet, URL url, short word0)
            throws IOException, F1Exception {
        HttpPostChannel httppostchannel = new HttpPostChannel(url);
        return writeToChannel(sheet, httppostchannel, word0);
    }

    /**
     * Output is closed after a successful write; the response is read in the finally block, so it
     * is consumed even when writing throws.
     */
    private boolean writeToChannel(Sheet sheet, HttpPostChannel httppostchannel,
                                   short word0) throws MalformedURLException, IOException, F1Exception {
        boolean flag;
        try {
            flag = write(sheet, httppostchannel.getOutput(), word0);
            httppostchannel.closeOutput();
        } finally {
            httppostchannel.readString();
        }
        return flag;
    }

}
