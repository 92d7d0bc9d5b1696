/*
 * Carries the source and destination books and sheets through a copy, plus two counters behind
 * `isSameBook` and `isSameSheet`, each true only when its counter is zero. The default constructor
 * sets both counters to 1. `link` and `unlink` raise or lower both together.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;

public class CopyContext extends CopyInfo {
    public SheetImpl fromSheet;
    public SheetImpl toSheet;
    public BookImpl toBook;
    public BookImpl fromBook;
    int bookLinkCount;
    int sheetLinkCount;

    public CopyContext() {
        this.sheetLinkCount = 1;
        this.bookLinkCount = 1;
    }

    public CopyContext(BookImpl from, BookImpl to) {
        this.setBooks(from, to);
    }

    public CopyContext(SheetImpl from, SheetImpl to) {
        this.setSheets(from, to);
    }

    void unlink() {
        --this.bookLinkCount;
        --this.sheetLinkCount;
    }

    void link() {
        ++this.bookLinkCount;
        ++this.sheetLinkCount;
    }

    /**
     * `sheetLinkCount` is always set to 1. `bookLinkCount` becomes 1 only when `from` and `to` are
     * the same book; otherwise it keeps its value, which is 0 for a context made by the two-book
     * constructor.
     */
    void setBooks(BookImpl from, BookImpl to) {
        this.toBook = to;
        this.fromBook = from;
        this.sheetLinkCount = 1;
        if (this.toBook == this.fromBook) {
            this.bookLinkCount = 1;
        }

    }

    /**
     * Books are taken from the sheets. Each counter is set to 1 only when its two sides are the
     * same object; otherwise it keeps its current value.
     */
    void setSheets(SheetImpl from, SheetImpl to) {
        this.toSheet = to;
        this.toBook = to.book;
        this.fromSheet = from;
        this.fromBook = from.book;
        if (to == from) {
            this.sheetLinkCount = 1;
        }

        if (this.toBook == this.fromBook) {
            this.bookLinkCount = 1;
        }
    }

    public boolean isSameBook() {
        return this.bookLinkCount == 0;
    }

    public boolean isDifferentCalcEngine() {
        // True only when `isSameBook` holds and the two books' caches hold different calc engine
        // objects, compared by reference.
        return this.isSameBook() && this.toBook.cache.m_calcEngine != this.fromBook.cache.m_calcEngine;
    }

    public boolean isSameSheet() {
        return this.sheetLinkCount == 0;
    }
}
