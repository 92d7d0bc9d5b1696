/*
 * Options page for choosing the designer's language from the resource ids LocaleUtil offers.
 * populate and the sort check box both fetch the ids, name them in the current language and sort
 * the names and codes together. Each then selects the entry whose primary language matches. apply
 * stores the chosen code in the shared settings and shows a message when its primary language
 * differs from the one in use.
 */
package com.f1j.swing.designer;

import com.menu.swing.tools.SortableList;
import com.elrevia.util.Group;
import com.elrevia.util.StringComparator;
import com.elrevia.util.LocaleUtil;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

class LanguagePanel extends DesignerPanel {
    private SortableList languageList;
    private JCheckBox sortCheckBox;
    /**
     * Kept in the same order as the list items, because sortLanguages moves codes together with
     * names. A list index therefore maps directly to a code.
     */
    private int[] languageCodes;

    LanguagePanel(DesignerDialog designerDialog) {
        super(designerDialog, 192);
    	}

    public void actionPerformed(ActionEvent action) {
        if (action.getSource() == sortCheckBox) {
            boolean sorted = sortCheckBox.isSelected();
            int selectedIndex = languageList.getSelectedIndex();
            int originalLcid = getGroup2().getLcid();
            String[] wrapper;
            // Remembers the selected code, not its index, because reloading and re-sorting change
            // positions. With no selection the code is 0 and nothing is reselected.
            int selectedCode = selectedIndex < 0 ? 0 : languageCodes[selectedIndex];
            languageCodes = LocaleUtil.availableResourceIds(sorted);
            languageList.clear();
            wrapper = LocaleUtil.resourceNames(languageCodes, originalLcid);
            sortLanguages(wrapper, selectedIndex);
            languageList.setItemArray(wrapper);
            // Selection is restored by matching primary languages against the reordered
            // languageCodes.
            if (selectedCode != 0) {
                // Every matching entry is selected in turn, so the last match stays selected.
                for (int k = 0; k < languageCodes.length; k++) 
                    // Ignore sublanguage.
                    if ((LocaleUtil.normalizeLcid(languageCodes[k] & 2047) == LocaleUtil.normalizeLcid(selectedCode & 2047)) || (0 != 0)) {
                        languageList.setSelectedIndex(k);
                        languageList.ensureVisible(k);
                    	}
                }
            languageList.invalidate();
        	}
    	}
    
    /**
     * Tries the sorted ids first and falls back to the unsorted ones when no entry matches the
     * current language. If neither matches, i stays -1, sortLanguages keeps -1, nothing is
     * selected, and the check box ends unchecked.
     */
    protected void populate() {
        int originalLcid = super.designer.getGroup().getLcid();
        String[] wrapper;
        boolean sorted = true;
        int selectedPos = 0;
        int i = -1;
        select:
        for (int j = 0; j < 2; j++) {
            languageCodes = LocaleUtil.availableResourceIds(sorted);
            for (int k = 0; k < languageCodes.length; k++) {
                // Ignore sublanguage.
                if ((LocaleUtil.normalizeLcid(languageCodes[k] & 2047) != LocaleUtil.normalizeLcid(originalLcid & 2047)) && (0 == 0)) continue;
                i = k;
                break select;
                }
            sorted = false;
            }
        wrapper = LocaleUtil.resourceNames(languageCodes, originalLcid);
        // sortLanguages returns where the matched entry lands after sorting.
        selectedPos = sortLanguages(wrapper, i);
        languageList.setItemArray(wrapper);
        if (selectedPos != -1) {
            languageList.setSelectedIndex(selectedPos);
            languageList.ensureVisible(selectedPos);
        	}
        sortCheckBox.setSelected(sorted);
    	}
    
    protected void relayout() {
        super.relayout();
        languageList = getList(244);
        sortCheckBox = (JCheckBox) builder.getComponent(245);
    	}
    
    /**
     * With no selection the index is -1 and the lookup throws. The exception is swallowed, so the
     * stored language stays as it was.
     */
    protected void apply() throws Throwable {
    	try { 
    		Designer.settings.language = languageCodes[languageList.getSelectedIndex()]; 
    		}
    	catch(Throwable e) {	
    		}
        // Compares the stored setting, which after a failed lookup is still the previously saved
        // language.
        int localeLcid    = Designer.settings.language;
        int resourceLcid  = super.designer.getGroup().getLcid();
        // Check the primary language only.  Should adjust to consider sublanguage, also.
		if (((LocaleUtil.normalizeLcid(localeLcid & 2047) != LocaleUtil.normalizeLcid(resourceLcid & 2047)) && (0 == 0)))
			super.designer.showMessage(super.designer.resources.getString(193));
    	}

    // Shell sort of the names, keeping the codes in step and tracking the selected position.
    private int sortLanguages(String[] wrapper, int selectedPos) {
    	// The comparator is built from the group's format and resource languages while holding the
    	// group's lock. The lock is released in finally even if creation throws.
    	int originalLcid = 0;
        Group group = super.designer.getGroup();
        group.getLock();
        StringComparator comparator;
        try {
            int formatLcid = group.getFormatLcid();
            originalLcid   = group.getLcid();
            comparator = LocaleUtil.factory.createComparator(group, formatLcid, originalLcid);
        	}
    	finally {
            group.unlock();
    		}
        int k;
        char[][] chars = new char[wrapper.length][];
        for (int j = 0; j < wrapper.length; j++) 
            chars[j] = wrapper[j].toCharArray();
        if (wrapper.length > 1) {
    	    // The gap starts at half the length and halves each pass down to 1. For example, 5
    	    // names use gaps 2 and then 1.
    	    int i = wrapper.length;
    	    do {
    	        i /= 2;
    	        for (int j = i; j < wrapper.length; j++) {
    	            char[] x = chars[j];
    	            String s = wrapper[j];
    	            int tmplcid = languageCodes[j];
    	            // didn$tChange is true when the entry being inserted is the selected one; it
    	            // then ends at k. If the selected entry is shifted up by the gap instead,
    	            // selectedPos follows it: with gap 1, position 3 moves to 4.
    	            boolean didn$tChange = selectedPos == j;
    	            for (k = j; k >= i && comparator.compare(chars[k - i], chars[k - i].length, x, x.length, true) > 0; k -= i) {
    	                chars[k] = chars[k - i];
    	                wrapper[k] = wrapper[k - i];
    	                languageCodes[k] = languageCodes[k - i];
    	                if (selectedPos == k - i) {
   	                        didn$tChange = false;
    	                    selectedPos = k;
    	                	}
    	            	}
    	            	chars[k] = x;
    	            	wrapper[k] = s;
                	languageCodes[k] = tmplcid;
    	            if (didn$tChange) selectedPos = k;
    	        	}
        		}
    	    while (i > 1);
    	    return selectedPos;
    		}
        return selectedPos;
    	}
	}
