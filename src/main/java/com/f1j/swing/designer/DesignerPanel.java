/*
 * Base for the pages of a DesignerDialog. It takes its designer from the owning dialog and builds
 * its layout from one or two resource ids. apply does nothing by default, and release drops the
 * designer and desktop references.
 */
package com.f1j.swing.designer;

import com.menu.swing.tools.AbstractDialogPanel;

import javax.swing.JDesktopPane;

public abstract class DesignerPanel extends AbstractDialogPanel {
    private JDesktopPane desktop;
    Designer designer;

    public DesignerPanel(DesignerDialog designerDialog) {
        super(designerDialog);
        designer = designerDialog.designer;
        desktop = designer.getDesktop();
    	}
     
    public DesignerPanel(DesignerDialog designerDialog, int i) {
        this(designerDialog, i, i);
    	}

    public DesignerPanel(DesignerDialog designerDialog, int i, int j) {
        this(designerDialog);
        createBuilder(i, j);
    	}

    protected void apply() throws Throwable {
    	};

    protected void release() {
        super.release();
        designer = null;
        desktop = null;
    	}
  	}
