package com.f1j.swing;

import com.grid.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.elrevia.util.Group;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing dialog over the book's group: OK, Cancel and an action (Apply) button, Enter and Escape
 * keys, and the group lock held while busy. It listens to its own controls, so subclasses
 * override the listener methods they need.
 */
public class Dialog extends JDialog implements ActionListener, FocusListener, KeyListener, DocumentListener,
        ListSelectionListener, ChangeListener, WindowListener {
    /**
     * The component that opened the dialog; the dialog's owner is its window.
     */
    protected transient java.awt.Component invoker;
    protected transient Adapter adapter;
    private transient Group group;
    public transient Resources resources;
    protected transient EqualWidthButton okButton;
    protected transient EqualWidthButton cancelButton;
    protected transient EqualWidthButton actionButton;
    /**
     * The control that takes the focus when the dialog opens, and again after an error.
     */
    public transient JComponent component;
    private transient GridBagHelper gridBag;
    private transient boolean canceled;
    private transient boolean placed;
    private transient int busyCount;

    public Dialog(java.awt.Component invoker, Adapter adapter, Resources resources, String title, boolean modal) {
        this(invoker, adapter, null, resources, title, modal);
    }

    /**
     * A null group falls back to the adapter's group.
     */
    public Dialog(java.awt.Component invoker, Adapter adapter, Group group, Resources resources, String title,
            boolean modal) {
        // The owner is the invoker itself when it is a window, otherwise its window ancestor.
        super(invoker instanceof Window ? (Window)invoker : SwingUtilities.getWindowAncestor(invoker), title,
            modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        this.invoker = invoker;
        this.adapter = adapter;
        this.group = group;
        this.resources = resources;
        // resource ids: 15 = OK, 16 = Cancel, 17 = the action button
        okButton = createButton(15, null);
        // Cancel and the action button get okButton; the next links below chain OK, Cancel, action
        // in that order.
        cancelButton = createButton(16, okButton);
        actionButton = createButton(17, okButton);
        okButton.next = cancelButton;
        cancelButton.next = actionButton;
        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(this);
    }

    private EqualWidthButton createButton(int id, EqualWidthButton first) {
        EqualWidthButton button = new EqualWidthButton(resources.getPlainText(id), first);
        char c = resources.getMnemonic(id);
        if (c != 0)
            button.setMnemonic(c);
        return button;
    }

    /**
     * OK runs okAction, Cancel cancelAction and the action button commit.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == okButton)
            okAction();
        else if (source == cancelButton)
            cancelAction();
        else if (source == actionButton)
            commit();
    }

    protected void okAction() {
        dispose();
    }

    /**
     * Closes the dialog with nothing applied; wasCanceled reports it afterwards.
     */
    protected void cancelAction() {
        canceled = true;
        dispose();
    }

    /**
     * Applies the settings without closing; true when they were applied.
     */
    protected boolean commit() {
        return true;
    }

    public boolean wasCanceled() {
        return canceled;
    }

    public com.f1j.awt.Adapter getAdapter() {
        return (com.f1j.awt.Adapter)adapter;
    }

    public Group getGroup2() {
        // With no group given, the adapter's group is used, so the adapter must be non-null here.
        return group != null ? group : adapter.getGroup();
    }

    public void lock() {
        getGroup2().getLock();
    }

    public void unlock() {
        getGroup2().unlock();
    }

    /**
     * Holds the group lock and shows the wait cursor until the matching endBusy.
     */
    protected void beginBusy() {
        // Every call takes the lock, but only the outermost call changes the cursor; each
        // beginBusy needs exactly one endBusy.
        lock();
        if (busyCount++ == 0)
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    protected void endBusy() {
        // The cursor is reset only when the outermost endBusy runs, before the lock is released.
        if (--busyCount == 0)
            setCursor(Cursor.getDefaultCursor());
        unlock();
    }

    /**
     * Releases every hold this thread has on the group, so a modal message box doesn't block the
     * book; returns the depth for restoreState.
     */
    protected int saveState() {
        // Must be paired with restoreState using the returned depth, or the thread ends up holding
        // the lock a different number of times.
        return getGroup2().unwindLock();
    }

    protected void restoreState(int mark) {
        // Takes the lock again mark times, giving back the depth that saveState released.
        getGroup2().lockTimes(mark);
    }

    protected String getMessageTitle() {
        return getTitle();
    }

    protected JComponent getFocusComponent() {
        // The root pane is the fallback, so there is always a focus target.
        return component != null ? component : getRootPane();
    }

    /**
     * The control that gets the focus when the dialog opens; none by default.
     */
    protected JComponent getInputComponent() {
        return null;
    }

    public JComponent getActionButton() {
        return actionButton;
    }

    protected GridBagHelper getGridBagHelper() {
        if (gridBag == null)
            gridBag = new GridBagHelper();
        return gridBag;
    }

    /**
     * Sizes the dialog and places it over its invoker, once.
     */
    protected void positionDialog() {
        pack();
        setLocationRelativeTo(invoker);
    }

    public void show() {
        // Packing and placing happen only on the first show, so later shows keep the size and
        // position the user left.
        if (!placed) {
            placed = true;
            positionDialog();
        }
        // Reset on every show so wasCanceled reports only the latest showing.
        canceled = false;
        super.show();
    }

    public void keyPressed(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.VK_ESCAPE) {
            // Consumed so Escape goes no further once the dialog is cancelled.
            event.consume();
            cancelAction();
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent event) {
    }

    public void changedUpdate(DocumentEvent event) {
    }

    public void insertUpdate(DocumentEvent event) {
        // Inserts and removals both count as a change; changedUpdate reports only attribute
        // changes and is ignored.
        fieldChanged();
    }

    public void removeUpdate(DocumentEvent event) {
        fieldChanged();
    }

    /**
     * Typing in one of the dialog's text fields changed its text.
     */
    protected void fieldChanged() {
    }

    public void valueChanged(ListSelectionEvent event) {
    }

    public void stateChanged(ChangeEvent event) {
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowClosed(WindowEvent event) {
    }

    /**
     * The close box counts as Cancel.
     */
    public void windowClosing(WindowEvent event) {
        cancelAction();
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowOpened(WindowEvent event) {
        // Chosen on first open, so a component set before that wins over getInputComponent.
        if (component == null)
            component = getInputComponent();
        if (component != null)
            component.requestFocus();
    }
}
