/*
 * Six-by-four picker grid whose cells paint pattern numbers 65 to 88 on background 0 through the
 * adapter's canvas.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;

import java.awt.Graphics;

/**
 * Pattern color sample grid 
 * @exclude
 */ 
public class PatternGrid extends ColorPickerBase
{

    private Adapter adapter;
    
    // contructors /////////////////////////////////////////////////////////

    public PatternGrid(Adapter adapter)
    {
	// 6 columns, 4 rows
	super(6, 4, 32, 4);
	this.adapter = adapter;
    }

    
    protected int indexAt(int x, int y)
    {
	int cell = super.indexAt(x, y);
	// Cell n maps to pattern n+65, so indices above 23 return -1.
	return (cell == -1 || (cell + 65) > 88) ? -1 : cell;
    }

    public void paintCell(Graphics g, int cell, int c, int r, int w, int h){
    
	// Cells from 24 up would pass pattern 89, so they are left blank.
	if (cell >= 24)
	    return;
	// The lock is released in finally even if painting throws.
	adapter.getLock();
	try 
	    {
		Canvas cv = adapter.getDC(this, g, adapter, false);
		cv.setBackground(0);
		cv.setPattern(cell+65, 0,0);
		cv.fillRect(c, r, w, h);
		adapter.release(cv);
	    }
	finally 
	    {
		adapter.releaseLock();
	    }
    }    
}
