/*
 * Base for tabbed designer dialogs. Like the centred dialog, it binds to the designer's desktop,
 * group and resources and is forced non-modal. It supplies no page command, and it releases the
 * designer and desktop once the window closes.
 */
package com.f1j.swing.designer;

import com.grid.mvc.Command;
import com.menu.swing.tools.TabbedDialog;
import com.f1j.stdgui.Resources;
import com.elrevia.util.F1Exception;

import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;

public abstract class DesignerDialog extends TabbedDialog {
    private JDesktopPane desktop;  
    Designer designer;

    public DesignerDialog(Designer designer, boolean find_replace_modal, int resourceId) {
        super(designer.getDesktop(), null, designer.getGroup(), Resources.getResources(designer.getGroup()), find_replace_modal, resourceId);
        this.designer = designer;
        desktop = designer.getDesktop();
        designer.activateSelected();
        // Runs after the superclass constructor, so it overrides the modality requested by the
        // flag passed up.
        setModal(false);
    	}
    
    protected Command createPageData() throws F1Exception {
        return null;
    	}
   
    public void windowClosed(WindowEvent windowevent) {
        super.windowClosed(windowevent);
        desktop = null;
        designer = null;
    	}
	}
