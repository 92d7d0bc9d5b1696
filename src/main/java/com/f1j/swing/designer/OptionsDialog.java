/*
 * Options dialog with look-and-feel, startup and language pages. The static selectedTab records
 * the last page chosen and is returned as the start tab for later dialogs. The action button is
 * hidden.
 */
package com.f1j.swing.designer;

class OptionsDialog extends DesignerDialog {
    private static int selectedTab;
    // Three pages
    public OptionsDialog(Designer designer) {
        super(designer, true, 186);
        addTab(new LookAndFeelPanel(this));
  		addTab(new StartupOptionsPanel(this));
  		addTab(new LanguagePanel(this));
    	}

    protected int getStartTab() {
        return selectedTab;
    	}

    protected void initOnce() {
        super.initOnce();
      getActionButton().setVisible(false);
    	}

    protected void onTabSelected(int i) {
        selectedTab = i;
    	}
	}
