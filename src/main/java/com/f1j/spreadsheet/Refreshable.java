/*
 * Single-method callback; UndoEntry implements it and registers itself as a book calc hook.
 */
package com.f1j.spreadsheet;

interface Refreshable
{
   void invalidate();
}
