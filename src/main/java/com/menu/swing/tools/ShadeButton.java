/*
 * Chooser button whose popup holds a ShadeGrid; the offset setters forward to that grid and
 * repaint the preview.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;

/**
 * Shade Chooser Button
 * @exclude
 */

public class ShadeButton extends ChooserButton {

    private ShadeGrid grid4;

// contructors /////////////////////////////////////////////////////////

    public ShadeButton(com.f1j.awt.Adapter adapter, boolean background)
    {
	// true uses the eight-by-six grid constructor, false the second ShadeGrid constructor with its
	// other layout arguments.
	if(background)
	    grid4 = new ShadeGrid(adapter);
	else
	    grid4 = new ShadeGrid(adapter, false);

	setGrid ((ColorPickerBase) grid4);
    }
    
    public void setOffsets (int first, int second) {
	grid4.setOffsets (first, second);
	// Repaints so the button's preview shows the new offsets.
	repaint ();
    }
    
    public void setFirstOffset (int first) {
	grid4.setFirstOffset (first);
	repaint ();
    }
    
    public void setSecondOffset (int second) {
	grid4.setSecondOffset (second);
	repaint ();
    }
}
