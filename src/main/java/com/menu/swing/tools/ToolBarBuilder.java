/*
 * Builds a ToolBar from the link entries of a resource id, turning each entry read into a push or
 * toggle button, a separator or a combo box, in resource order. createToolBar sets itemIterator
 * and has to precede buildButtons, which reads it to the end.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.Lookup;
import com.elrevia.util.RscEntry;
import com.elrevia.util.TextBuffer;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

public class ToolBarBuilder extends Obj implements Lookup
{
  // Members
  protected RscEntry itemIterator;
  protected Resources resources;
  protected TextBuffer cache = new TextBuffer();
  protected ImageIcon defaultIcon;

  public ToolBarBuilder(Group parent)
  {
	this.resources = Resources.getResources(parent);

	// Fallback icon for items whose own icon fails to load.
	this.defaultIcon = ImageLoader.loadIcon(resources,555);
  }

  public ToolBar createToolBar(MenuCallback listener,int baseResId)
  {
	itemIterator = resources.getLinkEntries(baseResId, baseResId);
	itemIterator.validate();

	ToolBar toolBar = new ToolBar();
	toolBar.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
	toolBar.setFloatable(false);
	toolBar.listener = listener;

	buildButtons(toolBar,listener);

	return toolBar;
  } // createToolBar

  public void buildButtons(ToolBar toolBar,MenuCallback listener)
  {
	while (itemIterator.readNext())
	{
	  // Kind 1 makes a button, kind 4 a separator and kind 5 a combo box; other kinds are skipped.
	  switch (itemIterator.kind)
	  {
		case 1:
		{
			ImageIcon icon = ImageLoader.loadIcon(resources,(int)itemIterator.key);
			if (icon == null)
				icon = defaultIcon;
			AbstractButton button;
			// Bit 2 of extra picks a toggle button; otherwise a push button is made.
			if ((itemIterator.extra & 2) != 0)
			{
				button = new ToggleToolButton(toolBar,listener,(int)itemIterator.key,itemIterator.text,icon);
			}
			else
			{
				button = new PushToolButton(toolBar,listener,(int)itemIterator.key,itemIterator.text,icon);

			}
			button.setMargin(new java.awt.Insets(1,1,1,1));
			// Mouse clicks on toolbar items do not request focus.
			button.setRequestFocusEnabled(false);
			toolBar.add(button);
		} break;

		case 4:
		{
		  toolBar.addSeparator();
		} break;

		case 5:
		{
		  ToolComboBox comboBox = new ToolComboBox(listener,(int)itemIterator.key,itemIterator.text);
		  comboBox.setRequestFocusEnabled(false);
		  // Bit 1 of extra makes the combo editable.
		  if ((itemIterator.extra & 1) != 0)
		  {
			comboBox.setEditable(true);
		  }
		  toolBar.add(comboBox);
		} break;

		default:
		{
		  ; // do nothing for any other item
		} break;
	  } // switch
	}
  } // buildButtons
} // ToolBarBuilder
