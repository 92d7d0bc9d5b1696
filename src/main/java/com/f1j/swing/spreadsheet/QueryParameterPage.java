package com.f1j.swing.spreadsheet;

import com.menu.swing.tools.SortableList;

import javax.swing.event.ListSelectionEvent;

// Tab page with two linked lists of a JDBC source.
class QueryParameterPage extends BasePanel
{
    /**
     * Category index 0 to 4 used to fetch this tab's primary list.
     */
    private int parameterIndex;
    private SortableList primaryList;
    private SortableList secondaryList;

    QueryParameterPage (BaseDialog dialog, int pageTitle, int pageIndex)
    {    super(dialog, 514);

        setTitle(getString(pageTitle));

        parameterIndex = pageIndex;
    }

    /**
     * Fills the secondary list from the primary list's selection.
     */
    void refreshSecondaryList ()
    {
        try
        {
            // Details of the selected primary item. Exceptions are swallowed and leave the list as
            // it was.
            secondaryList.setItems(((JdbcQueryDialog) dialog).syncWithChild().getItemDetails(primaryList.getSelectedValue()));
            if (secondaryList.getCount() <= 0)
                return;

            // Select first item.
            secondaryList.setSelectedIndex(0);
        }
        catch (Exception ex)
        {
        }
    }

    // Update list panels.
    void refreshPrimaryList ()
    {
        try
        {
            primaryList.setItems(((JdbcQueryDialog) dialog).syncWithChild().getCategoryItems(parameterIndex));

            // If no values then return.
            if (primaryList.getCount() <= 0)
                return;

            // Select the first item so the secondary list has a selection to follow.
            primaryList.setSelectedIndex(0);
        }
        catch (Exception ex)
        {
        }
    }

    // Create and setup panel layout.
    protected void relayout ()
    {
        super.relayout();

        // Looked up here. Both refresh methods rely on relayout having run.
        primaryList = getList(531);
        secondaryList = getList(532);
    }

    /**
     * Called when the value of list is changed.
     */
    public void valueChanged (ListSelectionEvent event)
    {
        // Only primary list changes refresh the secondary list.
        if (event.getSource() == primaryList.getList())
            refreshSecondaryList();
    }
}
