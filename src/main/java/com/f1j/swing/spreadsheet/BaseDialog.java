/*
 * Base for floating spreadsheet dialogs tied to a JBook view, which also serves as the book model.
 * It offers checks that throw an F1Exception with a fixed code, a file chooser built on first use,
 * a small protected preview book, undo-entry creation and a grid layout built in code. Whenever
 * the window is activated it tells the view that a child dialog is active, under the dialog lock.
 * Closing the window drops both book references, so nothing that uses them may run after that.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.GridBagHelper;
import com.menu.swing.tools.ExtensionFileFilter;
import com.menu.swing.tools.FloatingDialog;
import com.menu.swing.tools.FormatFileChooser;
import com.elrevia.util.F1Exception;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Base dialog.
 *
 */

public abstract class BaseDialog extends FloatingDialog
  implements Constants
{
  JBook bookView;

  BookModel bookModel;

  private FormatFileChooser fileChooser;

  public BaseDialog(JBook aBookView, boolean flag, int i)
  {
    // Passes i again as the fourth constructor argument.
    this(aBookView, flag, i, i);
  }

  public BaseDialog(JBook aBookView, boolean flag, int i,
                      int j)
  {
    super(aBookView, aBookView.getAdapter(),
          Resources.getResources(aBookView.getBook().getGroup()),
          flag, i, j);
    bookView = aBookView;
    bookModel = bookView;
    syncWithChild();
  }

  /**
   * The chooser is created only on the first call, so the filters and the initially selected
   * filter (filters[i]) take effect only then, and later calls reuse it unchanged.
   * selectedFilePath must be non-null. The method returns the chosen file's path when
   * showOpenDialog returns 0, and otherwise returns the given path unchanged.
   */
  String chooseFile(String selectedFilePath, ExtensionFileFilter[] filters, int i)
  {
    if (fileChooser == null)
    {
      fileChooser = new FormatFileChooser(resources, null, false);
      for (int j = 0; j < filters.length; j++)
        fileChooser.addFormatFilter(filters[j]);

      fileChooser.selectFilterByType(filters[i].getFormatType());
    }
    // An empty path leaves the chooser in whatever directory it last showed.
    if (selectedFilePath.length() > 0)
    {
      File file = new File(selectedFilePath);
      fileChooser.setCurrentDirectory(file);
    }
    fileChooser.setSelectedFile(null);
    fileChooser.rescanCurrentDirectory();
    if (fileChooser.showOpenDialog(this) == 0)
    {
      fileChooser.cancelSelection();
      selectedFilePath = fileChooser.getSelectedFile().getPath();
    }
    return selectedFilePath;
  }

  //check for a single selection
  void ensureInitialized() throws F1Exception
  {
    // Throws code 0xe unless exactly one item is selected, so both zero and several selections
    // fail.
    if (bookModel.getSelectionCount() != 1)
      throwError((short)0xe);
  }

  void requireSelection() throws F1Exception
  {
    // Throws code 35 only when nothing is selected, so one or more selections pass.
    if (bookModel.getSelectionCount() == 0)
      throwError((short)35);
  }

  //check if locked
  void requireUnprotected() throws F1Exception
  {
    // Throws code 29 whenever protection is enabled on the book model.
    if (bookModel.isEnableProtection())
      throwError((short)29);
  }

  private void syncWithChild()
  {
    // bookView is null once windowClosed has run, so a late activation does nothing.
    if (bookView == null)
      return;

    lock();
    try
    {
      bookView.childIsActive();
    }
    finally
    {
      // unlock sits in finally so the dialog lock is released even if childIsActive throws.
      unlock();
    }
  }

  ExtensionFileFilter createEntry(String s, int i, short word0)
  {
    return new ExtensionFileFilter(s, getString(i), word0);
  }

  ExtensionFileFilter createEntry(String[] ss, int i, short word0)
  {
    return new ExtensionFileFilter(ss, getString(i), word0);
  }

  JBook createPreviewBook()
  {
    JBook flag = new JBook();
    JBook result;
    // The new book's lock is held for the whole setup and released in finally. If any setter
    // throws an F1Exception the method returns null, so callers must check for it.
    flag.getLock();
    try
    {
      flag.setShowEditBar(false);
      flag.setShowEditBarCellRef(false);
      flag.setShowTabs((short)0);
      flag.setShowTypeMarkers(false);
      flag.setShowRowHeading(false);
      flag.setAllowEditHeaders(false);
      flag.setMaxRow(50);
      flag.setMaxCol(100);
      // Blanks the headings of all 100 columns allowed by setMaxCol.
      for (int i = 0; i < 100; i++)
        flag.setColText(i, "");

      int j = getToolkit().getScreenResolution();
      // The preferred size scales with screen resolution using integer division: at 96 dpi it is
      // 300*96/100 = 288 by 150*96/100 = 144 pixels.
      flag.setPreferredSize(new Dimension(300 * j / 100, 150 * j / 100));
      ((BookImpl) flag.getBook()).resetDefaults();
      flag.setDefaultFont("Monospaced", 200);
      flag.setColWidthAuto(0, 0, 100, 50, true);
      // Protecting the first sheet keeps the preview from being edited.
      flag.getBook().getSheet(0).setEnableProtection(true);
      flag.setVisible(true);
      result = flag;
    }
    catch (F1Exception _ex)
    {
      result = null;
    }
    finally
    {
      flag.releaseLock();
    }
    return result;
  }

  UndoEntry openSheetDialog(int i)
  {
     // Returns null when there is no data. It also returns null when the UndoEntry constructor
     // throws, after the error has been shown.
     if(!this.hasData())
     {
        return null;
     }
     UndoEntry undoEntry;
     this.lock();
     try
     {
        undoEntry = new UndoEntry(this.bookModel.getSSController(), null, null, i, this.getTitle());
     }
     catch(F1Exception f1Exception)
     {
        this.showError(f1Exception);
        undoEntry = null;
     }
     finally
     {
        this.unlock();
     }
     return undoEntry;
  }

  void throwError(short word0) throws F1Exception
  {
    // Always throws; callers write it as a statement and rely on it never returning.
    throw new F1Exception(word0);
  }

  /**
   * Lays out a dialog whose controls are built in code rather than read from a dialog resource:
   * the title is the menu text of the command that opens it, each control sits in its own row
   * after its label (none when null), and OK and Cancel stand in the column to the right, as in
   * TextInputDialog.
   */
  void layoutControls(int commandId, String[] labels, JComponent[] controls)
  {
    setTitle(resources.getFirstLine(commandId));
    GridBagHelper gridBag = createDefaultPanel();
    Container pane = getContentPane();
    Insets insets = new Insets(5, 5, 5, 5);
    // labels must have at least as many entries as controls. Row i holds its label in column 0 and
    // its control in column 1, with weight 100 so the control takes the extra width. OK and Cancel
    // fill rows 0 and 1 of column 2.
    for (int i = 0; i < controls.length; i++)
    {
      if (labels[i] != null)
        gridBag.addToGrid(this, pane, new JLabel(labels[i]), 0, i, 1, 1, 0, 0, 0, 0, insets, 0, 17);
      gridBag.addToGrid(this, pane, controls[i], 1, i, 1, 1, 100, 0, 0, 0, insets, 2, 17);
    }
    gridBag.addToGrid(this, pane, okButton, 2, 0, 1, 1, 0, 0, 0, 0, insets, 2, 11);
    gridBag.addToGrid(this, pane, cancelButton, 2, 1, 1, 1, 0, 0, 0, 0, insets, 2, 11);
  }

  public void windowActivated(WindowEvent windowevent)
  {
    syncWithChild();
  }

  public void windowClosed(WindowEvent windowevent)
  {
    // The superclass handler runs before the book references are cleared.
    super.windowClosed(windowevent);
    bookView = null;
    bookModel = null;
  }
}
