/*
 * Toolbar toggle button that behaves like PushToolButton but keeps a selected state. Clicks go to
 * the MenuCallback with buttonId, and ToolBar.updateButtonStates syncs the selection from the
 * callback.
 */
package com.menu.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class ToggleToolButton extends JToggleButton implements ActionListener
{
  public ToolBar toolBar;
  public int buttonId;
  public MenuCallback listener;
  Icon disabledIcon;
  Icon disabledSelectedIcon;

  public ToggleToolButton(ToolBar toolBar,MenuCallback listener,int buttonId,String tooltip,Icon icon)
  {
	this.toolBar = toolBar;
	this.listener = listener;
	this.buttonId = buttonId;

	setToolTipText(tooltip);
	setIcon(icon);

	addActionListener(this);
  } // ToggleToolButton

  public void actionPerformed(ActionEvent e)
  {
	// Swing flips the selection before firing the action, so the callback sees the new state.
	if (listener != null)
	{
	  listener.onItemAction(buttonId,0,this);
	}
  } // actionPerformed

  public Icon getDisabledIcon()
  {
	// Built on first request and kept until setIcon changes the icon.
	if (disabledIcon == null)
	  return disabledIcon = ImageLoader.createDisabledIcon(this);
	return disabledIcon;
  }

  public Icon getDisabledSelectedIcon()
  {
	if (disabledSelectedIcon == null)
	  return disabledSelectedIcon = ImageLoader.createDisabledSelectedIcon(this);
	return disabledSelectedIcon;
  }

  public Dimension getPreferredSize()
  {
	// A hidden button takes no space; otherwise the toolbar's shared largest size keeps toggle and
	// push buttons equal.
	if (isVisible())
	{
	  if (toolBar == null)
		return super.getPreferredSize();
	  else
		return toolBar.computeButtonSize(this);
	}
	else
	{
	  return new Dimension(0,0);
	}
  }

  public Dimension getBasePreferredSize()
  {
	return super.getPreferredSize();
  }

  // Drops the cached disabled icons when the icon changes.
  public void setIcon(Icon icon)
  {
	if (icon != getIcon())
	{
	  disabledIcon = disabledSelectedIcon = null;
	  super.setIcon(icon);
	}
  }
}
