/*
 * Provides a toggle button that opens a popup holding a picker grid and paints a preview of the
 * grid's choice with a drop-down arrow. The button's selected state and the popup's visibility are
 * kept in step. stateChanged reacts to user toggles, while showPopup, hidePopup and
 * popupMenuWillBecomeInvisible change the selection themselves with suppressEvents set so
 * stateChanged ignores those changes. The down-arrow key opens the popup and losing focus closes
 * it. setGrid must run before painting or adding listeners, since both go through grid.
 */
package com.menu.swing.tools;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Basic Chooser Button
 * @exclude
 */

public class ChooserButton 
extends JToggleButton
implements ChangeListener, ActionListener, PopupMenuListener, KeyListener
{
  /**
   * Here only its preferred size is read, so the button's height matches a combo box.
   */
  public JComboBox combo = new JComboBox();
  /**
   * Here used to borrow insets and to paint the drop-down triangle.
   */
  public BasicArrowButton arrow = new BasicArrowButton (BasicArrowButton.SOUTH);
  ColorPickerBase grid;
  JPopupMenu popup;
  /**
   * True while this class changes the selected state itself, so stateChanged does not show or hide
   * the popup a second time.
   */
  boolean suppressEvents;

// contructors /////////////////////////////////////////////////////////

  public ChooserButton(){
    setFocusPainted (false);
    popup = new JPopupMenu();
    popup.setBorder (BorderFactory.createBevelBorder (BevelBorder.RAISED));
    popup.addPopupMenuListener (this);
    // Listening to its own changes ties user toggling to popup visibility through stateChanged.
    addChangeListener (this);
    addKeyListener (this);
    // Needed so processFocusEvent receives focus loss and can close the popup.
    enableEvents (AWTEvent.FOCUS_EVENT_MASK);
    suppressEvents = false;
  }

// public shit /////////////////////////////////////////////////////////
  
  public void actionPerformed (ActionEvent event) {
    // Registered on the grid by setGrid, so a new choice repaints the preview at once rather than
    // waiting for a queued repaint.
    Dimension d = getSize ();
    paintImmediately (0, 0, d.width, d.height);
  }


    public void addActionListener(ActionListener listner) {	
	// Listeners go to the grid, not the button's own list, so this fails until setGrid has stored
	// a grid.
	grid.addListener(this, listner, "chooserChanged");	
    }

    public ColorPickerBase getGrid() {
	return grid;
    }

    public Insets getInsets() {
	return arrow.getInsets();
    }

    public Insets getInsets(Insets insets) 
    {
	return arrow.getInsets(insets);
    }
  
    public Dimension getPreferredSize() {
	Dimension d = combo.getPreferredSize();
	// Width starts at three times the combo height, e.g. 20 gives 60. If a grid's preferred width
	// is 112, it is raised to 20+112+10 = 142.
	d.width = d.height*3; 
	// special addtional fudge factor for the width
	// to insure that some of the colors are visible
	// in the chooser button
	if (grid != null && d.width < d.height+grid.getPreferredWidth() + 10)
	    d.width = d.height+grid.getPreferredWidth() + 10;
	return d;
    }

    public int getGridWidth() {
	if(grid==null)
	    return -1;
	// Returns -1 when no grid is set, otherwise the grid's selected index.
	return grid.getSelectedIndex();
    }

    public void hidePopup() {
	if (popup.isVisible()) {
	    // The flag stops stateChanged from trying to hide the popup again when setSelected fires.
	    suppressEvents = true;
	    setSelected (false);
	    popup.setVisible (false);
	    suppressEvents = false;
	}
    }

    public void keyPressed (KeyEvent key) {
	if (popup.isVisible())
	    return;

	// Only the down arrow acts, and only while the popup is closed; consuming it keeps other
	// handlers from also processing the key.
	switch (key.getKeyCode()) {
	case KeyEvent.VK_DOWN:
	    key.consume();
	    showPopup();
	    break;
	}
    }

    public void keyReleased (KeyEvent key) {}
    public void keyTyped (KeyEvent key) {}

    protected void paintComponent(Graphics g)  {
	Dimension d = getSize ();
	g.setColor (Color.lightGray);
	g.fillRect (0, 0, d.width, d.height);
	
	//paint the image preview
	getGrid().paintItem (g.create(), 5, 5, d.width-d.height-5, d.height-10);
	// For height 20 the triangle sits at x = width-14, y = 8 with size 5, inside the right-hand
	// square.
	arrow.paintTriangle (g, d.width-d.height*7/10, d.height*4/10,
			     d.height/4,
			     BasicArrowButton.SOUTH, isEnabled());
	// The focus ring is drawn 3 px inside the edge because focus painting was turned off in the
	// constructor.
	if (hasFocus()) {
	    g.setColor(SystemColor.controlDkShadow);
	    g.drawRect(3, 3, d.width-7, d.height-7);
	}
    }

    public void popupMenuCanceled (PopupMenuEvent e) {}

    public void popupMenuWillBecomeInvisible (PopupMenuEvent event) {
	// However the popup closes, the button is untoggled to match, without stateChanged reacting.
	suppressEvents = true;
	setSelected (false);
	suppressEvents = false;
    }

    public void popupMenuWillBecomeVisible (PopupMenuEvent e) {}
    
    protected void processFocusEvent(FocusEvent e) {
	// The popup is closed before normal focus handling, and super still delivers the event to
	// focus listeners.
	if (e.getID()==FocusEvent.FOCUS_LOST) {
	    hidePopup();
	}
	super.processFocusEvent(e);
    }

    public void removeActionListener(ActionListener listner) {
	grid.removeChooserListener(listner);
    }

    public void setGrid (ColorPickerBase grid) {
	// this.grid still holds the old grid here, so the repaint listener is removed from that grid
	// before replacing it.
	if (this.grid != null)
	    removeActionListener (this);
	this.grid = grid;
	this.grid.attachTo (this);
	popup.add (this.grid);
	addActionListener (this);
    }

    public void setGridValue(int index){
	if (grid != null)
	{
	    // Marks the layout stale because the preferred size can depend on the grid.
	    grid.setAnchorIndex(index);
	    invalidate();
	}
    }

    public void showPopup() {
	if (!popup.isVisible()) {
	    // The flag keeps stateChanged from also showing the popup; y = getHeight() places it
	    // directly below the button.
	    suppressEvents = true;
	    setSelected (true);
	    popup.show (this, 0, getHeight());
	    suppressEvents = false;
	}
    }

    public void stateChanged(ChangeEvent event) {
	// Only user-driven changes reach here: a selected button opens the popup below itself and a
	// deselected one closes it.
	if (!suppressEvents) {
	    if (isSelected()) {
		if (!popup.isVisible())
		    popup.show (this, 0, getHeight());
	    } else {
		if (popup.isVisible())
		    popup.setVisible (false);
	    }
	}
    }

}
