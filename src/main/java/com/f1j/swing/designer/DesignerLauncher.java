/*
 * On its first run, creates the shared Designer for the book and file names. On later runs it adds
 * a frame for the book to the existing instance and focuses it; the file names are then unused.
 */
package com.f1j.swing.designer;

import com.f1j.swing.JBook;

public class DesignerLauncher implements Runnable {
    JBook book;
    String[] filenames;
    public DesignerLauncher(JBook book, String[] filenames) {
        this.book = book;
        this.filenames = filenames;
    	} 
    public void run() {
        if (Designer.instance == null) new Designer(book, filenames);
        else {
            Designer.instance.createFrame(book);
            Designer.instance.requestFocus();
        	}
    	}
	}
