/*
 * Picker grid whose cells paint pattern numbers 2 to 49 on background 0 through the adapter's
 * canvas, with two adjustable offsets.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;

import java.awt.Graphics;

/**
 * Pattern shade sample grid
 * @exclude
 */
public class ShadeGrid extends ColorPickerBase
{

    private Adapter adapter;
    private int firstOffset = 4;
    private int secondOffset = 5;

    // contructors /////////////////////////////////////////////////////////

    public ShadeGrid(Adapter adapter) {
	// 8 columns, 6 rows
	super(8, 6, 16, 4);
	this.adapter = adapter;
    }

    public ShadeGrid(Adapter adapter, boolean pat) {
	super(6, 3, 17, 16, 16, 4, 4, null, null);
	this.adapter = adapter;
    }

    
    protected int indexAt(int x, int y) {
	int cell = super.indexAt(x, y);
	// Cell n maps to pattern n+2, so indices above 47 return -1.
	return (cell == -1 || (cell+2) >49 ) ? -1 : cell;
    }

    public void paintCell(Graphics g, int cell, int c, int r,
			  int w, int h)
    {
	// Same bound as indexAt: cells from 48 up are left blank.
	if (cell >= 48)
	    return;
	// The adapter lock is released in finally even if painting throws.
	adapter.getLock();
	try 
	    {
		Canvas cv = adapter.getDC(this, g, adapter, false);
		cv.setBackground(0);
		cv.setPattern(cell+2, firstOffset, secondOffset);
		cv.fillRect(c, r, w, h);
		adapter.release(cv);
	    }
	finally 
	    {
		adapter.releaseLock();
	    }
    }
  
    public void setOffsets (int first, int second) {
	firstOffset = first;
	secondOffset = second;
	repaint ();
    }
    
    public void setFirstOffset (int first) {
	setOffsets (first, secondOffset);
    }
    
    public void setSecondOffset (int second) {
	setOffsets (firstOffset, second);
    }
}
