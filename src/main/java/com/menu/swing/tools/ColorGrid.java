package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.GridMetrics;
import com.f1j.stdgui.Resources;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Manages the display of a matrix on colors.
 *<P>
 *The color grid is made up of the palette colors, optionally
 * preceded by a first line (<VAR>excludeColor</VAR>) and
 * followed by a last line (<VAR>noneColor</VAR>).
 */

public class ColorGrid extends ColorPickerBase {

    private Adapter adapter;
    private GridMetrics palette;
    private int firstColor=0, lastColor;

/*********** CONSTRUCTORS ************/
    /**
     * Construct a ColorGrid and set the adapter to obtain the color palette.
     *
     * @param adapter the adapter object to get the palette from
     */
    public ColorGrid(Adapter adapter) {
	this(Resources.getResources(adapter.getGroup()));
	setAdapter(adapter);
    }

    /**
     * Construct a ColorGrid and set the adapter to obtain the color palette.
     * This constructor creates the first and last line in the color matrix,
     * and returns an int value when one of these have been pressed.  These
     * return values are specified by the firstColor and lastColor parameters
     *
     * @param adapter the adapter object to get the palette from
     * @param excludeColor the string of the first line 
     * @param firstColor the return value of the selection of the first line
     * @param noneColor the string of the last line
     * @param lastColor the return value of the selection of the last line
     */

    public ColorGrid(Adapter adapter, String excludeColor, int firstColor, String noneColor, int lastColor) {
	this(excludeColor, firstColor, noneColor, lastColor); 
	setAdapter (adapter);		
    }
    
     /**
     * Construct a ColorGrid using the specified palette.
     *
     * @param palette the palette to use for the color choices
     */ 
     public ColorGrid(GridMetrics palette) {
        this(null, 0, null, 0);
        this.palette=palette;				     
     }

    /**
     * Construct a ColorGrid using a resource object.
     *
     * @param resourceObject the resource object to get the first line's text from
     */
    public ColorGrid(Resources resourceObject) {
	// The cell and label setup is shared with the other constructor. This path takes its
	// first-line text from resources rather than a string.
	super(8, 7, 14, 14, 4, 4,
	    resourceObject, 545, -1);
    }

    /**
     * Construct a ColorGrid
     *
     * @param excludeColor the string of the first line
     * @param firstColor the return value of the selection of the first line
     * @param noneColor the string of the last line
     * @param lastColor the return value of the selection of the last line
     */
    
    public ColorGrid(String excludeColor, int firstColor,
		 String noneColor, int lastColor) {
	super(8, 7, 14, 14, 4, 4, excludeColor, noneColor);
	this.firstColor=firstColor;
	this.lastColor=lastColor;
    }
    
    /**
     * Retrieves palette
     *
     */
    
     public GridMetrics getPalette() {
     	return palette;
     }

/****************  PRIVELAGED METHODS / ACCESSORS *******************/

    private int mapIndex(int i) {
	if(topLabel!=null && i==0)
	    return firstColor;
	// ">=" means that with a last label, every cell from the last one onward maps to lastColor.
	if(bottomLabel!=null && i>=getCellCount()-1)
	    return lastColor;
	if(topLabel!=null)
	    i--;
	if(i>=0)
	    return 8+i;
	else
	    return -1;
    }

    public int getBlue() {
	return getSelectedRgb() & 0xFF;
    }
    
    public int getGreen() {
	return (getSelectedRgb() >> 8) & 0xFF;
    }
    
    public int getSelectedPaletteIndex() {
	return mapIndex(getSelectedIndex());
    }
    
    public int getSelectedRgb() {
	return palette.getRgb(getSelectedPaletteIndex());
    }
    
    public int getRed() {
	return (getSelectedRgb() >> 16) & 0xFF;
    }

/***************** WORKER METHODS ********************/

   /**
     * Paints the contents of a cell to the graphics context supplied
     *
     * @param g the graphics context to paint the cell into
     * @param cell the cell within the matrix
     * @param c the XCoordinate of the cell being painted into
     * @param r the YCoordinate of the cell being painted into
     * @param w the width of the graphics context
     * @param h the height of the graphics context
     */

    public void paintCell(Graphics g, int cell, int c, int r, int w, int h)
    {
	Color       color;

	if (adapter == null) {
	    // Cells are numbered from 0 but palette entries from 8. The colour comes from the adapter
	    // when one is set, otherwise from the palette directly.
	    color = new Color(palette.getRgb(cell+8));
	} else {
	    color = adapter.getColor(cell+8);
	}

	if (!isEnabled())
	    color = color.darker();
	g.setColor(color);
	g.fillRect(c, r, w, h);
    }

    /**
     * Sets the adapter object to obtain the palette
     *
     * @param adapter the adapter object
     */
    
    public void setAdapter(Adapter adapter) {
	this.adapter=adapter;
	// The adapter's colours are initialised before its palette is taken. A null adapter throws
	// here.
	this.adapter.initColors();
	this.palette = adapter.getPalette();
    }

    /**
     * Sets the return value for the selection
     * of the first line of colors.
     *
     * @param firstColor the new first color
     */

    public void setFirstColor(int firstColor) {
	this.firstColor=firstColor;
	// If the selected cell already maps to the new value, the selection is moved so it stays on
	// that value.
	if(firstColor==getSelectedPaletteIndex())
	    selectIndex(firstColor);
    }
    /**
     * Sets the return value for the selection
     * of the last line of colors.
     *
     * @param lastColor the new last color
     */
    public void setLastColor(int lastColor) {
	this.lastColor=lastColor;
    }
    
    /**
     * Updates the palette entry at the specified index and repaints.
     *
     * @param index the location in the palette array
     */
    public void setPaletteEntry(int index) {
	palette.updateEntry(index);
	repaint();
    }

    /**
     * Resets the palette
     */
    public void resetPalette() {
	palette.reset();
	repaint();
    }

/**
 * Set the palette
 *
 * @param red the red value
 * @param green the green value
 * @param blue the blue value
 * @param index the location in the palette array
 */
    public void setPaletteColors (int red, int green, int blue, int index) {
	palette.setEntry (red, green, blue, index);
	repaint();
    }

    /**
     * Select the specified Color, if it exists on the palette.
     *
     * @param c
     *
     */
    public void selectColor(Color c)
    {
	// The search starts at entry 8, and the result is shifted back into cell numbers. One is added
	// to skip the first label cell when it exists.
	int index = palette.findNearest(c.getRed() << 16 | c.getGreen() << 8
		      | c.getBlue(), 8) - 8;
	if (topLabel != null)
	    index++;
	setAnchorIndex(index);
    }

    /**
     * Selects the cell for the specified palette index.
     */
    public void selectIndex(int index) {
	if(topLabel!=null && firstColor==index)
	    setAnchorIndex(0);
	else if(bottomLabel!=null && lastColor==index)
	    setAnchorIndex(getCellCount()-1);
	else if (index < 8 || index > 63) {
            if (adapter != null)
		selectColor(adapter.getColor(index));
	}
	else {
	    index -= 8;
	    if(topLabel!=null)
	        index++;
            setAnchorIndex(index);
	}
    }
}
