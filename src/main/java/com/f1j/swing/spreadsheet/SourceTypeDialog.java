package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

/** Data source type selection dialog.
 */
class SourceTypeDialog extends BaseDialog
{    
    /**
     * Creates source type selection dialog.
     * @param book book that displays
     */
    SourceTypeDialog (JBook book)
    {    super(book, true, 422);
    }

    /**
     * Creates and sets dialog content.
     */
    protected void initOnce ()
    {    // Cache pointers to form elements for manipulation.
        super.initOnce();

        // Option 289 starts selected. Any other choice leads to the custom format dialog.
        getRadioButton(289).setSelected(true);
    }

    protected void onOk ()
    {
        // Disposed before the chosen dialog opens.
        dispose();

        if (getRadioButton(289).isSelected())
        {   // Use number format dialog.
            new NumberFormatDlg(bookView).setVisible(true);
        }
        else
        {   // Use custom format.
            new CustomFormatDlg(bookView).setVisible(true);
        }
    }
}
