package com.f1j.swing.spreadsheet;

import com.f1j.data.source.JDBC;
import com.f1j.swing.JBook;
import com.menu.swing.tools.AbstractDialogPanel;
import com.menu.swing.tools.ScrollableTextArea;
import com.elrevia.util.StyleRecordReader;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Wizard step that edits the SQL query and refresh options of a JDBC source.
 */
class JdbcQueryDialog extends BaseDialog
{
    private JTabbedPane tabs;
    // Source modified by this dialog.
    private JDBC jdbcSource;

    private JButton sourceTypeButton;
    private JButton executeButton;
    private JButton removeSourceButton;
    private JButton optionsButton;
    private ScrollableTextArea queryEditor;
    /**
     * Index 0 holds background refresh, 1 refresh on open and 2 removal before save.
     * ImportOptionsDialog edits this same array.
     */
    private boolean[] options;

    /**
     * When true, Remove only closes the dialog and leaves the source in the collection.
     */
    private boolean sourceExists = false;

    /**
     * Creates SQL query dialog.
     * @param jdbc source edited by this dialog.
     */
    JdbcQueryDialog (JBook book, JDBC jdbc, boolean existing)
    {    super(book, true, 454);

        jdbcSource = jdbc;
        sourceExists = existing;
    }

    /**
     * Called whenever something appens.
     * @param event message arguments.
     */
    public void actionPerformed (ActionEvent event)
    {    Object source = event.getSource(); // Event source.

        // Go back to the source dialog.
        if (source == sourceTypeButton)
        {
            // Close this step before reopening the source dialog, so only one wizard step is
            // shown.
            dispose();
            new NumberFormatDlg(bookView, jdbcSource).setVisible(true);

            return;
        }

        if (source == executeButton)
        {
            // Execute takes the same path as OK.
            okAction();

            return;
        }

        if (source == optionsButton)
        {
            ImportOptionsDialog settings;   // Import options dialog.

            settings = new ImportOptionsDialog(bookView, options);
            settings.setVisible(true);

            // The same array is returned. It only changes if the options dialog was closed with
            // OK.
            options = settings.syncWithChild();

            return;
        }

        if (source == removeSourceButton)
        {
            if (!sourceExists)
                bookModel.getBook().getDataSourceCollection().delete(jdbcSource);

            super.cancelAction();

            return;
        }

        super.actionPerformed(event);
    }

    /**
     * Refreshes the list of each tab.
     */
    protected void setup ()
    {
        super.setup();

        // Every tab must be a QueryParameterPage, as built in getPage.
        for (int i = 0 ; i < tabs.getTabCount() ; i++)
            ((QueryParameterPage) tabs.getComponentAt(i)).refreshPrimaryList();
    }

    /**
     * Populate tabbed page.
     */
    protected void populate ()
    {
        super.populate();

        populateTabs(tabs);
    }

    /**
     * Create page panels.
     * @param page page type.
     * @returns page panel.
     */
    public JComponent getPage (StyleRecordReader page)
    {    // Build the tabbed page of query parameter panels.
        // Page 209 holds five parameter tabs, with title ids 515 to 519 and category indices 0 to
        // 4.
        if (page.fontIndex == 209)
        {
            tabs = new JTabbedPane();

            AbstractDialogPanel panel = new QueryParameterPage(this, 515, 0);
            tabs.addTab(null, null, panel, panel.getHelpText());

            panel = new QueryParameterPage(this, 516, 1);
            tabs.addTab(null, null, panel, panel.getHelpText());

            panel = new QueryParameterPage(this, 517, 2);
            tabs.addTab(null, null, panel, panel.getHelpText());

            panel = new QueryParameterPage(this, 518, 3);
            tabs.addTab(null, null, panel, panel.getHelpText());

            panel = new QueryParameterPage(this, 519, 4);
            tabs.addTab(null, null, panel, panel.getHelpText());

            return this.tabs = tabs;
        }

        return super.getPage(page);
    }

    /**
     * Returns JDBC info the was modified by this dialog.
     * @returns JDBC info
     */
    JDBC syncWithChild ()
    {
        return jdbcSource;
    }

    protected void onShow ()
    {
        queryEditor.setText(jdbcSource.getQuery());

        // Reloaded from the source on every show, so option edits that were never saved to the
        // source are discarded.
        options = new boolean[3];
        options[0] = jdbcSource.isEnableBackgroundRefresh();
        options[1] = jdbcSource.isEnableRefreshOnFileOpen();
        options[2] = jdbcSource.isEnableSourceRemovalBeforeSave();
    }

    protected void initOnce ()
    {
        super.initOnce();

        queryEditor = getSpinField(262);
        sourceTypeButton = getPanelField(350);
        executeButton = getPanelField(352);
        removeSourceButton = getPanelField(1);
        optionsButton = getPanelField(359);
    }

    protected void onOk () throws Throwable
    {    // Retrieve the main data
        String query = queryEditor.getText();
        jdbcSource.setQuery(query);

        // Copy settings.
        jdbcSource.setEnableBackgroundRefresh(options[0]);
        jdbcSource.setEnableRefreshOnFileOpen(options[1]);
        jdbcSource.setEnableSourceRemovalBeforeSave(options[2]);

        // Disposed before the next step opens.
        dispose();

        // If variables found in the query then show a new dialog to set the
        // parameter values.
        if (query.indexOf('?') > -1)
        {
            new QueryParameterDialog(bookView, jdbcSource, sourceExists).setVisible(true);

            return;
        }

        int dataHandlerType = jdbcSource.getDataHandlerType();

        // Handler types 2 and 4 are the two choices DataHandlerDialog offers.
        if ((dataHandlerType == 2) ||
                (dataHandlerType == 4))
        {
            new DataHandlerDialog(bookView, jdbcSource, null, sourceExists).setVisible(true);
        }
    }
}
