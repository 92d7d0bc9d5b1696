/*
 * Base for tabbed spreadsheet dialogs whose pages share one Format through getFormat and
 * setFormat, and a JBook that also serves as the book model. When the dialog is created or
 * activated it tells the view a child dialog is active, under the dialog lock. On close it drops
 * both book references.
 */
package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.menu.swing.tools.TabbedDialog;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;

import java.awt.event.WindowEvent;

/**
 * PanelOwner.java
 * 
 * Base style dialog.
 *
 */
 
public abstract class PanelOwner extends TabbedDialog
  implements Constants
{
    
  private Format format;
  JBook bookView;
  public BookModel bookModel;

  public PanelOwner(JBook aBookView, boolean flag, int i)
  {
    super(aBookView, aBookView.getAdapter(),
          Resources.getResources(aBookView.getBook().getGroup()),
          flag, i);
    bookView = aBookView;
    bookModel = bookView;
    syncWithChild();
  }

  void checkRange(int i, int i1, int j) throws F1Exception
  {
    // Throws code 2 unless i <= i1 <= j. With bounds 1 and 10, the values 0 and 11 fail while 1
    // and 10 pass.
    if (i1 < i || i1 > j)
      throwError((short)2);
  }

  void syncSelection() throws F1Exception
  {
    // Checks only protection and throws code 29 when it is on.
    if (bookModel.isEnableProtection())
      throwError((short)29);
  }

  private void syncWithChild()
  {
    if (bookView == null)
      return;

    lock();
    try
    {
      bookView.childIsActive();
    }
    finally
    {
      unlock();
    }
  }

  Command createDocument(int i) throws F1Exception
  {
    // Builds a new undo entry titled with the dialog title, without taking the dialog lock or
    // catching the exception.
    return new UndoEntry(bookModel.getSSController(), null,
                         null, i, getTitle());
  }

  Format getFormat()
  {
    return format;
  }

  void setFormat(Format cellformat)
  {
    format = cellformat;
  }

  void throwError(short word0) throws F1Exception
  {
    throw new F1Exception(word0);
  }

  public void windowActivated(WindowEvent windowevent)
  {
    syncWithChild();
  }

  public void windowClosed(WindowEvent windowevent)
  {
    super.windowClosed(windowevent);
    bookView = null;
    bookModel = null;
  }

}
