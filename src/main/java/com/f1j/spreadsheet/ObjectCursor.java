/*
 * Cursor over the cells of the book's sheets with index first through last, moving to each next
 * sheet through the CellRangeIterator reset. nextCell returns every non-null cell, while
 * nextOfType returns only cells whose bits under 0x3800 equal 4096.
 */
package com.f1j.spreadsheet;

public class ObjectCursor extends CellRangeIterator
{
  public BookImpl book;
  public int index;
  public int first;
  public int last;

  public ObjectCursor(BookImpl _book)
  {
    book = _book;
    first = 0;
    // Upper sheet bound; the walk stops earlier at the first null sheet slot.
    last = 32767;
  }

  public void copyFrom(ObjectCursor cur)
  {
    super.copyFrom(cur);
    book = cur.book;
    index = cur.index;
    first = cur.first;
    last = cur.last;
  }

  public boolean reset()
  {
    // One below first, because nextFromBook pre-increments the index.
    index = first - 1;
    return nextFromBook();
  }

  public boolean findFirstOfType()
  {
    index = first - 1;
    // Setting col to endCol makes the first nextOfType step go straight to advancing.
    row = rowEnd;
    col = endCol;
    return nextOfType();
  }

  public final boolean nextCell()
  {
    for (;;)
    {
      if (col >= endCol)
      {
        if (advanceCell() || nextFromBook())
        {
          return true;
        }

        return false;
      }

      if ((cell = rowData.cells[++col]) != null)
      {
        return true;
      }
    }
  }

  public boolean nextFromBook()
  {
    while (++index <= last)
    {
      // A null slot ends the walk, even if later slots up to last hold sheets.
      if ((sheet = book.sheets[index]) == null)
      {
        break;
      }

      if (super.reset())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Advances to the next cell whose type bits (mask 0x3800) equal 4096.
   */
  public final boolean nextOfType()
  {
    for (;;)
    {
      if (col >= endCol)
      {
        if (advanceCell() || nextFromBook())
        {
          // A cell reached by advancing is type-checked too; a mismatch continues the loop.
          if ((((Cell) cell).flags & 0x3800) == 4096)
          {
            return true;
          }

          continue;
        }

        return false;
      }

      Cell tmp = rowData.cells[++col];
      if ((tmp != null) && ((tmp.flags & 0x3800) == 4096))
      {
        cell = tmp;
        return true;
      }
    }
  }
}
