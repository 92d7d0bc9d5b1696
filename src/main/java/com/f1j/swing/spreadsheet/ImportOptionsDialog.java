package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

/** Dialog for the refresh options of a JDBC source.
 */
class ImportOptionsDialog extends BaseDialog
{
    private JCheckBox backgroundRefreshCheck;
    private JCheckBox refreshOnOpenCheck;
    private JCheckBox removeBeforeSaveCheck;
    /**
     * Caller's array, needing at least three entries. It is written in place only on OK.
     */
    private boolean[] settings;

    ImportOptionsDialog (JBook book, boolean[] options)
    {    super(book, true, 431);

        settings = options;
    }

    /**
     * Called whenever something appens.
     * @param event message arguments.
     */
    public void actionPerformed (ActionEvent event)
    {
        // Enable states are recomputed on every event before the base handling.
        onBuild();

        super.actionPerformed(event);
    }

    /**
     * Setup options.
     */
    protected void onBuild ()
    {
        // Refresh on open requires background refresh. Background refresh and removal before save
        // each disable the other while checked. A disabled box keeps its checked state.
        refreshOnOpenCheck.setEnabled(backgroundRefreshCheck.isSelected());
        removeBeforeSaveCheck.setEnabled(!backgroundRefreshCheck.isSelected());
        backgroundRefreshCheck.setEnabled(!removeBeforeSaveCheck.isSelected());
    }

    /**
     * Returns the option flags modified by this dialog.
     * @returns option flags
     */
    boolean[] syncWithChild ()
    {
        return settings;
    }

    /**
     * Displays information.
     */
    protected void onShow ()
    {
        backgroundRefreshCheck.setSelected(settings[0]);
        refreshOnOpenCheck.setSelected(settings[1]);
        removeBeforeSaveCheck.setSelected(settings[2]);
    }

    protected void initOnce ()
    {
        super.initOnce();

        backgroundRefreshCheck = getCheckBox(325);
        refreshOnOpenCheck = getCheckBox(326);
        removeBeforeSaveCheck = getCheckBox(327);
    }

    /**
     * Called whenever "ok" button is pressed.
     */
    protected void onOk () throws Throwable
    {
        settings[0] = backgroundRefreshCheck.isSelected();
        settings[1] = refreshOnOpenCheck.isSelected();
        settings[2] = removeBeforeSaveCheck.isSelected();
    }
}
