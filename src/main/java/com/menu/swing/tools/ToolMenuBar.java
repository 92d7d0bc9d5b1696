/*
 * Menu bar that implements MenuContainer with JMenuBar calls, adding SubMenus and reading menus
 * back by index. It holds no loose items: addItem returns null, addSeparator does nothing, and
 * getMenuId is -1.
 */
package com.menu.swing.tools;

import java.awt.Component;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ToolMenuBar extends JMenuBar implements MenuContainer
{
  public ToolMenuBar()
  {
  }

  public SubMenu addSubMenu(SubMenu menu)
  {
	return (SubMenu)add(menu);
  }

  public JMenuItem addItem(JMenuItem item) { return null; }
  public void addSeparator() {}
  public int getMenuId() { return -1; }

  public JMenuItem getItem(int index) { return getMenu(index); }
  public int getItemCount() { return getMenuCount(); }
  public Component getMenuComponent(int index) { return getComponent(index); }
  public int getMenuComponentCount() { return getComponentCount(); }
} // class ToolMenuBar
