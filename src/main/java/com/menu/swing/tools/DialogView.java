/*
 * Declares the accessors a dialog offers to code that builds or drives it: a page looked up from a
 * StyleRecordReader, its adapter, group, listener, content pane, several components and a title
 * setter.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.util.Group;
import com.elrevia.util.StyleRecordReader;

import java.awt.Container;
import java.util.EventListener;

import javax.swing.JComponent;

public interface DialogView {

    public JComponent getPage(StyleRecordReader row);

    public Adapter getAdapter();

    public JComponent getActionButton();

    public JComponent getDialogPanel();

    public Container getContentPane();

    public Group getGroup2();

    public EventListener getListener();

    public JComponent getMainPanel();

    public void setTitle( String title );

}
