/*
 * Base for the tab pages of spreadsheet dialogs, owned by either a BaseDialog or a PanelOwner.
 * Both constructor families copy the owner's JBook into bookView and bookModel, and the forms that
 * take ids also create the page's builder. Subclasses override the empty populate and apply hooks
 * to load and save values. release clears the book references after the superclass release.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import com.menu.swing.tools.AbstractDialogPanel;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;

public abstract class BasePanel extends AbstractDialogPanel
{
  JBook bookView;
  BookModel bookModel;

  public BasePanel(BaseDialog table)
  {
    super(table);
    bookView = table.bookView;
    bookModel = bookView;
  }

  public BasePanel(BaseDialog basedialog, int i)
  {
    this(basedialog, i, i);
  }

  public BasePanel(BaseDialog basedialog, int i, int j)
  {
    this(basedialog);
    createBuilder(i, j);
  }

  public BasePanel(PanelOwner owner)
  {
    super(owner);
    bookView = owner.bookView;
    bookModel = bookView;
  }

  public BasePanel(PanelOwner owner, int i)
  {
    this(owner, i, i);
  }

  public BasePanel(PanelOwner owner, int i, int j)
  {
    this(owner);
    createBuilder(i, j);
  }

  CellFormat getCellFormat()
  {
    // The cast to PanelOwner means this method and getFormat work only for pages built with a
    // PanelOwner; a page built with a BaseDialog fails with a ClassCastException.
    PanelOwner dialog = (PanelOwner)super.dialog;
    return (CellFormat)dialog.getFormat();
  }

  Format getFormat()
  {
    PanelOwner dialog = (PanelOwner)super.dialog;
    return dialog.getFormat();
  }

  protected void populate()
    throws Throwable
  {
  }

  protected void apply()
    throws Throwable
  {
  }

  void throwError(short word0) throws F1Exception
  {
    throw new F1Exception(word0);
  }

  protected void release()
  {
    super.release();
    bookView = null;
    bookModel = null;
  }

  
}
