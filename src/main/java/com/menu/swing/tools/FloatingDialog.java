/*
 * Base dialog that builds its controls lazily through a DialogBuilder and hands committed Commands
 * to registered Handler2 listeners. On the first show it runs initOnce, which builds the factory,
 * and then populate. Each time a hidden dialog is shown it runs onShow and then setup, which calls
 * the onBuild hook. okAction calls onOk and disposes the dialog on success, or reports the error
 * and moves focus to a component. Message popups beep and wrap the modal call in saveState and
 * restoreState, and opening and closing the window add and remove the invoker's undoable-edit
 * listener.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.f1j.swing.Dialog;
import com.f1j.swing.EnterKeyButton;
import com.f1j.swing.GridBagHelper;
import com.f1j.swing.MessageDialogs;
import com.f1j.swing.Panel;
import com.grid.mvc.Adapter;
import com.grid.mvc.Command;
import com.grid.mvc.Handler2;
import com.grid.mvc.HandlerList;
import com.elrevia.paint.GridMetrics;
import com.elrevia.util.Group;
import com.elrevia.util.StyleRecordReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class FloatingDialog extends Dialog implements DialogView {
    /**
     * Handlers that receive Commands through applyData; hasData asks whether any of them is
     * active.
     */
    private HandlerList listeners;
    /**
     * Creates and caches the named controls; set to null when the window closes, after which
     * initOnce skips build.
     */
    protected DialogBuilder factory;
    /**
     * Set on the first show so that initOnce and populate run only once per instance.
     */
    private boolean initialized = false;

    protected FloatingDialog(Component adapter, Adapter resource, Resources display, boolean isResizable, int width, int height) {
        this(adapter, resource, null, display, isResizable, width, height);
    }

    /**
     * The builder gets this dialog and the requested width and height; the handler list starts
     * empty.
     */
    protected FloatingDialog(Component adapter, Adapter resource, Group group, Resources display, boolean isResizable, int width, int height) {
        super(adapter, resource, group, display, "", isResizable);
        factory = new DialogBuilder(this, width, height);
        listeners = new HandlerList();
    }

    public void addListener(Handler2 listener) {
        this.listeners.addHandler(listener);
    }

    protected void setup() {
        onBuild();
    }

    protected void populate() {    }

    protected void playBeep() {
        Toolkit.getDefaultToolkit().beep();
    }

    protected AlignmentPanel createNumericField(int action, int type, int digits) {
        return new AlignmentPanel(getAdapter(), action, type, digits);
    }

    protected PatternPanel createTextField(int action) {
        return new PatternPanel(getAdapter(), action);
    }

    protected PatternPanel createFormatField(boolean showOptions) {
        // Without options this delegates to createTextField, so an override of createTextField
        // also changes this case.
        return showOptions ? new PatternPanel(getAdapter()) : createTextField(65023);
    }

    protected ColorGrid createColorGrid(int action, int rows, int cols, int clipFlag) {
        return new ColorGrid(getAdapter(), getString(action), rows, getString(cols), clipFlag);
    }

    protected ColorGrid createColorGrid(GridMetrics colorGrid) {
        return new ColorGrid(colorGrid);
    }

    /**
     * The base dialog has no pages and returns null for every lookup.
     */
    public JComponent getPage(StyleRecordReader pageIndex) {
        return null;
    }

    protected FontPanel createFontPanel(int flags) {
        return new FontPanel(getAdapter(), flags);
    }

    protected ListenerBinder createValueHolder() {
        return new ListenerBinder();
    }

    /**
     * Goes through createValueHolder, so a subclass that overrides that factory also changes the
     * default panel.
     */
    protected GridBagHelper createDefaultPanel() {
        return this.createValueHolder();
    }

    protected NumberFormatEditor createFormatEditor(int numFormat, Object[] patterns) {
        return new NumberFormatEditor(getAdapter(), numFormat, patterns);
    }

    protected LineStylePanel createDateField() {
        return new LineStylePanel(getAdapter());
    }

    protected CheckBoxScrollPane createIntHolder(int rows) {
        CheckBoxScrollPane spin = new CheckBoxScrollPane();
        spin.setRowCount(rows);

        return spin;
    }

    protected void onBuild() {    }

    /**
     * Sets the container itself first, then each child, recursing into children that are
     * Containers. Swing components are Containers, so the recursion reaches every nested
     * JComponent.
     */
    protected static void setEnabledRecursive(Container component, boolean enabled) {
        component.setEnabled(enabled);

        Component nodes[] = component.getComponents();
        for (int i = 0; i < nodes.length; i++) {
            Component node = nodes[i];
            if (node instanceof Container) {
                setEnabledRecursive((Container) node, enabled);
            } else {
                node.setEnabled(enabled);
            }
        }
    }

    /**
     * The Command may be null when the caller built none; it is passed to the handler list
     * unchanged.
     */
    protected void applyData(Command data) {
        this.listeners.dispatch(data);
    }

    public JComponent getActionButton() {
        return this.actionButton;
    }

    /**
     * Returns the inherited OK button.
     */
    public JComponent getDialogPanel() {
        return this.okButton;
    }

    protected TriStateCheckBox getGridField(int fontType) {
        return this.factory.getButton(fontType);
    }

    public Container getContentPane() {
        return super.getContentPane();
    }

    protected EnterKeyButton getPanelField(int id) {
        return this.factory.getCustomButton(id);
    }

    protected JCheckBox getCheckBox(int action) {
        return this.factory.getCheckBox(action);
    }

    protected JComboBox getComboBox(int action) {
        return this.factory.getComboBox(action);
    }

    protected JLabel getLabel(int action) {
        return this.factory.getLabel(action);
    }

    protected JRadioButton getRadioButton(int id) {
        return this.factory.getRadioButton(id);
    }

    protected JTextField getTextField(int action) {
        return this.factory.getTextField(action);
    }

    /**
     * The dialog itself serves as the listener.
     */
    public EventListener getListener() {
        return this;
    }

    protected RotationField getListBox(int action) {
        return this.factory.getSpinner(action);
    }

    /**
     * Returns the inherited cancel button.
     */
    public JComponent getMainPanel() {
        return this.cancelButton;
    }

    protected String getString(int flags) {
        return this.resources.getString(flags);
    }

    protected SortableList getButtonField(int id) {
        return this.factory.getList(id);
    }    protected ScrollableTextArea getSpinField(int action) {
        return this.factory.getPair(action);
    }

    /**
     * Builds the factory's controls when a factory is present; ensureInitialized calls this before
     * populate.
     */
    protected void onShow() {    }    protected void initOnce() {
        this.initialized = true;
        if (this.factory != null) {
            this.factory.build();
        }
    }

    /**
     * Each tab component must be an AbstractDialogPanel or the cast fails. Each tab is laid out
     * again, and when it reports a non-null title that title replaces the tab's label.
     */
    protected void populateTabs(JTabbedPane tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            AbstractDialogPanel tab = (AbstractDialogPanel)
                    tabs.getComponentAt(i);
            tab.relayout();

            String tabTooltip = tab.getTitle();
            if (tabTooltip != null) {
                tabs.setTitleAt(i, tabTooltip);
            }
        }
    }

    /**
     * initOnce builds the controls before populate fills them, and both run only on the first
     * call. onShow and setup run only while the dialog is hidden, so calling show on a visible
     * dialog does not reset its state.
     */
    private void ensureInitialized() {
        if (!this.initialized) {
            this.initialized = true;
            initOnce();
            populate();
        }

        if (!isVisible()) {
            onShow();
            setup();
        }
    }

    /**
     * On success the dialog is disposed; on failure it stays open. An InvalidValueException moves
     * focus to the component it names, and any other Throwable moves it to getFocusComponent.
     * endBusy runs in every case, balancing beginBusy.
     */
    protected void okAction() {
        beginBusy();
        try {
            onOk();
            dispose();
        } catch (InvalidValueException exception) {
            showError(exception);
            exception.component.requestFocus();
        } catch (Throwable e) {
            showError(e);
            getFocusComponent().requestFocus();
        } finally {
            endBusy();
        }
    }

    public void removeListener(Handler2 listener) {
        this.listeners.removeHandler(listener);
    }

    protected void onOk() throws Throwable {    }

    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * The finally block makes endBusy run even if an initialization hook throws; the window itself
     * is shown only after that.
     */
    public void show() {
        beginBusy();
        try {
            ensureInitialized();
        } finally {
            endBusy();
        }

        super.show();
    }

    protected int confirm(String prompt) {
        return confirmWithType(prompt, 2);
    }

    /**
     * The mark from saveState restores the state after the popup whether or not the call throws.
     * The result is whatever showConfirmDialog returns.
     */
    protected int confirmWithType(String prompt, int confirmButtonMsgType) {
        int mark = this.saveState();

        try {
            playBeep();
            return MessageDialogs.showConfirmDialog(this,
                    prompt,
                    this.getMessageTitle(),
                    confirmButtonMsgType, 3);
        } finally {
            this.restoreState(mark);
        }
    }

    protected void showError(Throwable e) {
        int mark = this.saveState();
        try {
            playBeep();

            // When the exception has no localized text, its toString is used in brackets; for
            // example a NullPointerException without a message shows as (
            // java.lang.NullPointerException ).
            String message = e.getLocalizedMessage();
            if (message == null || message.equals("")) {
                message = new StringBuffer("( ").append(e).append(" )").toString();
            }

            MessageDialogs.showConfirmDialog(this, message, this.getMessageTitle(), -1, 0);
        } finally {
            this.restoreState(mark);
        }
    }

    protected void showMessage(String message) {
        int mark = this.saveState();
        try {
            playBeep();
            MessageDialogs.showConfirmDialog(this, message, this.getMessageTitle(), -1, 1);
            // Focus returns to this dialog once the message popup closes.
            requestFocus();
        } finally {
            this.restoreState(mark);
        }
    }

    /**
     * Uses text key 24 as the default message.
     */
    protected void failWith(JComponent component) throws InvalidValueException {
        failWith(component, 24);
    }

    /**
     * The exception carries the component so that okAction and validateTab can move focus back to
     * it.
     */
    protected void failWith(JComponent component, int textKey)
            throws InvalidValueException {
        throw new InvalidValueException(component, getString(textKey));
    }

    protected void failWithException(int messageId) throws Exception {
        throw new Exception(getString(messageId));
    }

    /**
     * True when the handler list reports at least one active handler; commit builds a Command only
     * in that case.
     */
    protected boolean hasData() {
        return this.listeners.anyHandlerActive();
    }

    /**
     * Unregisters the listener added in windowOpened and drops the builder before the inherited
     * close handling runs.
     */
    public void windowClosed(WindowEvent event) {
        removeListener(Panel.findUndoableEditListener(super.invoker));
        this.factory = null;
        super.windowClosed(event);
    }

    /**
     * Registers the undoable-edit listener found for the invoker, so Commands passed to applyData
     * reach it while the window is open.
     */
    public void windowOpened(WindowEvent event) {
        super.windowOpened(event);
        addListener(Panel.findUndoableEditListener(super.invoker));
    }
}
