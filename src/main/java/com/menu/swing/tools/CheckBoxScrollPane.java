/*
 * Shows a column of check boxes, one per grid row, on a white panel inside this scroll pane, and
 * relays the panel's action events to outside listeners. The panel sizes the viewport to rowCount
 * rows, taking the first box's preferred height as the height of every row. Its unit scrolling
 * snaps the top edge to row boundaries. The outer methods delegate to the panel, with box indices
 * counted in insertion order.
 */
package com.menu.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class CheckBoxScrollPane extends JScrollPane {

    class CheckBoxPanel extends JPanel implements Scrollable,
		ActionListener {

	/**
	 * Number of rows the viewport shows; it starts at 4 and drives both the viewport height and
	 * fillRows.
	 */
	int rowCount;
	ListenerBinder layout = new ListenerBinder();
	Vector listeners;

	CheckBoxPanel() {
	    setBackground(Color.white);
	    rowCount = 4;
	    listeners = new Vector();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    fireActionPerformed(e);
	}

	public void addActionListener(ActionListener l) {
	    listeners.addElement(l);
	}

	public void addCheckBox(String label) {
	    JCheckBox check = new JCheckBox(label);
	    check.setOpaque(false);
	    // The new box goes in column 0 at the row equal to the current count, so boxes stack in
	    // insertion order and a component's index equals its row.
	    layout.addToGridCell(this, this, check, 0, getCheckBoxCount());
	}

	public void fillRows() {
	    int count = getCheckBoxCount();
	    // Acts only when there are between 1 and rowCount-1 boxes; with none, or with the viewport
	    // already full, the layout is left as is.
	    if (count == 0 || count >= rowCount) {
		return;
	    }
	    JCheckBox last = getCheckBox(count - 1);
	    // The last box is removed and then added again in the same cell, so the layout takes the
	    // different constraints passed below.
	    layout.removeFromGrid(this, this, last);

	    layout.addToGrid(this, this, last, 0, count - 1, 0, 0, 10,
		    10, 0, 0, new Insets(0, 0, 0, 0), 0, 18);

	}

	public void fireActionPerformed(ActionEvent e) {
	    int c = listeners.size();
	    for (int i = 0; i < c; i++) {
		ActionListener l = (ActionListener) listeners.elementAt(i);
		l.actionPerformed(e);
	    }
	}

	public Point getCheckBoxLocation(int index) {
	    if (index >= 0 && index < getCheckBoxCount()) {
		return getCheckBox(index).getLocation();
	    }
	    return null;
	}

	public int getFirstVisibleIndex() {
	    Point p = getVisibleRect().getLocation();
	    return getIndexAt(p);
	}

	public Insets getInsets() {
	    // Fixed 5-pixel left and right margins, with no top or bottom margin.
	    Insets i = new Insets(0, 5, 0, 5);
	    return i;
	}

	public JCheckBox getCheckBox(int index) {
	    return (JCheckBox) getComponent(index);
	}

	public int getCheckBoxCount() {
	    return getComponentCount();
	}

	public Dimension getPreferredScrollableViewportSize() {
	    Dimension d = getPreferredSize();
	    if (getCheckBoxCount() > 0) {
		// With 20-pixel boxes and rowCount 4 the viewport asks for 80 pixels; with no boxes the
		// full preferred height is kept.
		int height = getCheckBoxHeight() * rowCount;
		d.height = height;
	    }
	    return d;
	}

	public int getCheckBoxHeight() {
	    if (getCheckBoxCount() > 0) {
		JCheckBox check = getCheckBox(0);
		int h = check.getPreferredSize().height;
		return h;
	    }
	    return 0;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
		int orientation, int direction) {
	    if (orientation == SwingConstants.VERTICAL) {
		return visibleRect.height;
	    } else {
		return visibleRect.width;
	    }
	}

	public boolean getScrollableTracksViewportHeight() {
	    if (getParent() instanceof JViewport) {
		int parentHeight = ((JViewport) getParent()).getHeight();
		int panelHeight = getPreferredSize().height;
		// The panel stretches to fill a taller viewport and scrolls only when its preferred height
		// is larger than the viewport.
		return parentHeight > panelHeight;
	    }
	    return false;
	}

	public boolean getScrollableTracksViewportWidth() {
	    if (getParent() instanceof JViewport) {
		int parentWidth = ((JViewport) getParent()).getWidth();
		int panelWidth = getPreferredSize().width;
		return parentWidth > panelWidth;
	    }
	    return false;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
		int orientation, int direction) {
	    if (orientation == SwingConstants.HORIZONTAL) {
		Font f = getFont();
		return (f != null) ? f.getSize() : 1;
	    }
	    int firstIndex = getFirstVisibleIndex();
	    if (firstIndex == -1) {
		return 0;
	    }
	    // Get the visible checkbox
	    Point loc = getCheckBoxLocation(firstIndex);
	    int h = getCheckBoxHeight();
	    if (direction > 0) {
		// Scrolling down moves the top to the next row boundary: with 20-pixel rows, a view top at
		// 45 lies 5 pixels into the row at 40, so 15 is returned and the top reaches 60.
		int y = (visibleRect.y - loc.y);
		return h - y;
	    }
	    // direction <= 0
	    if (loc.y == visibleRect.y) {
		// Aligned to a row: scroll up a full row if there is one
		if (firstIndex == 0)
		    return 0;
		Point prevLoc = getCheckBoxLocation(firstIndex - 1);
		if (prevLoc == null)
		    return 0;
		return h;
	    }
	    // When scrolling up from inside a row, the offset into that row is returned, e.g. 5 to go
	    // from 45 back to 40.
	    return (visibleRect.y - loc.y);
	}

	public int getIndexAt(Point loc) {
	    int h = getCheckBoxHeight();
	    if (h > 0) {
		// Every row is taken to be as tall as the first box: y 45 with height 20 gives index 2.
		return loc.y / h;
	    }
	    return -1;
	}

	public void removeActionListener(ActionListener l) {
	    listeners.removeElement(l);
	}

	public void requestFocus() {

	    if (getCheckBoxCount() > 0) {
		JCheckBox cb = getCheckBox(0);
		cb.requestFocus();
	    }
	}

    }

    CheckBoxPanel panel;

    public CheckBoxScrollPane() {
	panel = new CheckBoxPanel();
	setViewportView(panel);
    }

    public void addActionListener(ActionListener l) {
	panel.addActionListener(l);
    }

    public void addCheckBox(String label) {
	panel.addCheckBox(label);
    }

    public void fillRows() {
	panel.fillRows();
    }

    public boolean isChecked(int index) {
	// The index must lie in 0 to count-1, or getComponent throws ArrayIndexOutOfBoundsException.
	JCheckBox c = panel.getCheckBox(index);
	return c.isSelected();
    }

    public void removeActionListener(ActionListener l) {
	panel.removeActionListener(l);
    }

    public void requestFocus() {
	panel.requestFocus();
    }

    public void setChecked(int index, boolean state) {
	JCheckBox c = panel.getCheckBox(index);
	c.setSelected(state);
    }

    public void setRowCount(int c) {
	// Only stores the value; it takes effect at the next size query or fillRows call.
	panel.rowCount = c;
    }

}
