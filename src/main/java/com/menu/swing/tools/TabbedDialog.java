/*
 * Dialog whose content is a JTabbedPane of AbstractDialogPanel pages, returned from getPage for
 * the configured tabsId. A tab is initialized when the selection moves to it, and setup clears
 * every tab's changed and initialized flags and then syncs the selection again. On OK, commit
 * validates each changed tab by calling its apply, building a Command first when handlers are
 * active, and on success clears the changed flags and dispatches that Command. Subclasses supply
 * the start tab, the Command and the tab-selection hook; closing the window stops selection
 * syncing and releases every tab.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.elrevia.util.F1Exception;
import com.grid.mvc.Adapter;
import com.grid.mvc.Command;
import com.elrevia.util.Group;
import com.elrevia.util.StyleRecordReader;

import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public abstract class TabbedDialog extends FloatingDialog {
    /**
     * While true, a change of selection initializes the newly selected tab; windowClosed clears
     * it.
     */
    private boolean active;
    /**
     * Tab last initialized by syncSelection; null after resetTabs so the next sync initializes the
     * selected tab again.
     */
    private AbstractDialogPanel currentTab;
    private JTabbedPane tabs;
    /**
     * Page id for which getPage answers with the tab pane.
     */
    private int tabsId;

    protected TabbedDialog(JComponent parent, Adapter adapter, Resources resources, boolean modal, int titleId) {
        this(parent, adapter, null, resources, modal, titleId);
    }

    protected TabbedDialog(JComponent parent, Adapter adapter, Resources resources, boolean modal, int tabsId, int dialogId, int dialogIndex) {
        this(parent, adapter, null, resources, modal, tabsId, dialogId, dialogIndex);
    }

    /**
     * Uses the default tab-pane id and size, and takes the title from the resource string for
     * titleId.
     */
    protected TabbedDialog(JComponent parent, Adapter adapter, Group group, Resources resources, boolean modal, int titleId) {
        this(parent, adapter, group, resources, modal, 209, 561, 561);
        setTitle(getString(titleId));
    }

    protected TabbedDialog(JComponent parent, Adapter adapter, Group group, Resources resources, boolean modal, int tabsId, int dialogId, int dialogIndex) {
        super(parent, adapter, group, resources, modal, dialogId, dialogIndex);

        this.tabs = new JTabbedPane();
        this.tabsId = tabsId;
        this.active = true;
    }

    /**
     * The tab is added with no title or icon, its help text serving as the tooltip; populateTabs
     * sets the title later.
     */
    protected void addTab(AbstractDialogPanel tab) {
        this.tabs.addTab(null, null, tab, tab.getHelpText());
    }

    protected void setup() {
        super.setup();
        resetTabs();
    }

    protected void populate() {
        super.populate();
        populateTabs(this.tabs);
    }

    protected void beforeRun() {
    }

    /**
     * Only runs its own steps when some tab is changed; otherwise it goes straight to the
     * inherited commit. The Command is built only when handlers are active, so cmd may be null.
     * The first changed tab that fails validation is selected, and commit returns false without
     * applying later tabs. Once all pass, the changed flags are cleared and the action button
     * disabled before the Command is dispatched.
     */
    protected boolean commit() {
        if (hasDirtyTab()) {
            beginBusy();
            try {
                Command cmd = null;
                if (hasData()) {
                    cmd = createPageData();
                }

                for (int i = 0, count = getTabCount(); i < count; i++) {
                    AbstractDialogPanel tab = getTab(i);

                    if (tab.isChanged() && !validateTab(tab, cmd)) {
                        tabs.setSelectedIndex(i);
                        return false;
                    }
                }

                lockTabs(false);
                getActionButton().setEnabled(false);
                beforeRun();
                applyData(cmd);
            } catch (F1Exception exception) {
                // reported; the default commit below does not run
                showError(exception);
                return false;
            } finally {
                endBusy();
            }
        }

        return super.commit();
    }

    /**
     * Does nothing after the window has closed. init runs only when the selected tab differs from
     * the last one, so selecting the same tab again does not initialize it a second time.
     */
    private void syncSelection() {
        if ( this.active ) {
            beginBusy();
            try {
                AbstractDialogPanel tab = this.getTab(tabs.getSelectedIndex());

                if (this.currentTab != tab) {
                    this.currentTab = tab;
                    this.currentTab.init();
                }
            } finally {
                endBusy();
            }
        }
    }

    public JComponent getPage(StyleRecordReader pageIndex) {
        // Only the tabsId page is owned here; other ids fall back to the base lookup, which
        // returns null.
        if (pageIndex.fontIndex == tabsId) {
            return this.tabs;
        }

        return super.getPage(pageIndex);
    }

    protected abstract Command createPageData() throws F1Exception;

    /**
     * Components that are not tabs of this pane are ignored, since indexOfComponent then returns
     * -1.
     */
    public void setTabEnabled(JComponent tabId, boolean checked) {
        int tabIndex = this.tabs.indexOfComponent(tabId);
        if (tabIndex != -1) {
            this.tabs.setEnabledAt(tabIndex, checked);
        }
    }

    protected abstract int getStartTab();

    /**
     * After an error in okAction, focus goes to the selected tab's dialog component.
     */
    protected JComponent getFocusComponent() {
        return this.getTab(this.tabs.getSelectedIndex()).getDialogComponent();
    }

    protected AbstractDialogPanel getTab(int index) {
        return (AbstractDialogPanel) this.tabs.getComponentAt(index);
    }

    protected int getTabCount() {
        return this.tabs.getTabCount();
    }

    public JTabbedPane getTabs() {
        return this.tabs;
    }

    public boolean isCurrent(AbstractDialogPanel tab) {
        return this.currentTab == tab ? true : false;
    }

    /**
     * True as soon as one tab reports a change; false for an empty pane.
     */
    protected boolean hasDirtyTab() {
        for (int i = 0, count = getTabCount(); i < count; i++) {
            AbstractDialogPanel tab = getTab(i);
            if (tab.isChanged()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the changed and initialized flags on every tab, then forgets currentTab so
     * syncSelection initializes the selected tab again, and disables the action button.
     */
    protected void resetTabs() {
        lockTabs(false);
        enableTabs(false);
        currentTab = null;
        syncSelection();
        getActionButton().setEnabled(false);
    }

    /**
     * The dialog is disposed only if commit succeeds; a failed validation leaves it open on the
     * tab that failed.
     */
    protected void okAction() {
        if (commit()) {
            dispose();
        }
    }

    /**
     * Undoes the prepared Command after a tab fails validation. A null Command, which occurs when
     * no handler is active, is skipped, and undo errors are shown rather than thrown.
     */
    void applyData2( Command cmd ) {
        if ( cmd != null ) {
            beginBusy();
            try {
                cmd.undo();
            } catch (F1Exception exception) {
                showError(exception);
            } finally {
                endBusy();
            }
        }
    }

    protected abstract void onTabSelected(int index);

    public void selectTab(int index) {
        onTabSelected(index);
    }

    /**
     * Validation is the tab's apply call. On failure the prepared Command is undone; invalid input
     * is reported and its component focused, and any other error goes to the tab's own
     * reportError. focusTarget is cleared in every case.
     */
    private boolean validateTab(AbstractDialogPanel tab, Command data) {
        try {
            tab.apply();
            return true;
        } catch (InvalidValueException invalid) {
            applyData2(data);
            showError(invalid);
            invalid.component.requestFocus();
            return false;
        } catch (Throwable throwable) {
            applyData2(data);
            tab.reportError(throwable);
            return false;
        } finally {
            tab.focusTarget = null;
        }
    }

    private void enableTabs(boolean enabled) {
        for (int i = 0, count = this.getTabCount(); i < count; i++) {
            getTab(i).setInitialized(enabled);
        }
    }

    private void lockTabs(boolean locked) {
        for (int i = 0, count = this.getTabCount(); i < count; i++) {
            this.getTab(i).setChanged(locked);
        }
    }

    public void show() {
        int startPage = getStartTab();

        int count = this.getTabCount();
        // The start tab is selected only when it exists; with startPage 3 and two tabs, for
        // example, the current selection stays.
        if (count > startPage) {
            this.tabs.setSelectedIndex(startPage);
        }

        int tabIndex = this.tabs.getSelectedIndex();
        // While the selected tab is disabled, this selects each tab in turn from tab 0, stopping
        // at the last tab.
        for (int i = 0; !this.tabs.isEnabledAt(tabIndex) && i < count; i++) {
            tabIndex = i;

            this.tabs.setSelectedIndex(tabIndex);
        }

        super.show();
    }

    public void stateChanged(ChangeEvent event) {
        if (event.getSource() == tabs) {
            syncSelection();
        }
    }

    /**
     * active is cleared first so the selection hook and any later selection events no longer
     * initialize tabs; each tab is then released before the inherited cleanup runs.
     */
    public void windowClosed(WindowEvent event) {
        this.active = false;
        onTabSelected(this.tabs.getSelectedIndex());

        for (int i = 0, count = this.getTabCount(); i < count; i++) {
            getTab(i).release();
        }

        super.windowClosed(event);
    }
}
