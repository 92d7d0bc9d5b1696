/*
 * Options page whose three check boxes mirror View2's static flags debugEnabled, printEnabled and
 * testMode. populate copies the flags into the boxes and apply writes them back; DesignerSettings
 * saves them as ShowTips, ShowWizard and ShowOnScreen.
 */
package com.f1j.swing.designer;

import com.grid.mvc.View2;

import javax.swing.JCheckBox;

class StartupOptionsPanel extends DesignerPanel {
    private JCheckBox tipsCheckBox;
    private JCheckBox wizardCheckBox;
    private JCheckBox screenCheckBox; 

    StartupOptionsPanel(DesignerDialog designerDialog) {
        super(designerDialog, 187);
    	}
     
    protected void populate() {
        tipsCheckBox.setSelected(View2.debugEnabled);
        wizardCheckBox.setSelected(View2.printEnabled);  
        screenCheckBox.setSelected(View2.testMode);
    	}
    
    protected void relayout() {
        super.relayout();
        tipsCheckBox = getCheckBox(231);
        wizardCheckBox = getCheckBox(232);
        screenCheckBox = getCheckBox(233);
    	}
    
    protected void apply() throws Throwable {
	    View2.debugEnabled = tipsCheckBox.isSelected();
	    View2.printEnabled = wizardCheckBox.isSelected();  
	    View2.testMode = screenCheckBox.isSelected(); 
    	}
	}
