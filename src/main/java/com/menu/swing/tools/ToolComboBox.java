/*
 * Toolbar combo box that forwards user actions to a MenuCallback with listenerId while muting its
 * own programmatic changes. The suppressEvents counter is raised by addItem, addItems, selectIndex
 * and beginUpdate, and actionPerformed forwards nothing while it is above zero. Because it is a
 * counter, nested updates stack.
 */
package com.menu.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ToolComboBox extends JComboBox
{
  public int listenerId;
  public MenuCallback listener;
  protected int suppressEvents;
  /**
   * Last editor value forwarded, used to drop a repeated identical event.
   */
  private Object lastItem;

  public ToolComboBox(MenuCallback listener,int listenerId,String text)
  {
	this.listener = listener;
	this.listenerId = listenerId;
	setToolTipText(text);

	addActionListener(this);
  } // ToolComboBox

  public void actionPerformed(ActionEvent e)
  {
	if (listener != null && suppressEvents == 0)
	{
	  // This next part filters redundant events.
	  if (e.getSource() != this)
	  {
		// For events from another source, such as the editor, an item equal to the last one is
		// dropped; the first event always passes because lastItem starts null.
		Object item = getEditor().getItem();
		if (lastItem != null && (lastItem == item || lastItem.equals(item)))
		  return;
		lastItem = item;
	  }
	  listener.onItemAction(listenerId,0,this);
	}
  } // actionPerformed

  public void addItem(Object obj)
  {
	suppressEvents += 1;
	super.addItem(obj);
	suppressEvents -= 1;
  }

  public void addItems(Object obj[])
  {
	suppressEvents += 1;
	// A null or empty array changes nothing.
	if (obj != null && obj.length > 0)
	{
	  if (getItemCount() != 0)
	  {
		for (int i = 0; i < obj.length; ++i)
		  super.addItem(obj[i]);
	  }
	  else
	  {
		// an empty box gets a new model holding all items at once
		setModel(new DefaultComboBoxModel(obj));
	  }
	}

	suppressEvents -= 1;
  }

  /**
   * Each call must be paired with endUpdate; events resume only when the count returns to 0.
   */
  public int beginUpdate() { return ++suppressEvents; }
  public int endUpdate() { return --suppressEvents; }

  public int indexOfItem(Object obj)
  {
	if (obj != null)
	{
	  int count = getItemCount();
	  for (int i = 0; i < count; ++i)
	  {
		// Matches with equals and returns the first index found, or -1 for null or no match.
		if (obj.equals(getItemAt(i)))
		  return i;
	  }
	}
	return -1;
  } // indexOfItem

  public void selectIndex(int index)
  {
	beginUpdate();
	setSelectedIndex(index);
	endUpdate();
  } // selectIndex

  public Dimension getPreferredSize()
  {
	if (isVisible())
		return super.getPreferredSize();
	else
		return new Dimension(0, 0);
  }
  
  public String getEditorText()
  {
	String text = null;
	Object obj = getEditor().getItem();
	if (obj instanceof String)
	{
	  text = (String)obj;
	  // Empty text or a non-String item gives null.
	  if (text.length() < 1)
		text = null;
	}
	return text;
  } // getEditorText

}
