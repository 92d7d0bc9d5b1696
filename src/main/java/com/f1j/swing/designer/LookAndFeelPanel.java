/*
 * Options page for general settings. It lists the installed looks and feels with the current one
 * selected, and shows the undo limit, the recent-file cap and the default folder. apply pushes
 * these values to the designer and the shared settings, then switches to the chosen look and feel.
 */
package com.f1j.swing.designer;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

class LookAndFeelPanel extends DesignerPanel {
    private JComboBox lookAndFeelCombo;
    private JTextField undoLimitField;
    private JTextField recentFileMaxField;
    private JTextField defaultLocationField; 

    LookAndFeelPanel(DesignerDialog designerDialog) {
        super(designerDialog, 188);
    	}
 
    protected void populate() {
        String s = UIManager.getLookAndFeel().getName();
        UIManager.LookAndFeelInfo uimanagerlookandfeelinfo[] = UIManager.getInstalledLookAndFeels();
        for (int i = 0; i < uimanagerlookandfeelinfo.length; i++) {
            String s1 = uimanagerlookandfeelinfo[i].getName();
            lookAndFeelCombo.addItem(s1);
            // Items are added in installed order, so a combo index is also an index into
            // getInstalledLookAndFeels. apply relies on this.
            if (s1.equals(s)) lookAndFeelCombo.setSelectedIndex(i);
        	}
        undoLimitField.setText(Integer.toString(super.designer.getUndoLimit()));
        recentFileMaxField.setText(Integer.toString(Designer.settings.recentFileMaxCount));
        defaultLocationField.setText(Designer.settings.defaultFileLocation); 
    	}
    
    protected void relayout() {
        super.relayout();
        lookAndFeelCombo = getComboBox(236);
        undoLimitField = getTextField(238);
        recentFileMaxField = getTextField(240);
        defaultLocationField = getTextField(242);
    	}
    
    /**
     * currentResourceId records which field is being applied. On the first failure the remaining
     * fields are skipped and that id is passed to setSelected.
     */
    protected void apply()  throws Throwable {
    	int currentResourceId = 0;
    	try {
    		currentResourceId = 189;
			super.designer.setUndoLimit(parseInt(undoLimitField));
    		currentResourceId = 190;
    		Designer.settings.endUpdate(parseInt(recentFileMaxField));
			currentResourceId = 191;
			focusTarget = defaultLocationField;
        	super.designer.setDefaultPath(defaultLocationField.getText());
    		}
    	catch(Throwable e) {
    		setSelected(currentResourceId);
    		}
        // Reached even after a failed field, so the look-and-feel choice is still applied.
        UIManager.LookAndFeelInfo uimanagerlookandfeelinfo[] = UIManager.getInstalledLookAndFeels();
        String s = UIManager.getLookAndFeel().getName();
        String s1 = uimanagerlookandfeelinfo[lookAndFeelCombo.getSelectedIndex()].getClassName();
        super.designer.applyLookAndFeel(s1);
    	}
	}
