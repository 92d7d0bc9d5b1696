package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;
import com.elrevia.util.RecordList;

/**
 * A book referenced by formulas, with the sheet names and external names
 * used to reach it.
 */
class ExternalBook extends ListEntry {
    /**
     * The book to which this object refers, if loaded.
     */
    BookImpl book;
    /**
     * The calculation engine that owns this object.
     */
    CalcEngine engine;
    /**
     * True if names are resolved as add-in functions rather than
     * through a book.
     */
    boolean isInternal;
    /**
     * True once loading an add-in class by name has been attempted.
     */
    boolean loadAttempted;
    /**
     * The name used to reference the book.
     */
    private String bookName = "";

    /**
     * The loaded books reached through this entry. addBook keeps it free of repeats, and endUpdate
     * reads it by index.
     */
    RecordList books = new RecordList();
    /**
     * The external names used to reference the book.
     */
    RecordList names = new RecordList();
    /**
     * The sheet names used by formulas to find the sheets.
     */
    RecordList sheetNames = new RecordList();

    ExternalBook(CalcEngine engine) {
        this.engine = engine;
    }

    void addBook(BookImpl book) {
        if (books.indexOf(book) < 0) {
            books.add(book);
        }
    }

    public Obj clone(CopyInfo ctx) throws F1Exception {
        ExternalBook book = new ExternalBook(engine);

        book.copy(this, ctx);
        return book;
    }

    /**
     * See if two entries should be considered the same.
     */
    public int compare(Obj obj) {
        ExternalBook name = (ExternalBook) obj;

        // Returns 1 when the entries differ and 0 when they are the same. Names are compared,
        // ignoring case, only when neither entry has a loaded book.
        if (isInternal != name.isInternal || book != name.book || (book == null && !bookName.equalsIgnoreCase(name.bookName))) {
            return 1;
        }
        return 0;
    }

    /**
     * Copy the internals of another entry.
     */
    public void copy(Obj obj, CopyInfo ctx) throws F1Exception {
        ExternalBook name = (ExternalBook) obj;
        sheetNames.copy(name.sheetNames, ctx);
        names.copy(name.names, ctx);
        books.resize(name.books.size, true);
        for (int i = name.books.size; i-- > 0; ) {
            books.items[i] = name.books.size <= i ? null : name.books.items[i];
        }
        bookName = name.bookName;
        isInternal = name.isInternal;
        book = name.book;
    }

    /**
     * True if this entry refers to the given book.
     */
    boolean matches(BookImpl aBook, boolean internal, String otherName) {
        // A loaded book matches by identity. An unloaded entry matches by name, ignoring case, and
        // only for the same isInternal setting; a null otherName never matches it.
        if (((aBook != null && book == aBook) ||
                (book == null && isInternal == internal && otherName != null && bookName.equalsIgnoreCase(otherName)))) {
            return true;
        }
        return false;
    }

    /**
     * Find a sheet name, ignoring case; -1 if it is not listed.
     */
    int indexOfSheet(String name) {
        // A null name is searched as an empty name rather than rejected.
        if (name == null) {
            name = "";
        }
        // Searching runs from the end, so among names differing only in case the last one is
        // found.
        for (int i = sheetNames.size; --i >= 0; ) {
            if (name.equalsIgnoreCase(getSheetName(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retrieve a book based on its index.
     */
    BookImpl endUpdate(int index) {
        // An index at or past the end gives null. The index must not be negative.
        return (BookImpl) (index >= books.size ? null : books.items[index]);
    }

    int bookCount() {
        return books.size;
    }

    /**
     * Retrieve the name based on unique index.
     */
    ExternalName getNameAt(int aIndex) {
        return (ExternalName) (aIndex >= names.size ? null : names.items[aIndex]);
    }

    int nameCount() {
        return names.size;
    }

    /**
     * Get the book name.
     */
    public String getBookName() {
        if (book != null) {
            return book.getName();
        }
        return bookName;
    }

    /**
     * Get the raw sheet name.
     */
    String getSheetName(int i) {
        // i must be a valid index; the cast result is dereferenced directly.
        return ((SheetName) (i >= sheetNames.size ? null : sheetNames.items[i])).name;
    }

    SheetName sheetNameAt(int index) {
        return (SheetName) (index >= sheetNames.size ? null : sheetNames.items[index]);
    }

    int sheetCount() {
        return sheetNames.size;
    }

    /**
     * Lookup ignores case and is linear in the name count. A new name is resolved at once through
     * init.
     */
    ExternalName findOrAddName(Group ctx, String name) {
        for (int i = 0; i < nameCount(); i++) {
            ExternalName x = getNameAt(i);
            if (x.text.equalsIgnoreCase(name)) {
                return x;
            }
        }
        ExternalName x = new ExternalName();
        x.init(ctx, name, false, this);
        names.add(x);
        return x;
    }

    int indexOfOrAddSheet(String name) {
        int n = indexOfSheet(name);
        if (n < 0) {
            SheetName x = new SheetName(name);
            sheetNames.add(x);
            // The new sheet is appended, so its index is the last one.
            n = sheetNames.size - 1;
        }
        return n;
    }

    /**
     * Purge all record of a book object.
     */
    void removeBook(BookImpl book) {
        int index = books.indexOf(book);
        if (index >= 0) {
            books.removeRange(index, 1);
        }
    }

    /**
     * Set the book name used by external references.
     */
    public void setBookName(String name) {
        if (name == null) {
            name = "";
        }
        bookName = name;
    }

    /**
     * Mark this entry and its sheet and external names deleted.
     */
    public void markDeleted() {
        super.markDeleted();
        sheetNames.markAllDeleted();
        names.markAllDeleted();
    }

    /**
     * Resolve all cached information in the entry.
     * <p>
     * The names can reference books which might or might not be
     * currently loaded.
     */
    void refresh(Group ctx) {
        BookImpl aBook = book;

        // Update the link name in case the book moved
        //
        if (aBook != null) {
            bookName = book.getName();
            // A book the engine cache no longer holds is treated as unloaded and is looked up
            // again by name.
            if (!engine.cache.contains(aBook)) {
                aBook = null;
            }
        }
        // If the book is no longer available, look it up by name.
        if (aBook == null) {
            aBook = engine.cache.findBook(bookName);
        }
        book = aBook;

        // A loaded book is only refreshed while a recalculation is pending
        // and calculation is not disabled.
        if (aBook != null && !(aBook.isRecalcPending() && !aBook.shadowCopy)) {
            // An unloaded book does not return here, so its names are still resolved below; that
            // clears their externalRef.
            return;
        }
        // Resolve all names to the book itself
        for (int i = 0; i < nameCount(); i++) {
            getNameAt(i).resolve(ctx, this);
        }
        if (aBook == null) {
            return;
        }
        // Update the sheet states and names. If the number of the sheets have
        // changed, then we have to build a new list and re-resolve.
        {
            // With an unchanged sheet count, entries are renamed in place and every existing sheet
            // index stays valid.
            int sheetCount = aBook.getSheetCount();

            if (sheetCount() == sheetCount) {
                for (int sheetNo = sheetCount; sheetNo-- > 0; ) {
                    SheetName sheetName = (SheetName) sheetNameAt(sheetNo);
                    sheetName.setName(aBook.getSheet(sheetNo).getName());
                }
            } else {
                sheetNames.markAllDeleted();

                // Build the new sheet name list
                RecordList newList = new RecordList();
                newList.resize(sheetCount, true);
                for (int sheetNo = 0; sheetNo < sheetCount; sheetNo++) {
                    String sheetName = aBook.getSheet(sheetNo).getName();
                    SheetName sn = new SheetName(sheetName);
                    newList.items[sheetNo] = sn;
                    // sheetNames still holds the old list here. This lookup gives each old entry
                    // its new position, which the reference pass reads before the list is
                    // replaced.
                    int index = indexOfSheet(sheetName);
                    if (index >= 0) {
                        SheetName n = (SheetName) sheetNameAt(index);
                        // Save the new index based on the state ID.
                        n.setState(sheetNo);
                    }
                }
                // Only re-resolve existing refs if the list previous contained
                // some names.
                //
                boolean resolve = (sheetNames.size > 0);
                // Update all references to the book.
                for (int refIndex = engine.nameRefs.size; refIndex-- > 0; ) {
                    NameRef ref = (NameRef) (refIndex >= engine.nameRefs.size ? null : engine.nameRefs.items[refIndex]);
                    // Example: old sheets A,B,C and a reference B..C. The new book has C,B, so B
                    // maps to 1 and C to 0. The bounds 1..0 are then swapped to 0..1.
                    int first = ref.firstSheet;
                    int last = ref.lastSheet;
                    if (ref.book != this) {
                        continue;
                    }
                    if (resolve) {
                        if (first >= 0) {
                            // Convert the index to state ID then back to the current index.
                            SheetName sheetName;
                            // A bound past the end of the old list is clamped to its last entry.
                            if (first >= sheetCount()) {
                                first = sheetCount() - 1;
                            }
                            sheetName = (SheetName) sheetNameAt(first);
                            // An old sheet absent from the new book maps to -1, which turns the
                            // whole reference into -1..-1 below.
                            first = sheetName.hasIndex() ? sheetName.getState() : -1;
                        }
                        if (last >= 0) {
                            SheetName sheetName;
                            if (last >= sheetCount()) {
                                last = sheetCount() - 1;
                            }
                            sheetName = (SheetName) sheetNameAt(last);
                            last = sheetName.hasIndex() ? sheetName.getState() : -1;
                        }
                    }
                    // Make sure the limits are all set properly.
                    if ((first == -2 || last == -2)) {
                        // A -2 on either side wins over the -1 case; any other negative bound
                        // makes both -1.
                        first = last = -2;
                    } else if (first < 0 || last < 0) {
                        first = last = -1;
                    } else if (first > last) {
                        int tmp = first;
                        first = last;
                        last = tmp;
                    }
                    // Update the reference with the new bounds.
                    ref.firstSheet = (short) first;
                    ref.lastSheet = (short) last;
                }
                // The old list is replaced only after every reference has been remapped through
                // it.
                sheetNames = newList;
            }
        }
    }
}
