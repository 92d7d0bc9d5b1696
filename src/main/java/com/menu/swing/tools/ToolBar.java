/*
 * Toolbar holding PushToolButton, ToggleToolButton and ToolComboBox items that gives its buttons
 * one shared size and pulls their state from a MenuCallback. Buttons call computeButtonSize from
 * getPreferredSize. updateButtonStates asks listener.updateItemState about each item and applies
 * only the values that changed.
 */
package com.menu.swing.tools;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JToolBar;

public class ToolBar extends JToolBar
{
  public MenuCallback listener;
  /**
   * Static, so one cached size is shared by every ToolBar; a zero width or height means not yet
   * computed.
   */
  private static Dimension maxButtonSize = new Dimension(0,0);

  Dimension computeButtonSize(Component requestor)
  {
	// Computed only while the cache is zero. Only base preferred sizes are read, including the
	// requesting button's, which avoids recursing back into its own getPreferredSize.
	if (maxButtonSize.height == 0 || maxButtonSize.width == 0)
	{
	  // Scans every component and takes the width and height maxima separately: base sizes 24 by
	  // 22 and 26 by 20 give 26 by 22. Other component kinds are ignored.
	  int index = getComponentCount();
	  while (index-- > 0)
	  {
		Component comp = getComponent(index);
		if (comp != null)
		{
		  Dimension size = null;
		  if (comp instanceof PushToolButton)
		  {
			size = ((PushToolButton)comp).getBasePreferredSize();
		  }
		  else if (comp instanceof ToggleToolButton)
		  {
			size = ((ToggleToolButton)comp).getBasePreferredSize();
		  }
		  if (size != null)
		  {
			if (size.width > maxButtonSize.width)
			{
			  maxButtonSize.width  = size.width;
			}
			if (size.height > maxButtonSize.height)
			{
			  maxButtonSize.height = size.height;
			}
		  }
		}
	  }
	}
	// Callers get the shared cache object itself.
	return maxButtonSize;
  } // computeButtonSize

  public void updateUI()
  {
	super.updateUI();
	if (maxButtonSize != null)
	{
	  // Zeroing the cache makes the next size request recompute after a look-and-feel change.
	  maxButtonSize.width  = maxButtonSize.height = 0;
	}
  } // updateUI

  public void updateButtonStates()
  {
	if (listener == null)
	  return;

	// One ActionState is reused for all components, so each of its fields is reset before each
	// callback.
	ActionState state = new ActionState();
	int index = getComponentCount();
	while (index-- > 0)
	{
	  Component component = getComponent(index);
	  if (component instanceof PushToolButton)
	  {
		PushToolButton button = (PushToolButton)component;
	  	state.id = button.buttonId;
	  	state.label = null;
	 	 state.mnemonic = 0;
	  	state.lines = null;
	  	// Enabled starts false, so an item ends up disabled unless the callback turns it on.
	  	state.enabled = false;
		state.visible = true;
		state.icon = button.getIcon();
		state.index = 0;
		state.selected = false;

		listener.updateItemState(state, button);

		if (state.enabled != button.isEnabled())
		{
		  button.setEnabled(state.enabled);
		}
		if (state.visible != button.isVisible())
		{
		  button.setVisible(state.visible);
		}
		if (state.icon != button.getIcon())
		{
		  button.setIcon(state.icon);
		}
	 } // PushToolButton
	 else if (component instanceof ToggleToolButton)
	 {
		ToggleToolButton button = (ToggleToolButton)component;
		state.id = button.buttonId;
		state.label = null;
		state.mnemonic = 0;
		state.lines = null;
		state.enabled = false;
		state.visible = true;
		state.icon = button.getIcon();
		state.index = 0;
		// A toggle's current selection goes to the callback, which may keep or change it.
		state.selected = button.isSelected();

		listener.updateItemState(state, button);

		if (state.enabled != button.isEnabled())
		{
		  button.setEnabled(state.enabled);
		}
		if (state.visible != button.isVisible())
		{
		  button.setVisible(state.visible);
		}
		if (state.icon != button.getIcon())
		{
		  button.setIcon(state.icon);
		}
		if (state.selected != button.isSelected())
		{
		  button.setSelected(state.selected);
		}
	  } // ToggleToolButton
	  else if (component instanceof ToolComboBox)
	  {
		ToolComboBox button = (ToolComboBox)component;
		state.id = button.listenerId;
		Object obj = button.getSelectedItem();
		state.label = (obj instanceof String) ? (String)obj : null;
		state.mnemonic = 0;
		state.lines = null;
		state.enabled = false;
		state.visible = true;
		state.icon = null;
		// The callback can return a new index, or -2 to put its label text in the editor.
		state.index = button.getSelectedIndex();
		state.selected = false;

		listener.updateItemState(state, button);

		if (state.enabled != button.isEnabled())
		{
		  button.setEnabled(state.enabled);
		}
		if (state.visible != button.isVisible())
		{
		  button.setVisible(state.visible);
		}
		// Index -2 means "show state.label in the editor". The text must not be null, or equals
		// throws.
		if (state.index == -2)
		{
		  if (!state.label.equals((String)button.getEditor().getItem()))
		  {
			// selectIndex mutes the box's own events, so this sync is not reported back as a user
			// action.
			button.selectIndex(-1);
			button.getEditor().setItem(state.label);
		  }
		}
		else if (state.index != button.getSelectedIndex())
		{
		  button.selectIndex(state.index);
		}
	  } // ToolComboBox
	}
  } // updateButtonStates
} // class ToolBar
