/*
 * Gives the format editor panels a shared base. A subclass calls initPanel with an adapter, dialog
 * resource ids and a command name, and a DialogBuilder is then created with this panel as its view
 * and built. As that view, the panel supplies itself as content pane and listener, returns null
 * for the action button and the dialog and main panels, and hands out the preview as the page.
 * Subclasses override the empty handlers and paintPreview, call refresh to repaint the sample, and
 * call fireChanged to notify listeners.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.stdgui.Resources;
import com.elrevia.util.Group;
import com.elrevia.util.StyleRecordReader;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base of the format editors: builds its controls from a dialog resource, listens to them, paints
 * a preview through the adapter, and tells its action listeners of each change with its command.
 */
public abstract class FormatPanel extends JPanel implements DialogView, ActionListener, FocusListener,
        DocumentListener, ListSelectionListener, ChangeListener {
    protected Adapter adapter;
    protected DialogBuilder controls;
    protected Resources resources;
    /**
     * The sample area; the resource's custom control that a subclass doesn't claim.
     */
    protected JComponent preview = new JComponent() {
        // Skips super.paintComponent and draws nothing itself; everything comes from paintPreview,
        // which is empty in this class.
        protected void paintComponent(Graphics g) {
            paintPreview(g);
        }
    };
    private String command;
    private Vector listeners;

    /**
     * The adapter, command and resources are set before the builder is created and built, so view
     * methods such as getGroup2, which read the adapter, already work during the build.
     */
    protected void initPanel(Adapter adapter, int dialogId, int dialogIndex, String command) {
        this.adapter = adapter;
        this.command = command;
        resources = Resources.getResources(adapter.getGroup());
        controls = new DialogBuilder(this, dialogId, dialogIndex);
        controls.build();
    }

    /**
     * The list is created on the first add. A Vector accepts the same listener twice, and that
     * listener is then called twice for each change.
     */
    public void addActionListener(ActionListener listener) {
        if (listeners == null)
            listeners = new Vector(1);
        listeners.addElement(listener);
    }

    public void removeActionListener(ActionListener listener) {
        if (listeners != null)
            listeners.removeElement(listener);
    }

    /**
     * With no listeners, no event is made. Otherwise one event, whose command is the string given
     * to initPanel, goes to each listener in the order they were added.
     */
    protected void fireChanged() {
        if (listeners != null) {
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
            for (int i = 0; i < listeners.size(); i++)
                ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
        }
    }

    /**
     * Repaints the preview.
     */
    protected void refresh() {
        preview.repaint();
    }

    protected void paintPreview(Graphics g) {
    }

    /**
     * The reader is ignored; every call returns the same preview component.
     */
    public JComponent getPage(StyleRecordReader reader) {
        return preview;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public JComponent getActionButton() {
        return null;
    }

    public JComponent getDialogPanel() {
        return null;
    }

    public Container getContentPane() {
        return this;
    }

    public Group getGroup2() {
        return adapter.getGroup();
    }

    public EventListener getListener() {
        return this;
    }

    public JComponent getMainPanel() {
        return null;
    }

    /**
     * The resource's title has no place on a panel.
     */
    public void setTitle(String title) {
    }

    public void actionPerformed(ActionEvent event) {
    }

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent event) {
    }

    public void changedUpdate(DocumentEvent event) {
    }

    public void insertUpdate(DocumentEvent event) {
    }

    public void removeUpdate(DocumentEvent event) {
    }

    public void valueChanged(ListSelectionEvent event) {
    }

    public void stateChanged(ChangeEvent event) {
    }
}
