/*
 * Holds the BookImpl instances that share this object as their bookState; merging another group
 * appends its books and points each of them at this group.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

public class BookGroup extends Obj
{
    public BookImpl[] books;
    public short flags;
    public boolean dirty;
    public Cell primaryView;
    public Cell secondaryView;
    public Cell tertiaryView;

    public BookGroup(final BookImpl bookImpl) {
        this.books = new BookImpl[1];
        this.books[0] = bookImpl;
    }

    /**
     * Takes every book of bookImpl's group, not only bookImpl, then clears flags and sets dirty.
     */
    public void addBooks(final BookImpl bookImpl) {
        final BookImpl[] books = bookImpl.bookState.books;
        final BookImpl[] books2 = new BookImpl[this.books.length + books.length];
        System.arraycopy(this.books, 0, books2, 0, this.books.length);
        for (int i = 0; i < books.length; ++i) {
            final BookImpl bookImpl2 = books[i];
            books2[this.books.length + i] = bookImpl2;
            bookImpl2.bookState = this;
        }
        this.books = books2;
        this.flags = 0;
        this.dirty = true;
    }

    /**
     * Compares by identity.
     */
    public boolean containsBook(final BookImpl bookImpl) {
        int length = this.books.length;
        while (length-- > 0) {
            if (this.books[length] == bookImpl) {
                return true;
            }
        }
        return false;
    }
}
