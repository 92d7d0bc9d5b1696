/*
 * Fills the about box's three labels each time it is shown: two parts of the library's version
 * text, and a line with the running Java version and vendor.
 */
package com.f1j.swing.designer;

import com.f1j.spreadsheet.ColumnLabelWriter;

class AboutDialog extends CenteredDesignerDialog {
    AboutDialog(Designer designer) {
        super(designer, true, 183);
    	}

    protected void onShow() {
        String f1j_word_date = ColumnLabelWriter.getVersionText();
        // Splits the version text at its first newline. The second label starts two characters
        // past that newline, so one character after it is skipped.
        getLabel(224).setText(f1j_word_date.substring(0, f1j_word_date.indexOf("\n")));
        getLabel(225).setText(f1j_word_date.substring(f1j_word_date.indexOf("\n") + 2));
        String java_vendor_date;
        try {
            java_vendor_date = resources.formatWithOneArg(184, System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        	}
        catch (Throwable throwable) {
            // Reading system properties can throw, for example a SecurityException, so the
            // exception text goes into the same message instead.
            java_vendor_date = resources.formatWithOneArg(184, throwable.toString());
        	}
        getLabel(226).setText(java_vendor_date);
    	}
	}
