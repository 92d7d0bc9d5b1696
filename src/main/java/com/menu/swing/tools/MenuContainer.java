/*
 * Lets MenuBuilder fill and refresh a SubMenu or a ContextMenu the same way; indexes count
 * separators too.
 */
package com.menu.swing.tools;

import java.awt.Component;

import javax.swing.JMenuItem;

public
interface MenuContainer {
    SubMenu addSubMenu(SubMenu aSubMenu);
    JMenuItem addItem(JMenuItem aMenuItem);
    void addSeparator();
    int getMenuId();
    JMenuItem getItem(int aComponentIndex);
    int getItemCount();
    Component getMenuComponent(int i);
    int getMenuComponentCount();
}
