/*
 * Base for designer dialogs that float over the designer's desktop pane. The constructor binds the
 * dialog to the designer's desktop, group and resources and forces it non-modal. positionDialog
 * centres the packed dialog over that pane, and windowClosed drops both references.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.Resources;
import com.menu.swing.tools.FloatingDialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;

abstract class CenteredDesignerDialog extends FloatingDialog {
    private JDesktopPane desktop;  
    Designer designer;
    
    CenteredDesignerDialog(Designer designer, boolean as_foundation, int resourceId1) {
        super(designer.getDesktop(), null, designer.getGroup(), Resources.getResources(designer.getGroup()), as_foundation, resourceId1, resourceId1);
        this.designer = designer;
        desktop = designer.getDesktop();
        designer.activateSelected();
        // Runs after the superclass constructor, so it overrides whatever modality was set there.
        setModal(false);
    	}

    // Center the packed dialog over the desktop.
    protected void positionDialog() {
		// Packing first makes getSize report the laid-out size used below. For example, with the
		// desktop at x=100 and 800 wide and the dialog 300 wide, x = 100 + (800 - 300) / 2 = 350.
		pack();
		Dimension lhsSize = getSize();
		Dimension rhsSize = desktop.getSize();
		Point p = desktop.getLocationOnScreen();
		setLocation((p.x + (rhsSize.width - lhsSize.width) / 2),
			        (p.y + (rhsSize.height - lhsSize.height) / 2));
		getContentPane().setLayout(null);
    	}

    public void windowClosed(WindowEvent windowevent) {
        super.windowClosed(windowevent);
        // After close the dialog no longer holds the designer or its desktop.
        desktop = null;
        designer = null;
    	}
	}
