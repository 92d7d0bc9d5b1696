/*
 * Lists the titles of the designer's open frames and lets the user activate one or close the
 * selected ones. Frames are addressed by list index through designer.getFrame, so list order
 * follows frame order. Activate is enabled only while exactly one item is selected.
 */
package com.f1j.swing.designer;

import com.menu.swing.tools.SortableList;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.event.ListSelectionEvent;

class WindowListDialog extends CenteredDesignerDialog {
    private SortableList windowList;
    private JButton activateButton;
    private JButton closeButton;  

    WindowListDialog(Designer designer) {
        super(designer, true, 185);
    	}
    
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == closeButton) 
            closeSelectedWindows();
        else if (ae.getSource() == activateButton) 
            onOk();
        else 
            super.actionPerformed(ae);
    	}

    private void closeSelectedWindows() {
        // All selected frames are fetched before any is closed, so each close acts on the frame
        // that was picked.
        int ai[] = windowList.getSelectedIndices();
        int i = ai.length;
        BookFrame bookframe[] = new BookFrame[i];
        for (int j = 0; j < i; j++) 
            bookframe[j] = super.designer.getFrame(ai[j]);
        for (int j = 0; j < i; j++) {
            // If a frame refuses to close, the loop stops and the dialog stays open listing the
            // rest. It is disposed only after every selected frame has closed.
            if (!bookframe[j].tryClose()) return;
            windowList.removeItem(bookframe[j].getTitle());
        	}
        dispose();
    	}
    
    protected void onShow() {
        int count = super.designer.getFrameCount();
        Vector vector = new Vector(count);
        for (int i = 0; i < count; i++) 
            vector.addElement(super.designer.getFrame(i).getTitle());      
        windowList.setItems(vector);
        // Preselects the first frame.
        windowList.setSelectedIndex(0);
    	}
    
    protected void initOnce() {
        super.initOnce();
        windowList = getButtonField(228);
        closeButton = getPanelField(230);
        activateButton = getPanelField(229);
    	}
    
    /**
     * Restores an iconified frame and selects it. A PropertyVetoException from setIcon or
     * setSelected, or a bad index, is ignored, and the dialog is disposed in either case.
     */
    protected void onOk() {
        try {
            JInternalFrame bookframe = super.designer.getFrame(windowList.getSelectedIndex());
            if (bookframe.isIcon()) bookframe.setIcon(false);
            if (!bookframe.isSelected()) bookframe.setSelected(true);
        	}
        catch (Throwable throwable) {
        	}
    	finally {
    		dispose();
    		}
    	}

    public void valueChanged(ListSelectionEvent listselectionevent) {
        // Activation needs a single target.
        activateButton.setEnabled(windowList.getSelectedIndices().length == 1);
    	}
	}
