package com.menu.swing.tools;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.StringComparator;
import com.elrevia.util.TextBuffer;

import java.util.EventListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * A list which can optionally sort the data.
 * <p>
 * This class functions as a convenience wrapper for JList and DefaultListModel.
 */

public class SortableList extends JScrollPane {

    JList  list;
    DefaultListModel model;

    private boolean ignoreCase = true;
    private boolean sorted;
    private TextBuffer keyA;
    private TextBuffer keyB;
    private StringComparator comparator;

    /**
     * Construct a SortableList.
     * The sorting is set to false and ignoreCase to true.
     * <p>
     * To optionally sort the data, call configure (... ) with the appropriate arguments.
     */
    public SortableList()  {
	setViewportView (list=new JList());
	setModel (model=new DefaultListModel());
	keyA = new TextBuffer();
	keyB = new TextBuffer();
    }

    /**
     * Append an item to the end of the list. <BR>
     * If keys are being sorted, insert the string in its correct position.
     *
     */
    public void addItem(String d)  {
	if (sorted)
	    insertSorted (d);
	else
	    model.addElement(d);
    }

    /**
     * Sets this list to pass selection events to a ListSelectionListener.
     */

    public void addSelectionListener(EventListener e)  {
	list.addListSelectionListener((ListSelectionListener)e);
    }

    /**
     * Linear insertion keeps the model ordered. A new item goes before the first existing item
     * that compares greater, so equal items keep their order of arrival. This needs a comparator,
     * which configure or setComparator provides.
     */
    private void insertSorted (String d) {
	keyA.set (d);
	int count = model.getSize();
	for (int i=0; i < count; i++) {
	    keyB.set ((String)model.getElementAt (i));
	    if (comparator.compare (keyA.chars, keyA.count, keyB.chars, keyB.count, ignoreCase) < 0) {
		model.insertElementAt (d, i);
		return;
	    }
	}
	model.addElement(d);
    }

    /**
     * Ensure the specified index is visible. This method acts by scrolling any
     * enclosing scroll panes as required.
     *
     * @param index  the index to make visible
     */
    public void ensureVisible(int index)   {
	list.ensureIndexIsVisible(index);
    }

    /**
     * Get the item at the specified index.
     */

    public String getItem(int i)  {
	return (String)model.getElementAt(i);
    }

    /**
     * @return the number of elements in the list.
     */
    public int getCount() {
	return model.getSize();
    }

    /**
     * Find the index of the specified String.
     *
     * @param s string to search for
     *
     * @return the index of the specified String, or -1 if it does not exist.
     */

    public int indexOf (String s)  {
	if (s != null) {
	    // With a comparator, lookup uses locale comparison and honours ignoreCase. Without one it
	    // falls back to exact String.equals.
	    if (comparator != null) {
		keyA.set (s);
		int count = model.getSize();
		for (int i=0; i < count; i++) {
		    keyB.set (getItem (i));
		    if (comparator.compare (keyA.chars, keyA.count, keyB.chars, keyB.count, ignoreCase) == 0)
			return i;
		}
		return -1;
	    } else {
		int count = getCount();
		for (int i=0; i < count; i++) {
		    if (s.equals (getItem(i)))
			return i;
		}
		return -1;
	    }
	} else
	    return -1;
    }

    public JList getList() {
	return list;
    }

    public int getSelectedIndex() {
	return list.getSelectedIndex();
    }

    public int [] getSelectedIndices() {
	return list.getSelectedIndices();
    }

    public String getSelectedValue() {
	return (String) list.getSelectedValue();
    }

    /**
     * Remove all elements from the list.
     */

    public void clear()  {
	if (getCount() > 0)
	    model.removeAllElements();
    }


    /**
     * Remove the specified string from the list.
     */

    public void removeItem(String s)   {
	model.removeElement (s);
    }

    /**
     * Remove the item at the specified index.
     *
     */

    public void removeItemAt(int i)   {
	model.removeElementAt(i);
    }

    /**
     * Removes this list's responsibility for passing selection events to a ListSelectionListener.
     */

    public void removeSelectionListener(EventListener e)  {
	list.removeListSelectionListener((ListSelectionListener)e);
    }


    public void requestFocus() {
	list.requestFocus();
    }

    public void setEnabled (boolean b) {
	super.setEnabled (b);
	list.setEnabled (b);
    }

    /**
     * Set the comparator to compare strings according to the specified locale.
     *
     * @param ignoreCase whether or not to ignore the case of the strings when comparing
     * @param group  the Group to get the locale from
     */


    public void setComparator (boolean ignoreCase, Group group) {
	int languageID = group.getLcid();
	int countryID  = group.getFormatLcid();
	comparator = LocaleUtil.factory.createComparator (group, languageID, countryID);
	this.ignoreCase = ignoreCase;
    }

    /**
     * Set the elements of the list to the specified values.
     * Any previous values are cleared before setting the new values.
     *
     * @param list the vector of new elements for the list.
     */

    public void setItems (Vector list) {
	Object [] a = new Object [list.size()];
	list.copyInto (a);
	setItemArray (a);
    }

    public void setItemArray (Object [] d) {
	clear();
	// A fresh model is filled before it is attached, so the list fires no per-item events.
	// insertSorted writes to this.model, so the field must be replaced before the loop.
	model = new DefaultListModel();
	for (int i=0; i < d.length; i++) {
	    if (sorted)
		insertSorted ((String) d [i]);
	    else
		model.addElement (d [i]);
	}
	setModel (model);
    }

    public void setModel (DefaultListModel model) {
	JList l = this.list;
	l.setModel (this.model=model);
    }
     public void setSelectedIndex (int index) {
	if (index == -1)
	    list.clearSelection();
	else {
	    list.setSelectedIndex (index);
	    list.ensureIndexIsVisible (index);
	}
    }

    /**
     * Select the specified item if it is in the list. <BR>
     * If s is null or empty, or not found, then the selection is cleared.
     * Only the first occurance is scrolled to if it is a multiple selection list.
     *
     * @param s the item to select
     * @returns whether the specified item exists in the list or not, <BR>
     *    always returns true if the parameter s is null or empty
     */

    public boolean selectItem (String s) {
	if (s != null && s.length() >= 1) {
	    // An item that is already selected returns early, so the selection and scroll position
	    // stay untouched.
	    if (s.equals (getSelectedValue()))
		return true;
	    int select = indexOf (s);
	    setSelectedIndex (select);
	    if (select < 0)
		return false;
	    return true;
	} else {
	    // A null or empty argument clears the selection but still reports success.
	    list.clearSelection();
	    return true;
	}
    }

    public void configure (
			boolean sortAlphabetical,
			boolean ignoreCase,
			Group group
			) {
	// This only affects later additions and setItemArray. Items already in the list are not
	// re-sorted.
	sorted = sortAlphabetical;
	setComparator (ignoreCase, group);
    }

}
