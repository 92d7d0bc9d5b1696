/*
 * A JMenu that MenuBuilder fills through the MenuContainer methods. When the menu is selected,
 * updateItems refreshes its items through the callback. When it is deselected or cancelled, the
 * accelerators of its ActionMenuItems are cleared. A typed key matching a child submenu's mnemonic
 * opens that submenu, as in ContextMenu. MenuBuilder sets callback and menuId when it reads the
 * submenu record.
 */
package com.menu.swing.tools;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu that updates the accelerator keys and enablement of its items
 * when it is selected.
 */
public class 
SubMenu extends JMenu implements MenuContainer, MenuListener {
    public MenuCallback callback;
    /**
     * Passed to beginUpdate and endUpdate when this menu refreshes.
     */
    public int menuId;


    public
    SubMenu() {
        // Listens to itself, so selection events reach the handlers below.
        addMenuListener(this);
    }


    public SubMenu
    addSubMenu(SubMenu aSubMenu) {
        return (SubMenu) add(aSubMenu);
    }
    public JMenuItem
    addItem(JMenuItem aMenuItem) {
        return add(aMenuItem);
    }
    public void
    addSeparator() {
        super.addSeparator();
    }

    public int
    getMenuId() {
        return menuId;
    }
    public JMenuItem
    getItem(int aComponentIndex) {
        // JMenu gives null at indexes holding separators, which the callers check for.
        return super.getItem(aComponentIndex);
    }
    public int
    getItemCount() {
        return super.getItemCount();
    }
    public Component
    getMenuComponent(int i) {
        return super.getMenuComponent(i);
    }
    public int
    getMenuComponentCount() {
        return super.getMenuComponentCount();
    }

    // pass typed mnemonics on to our submenus
    public void
    processKeyEvent(KeyEvent ev) {
        // ignore key events while Alt is held
        int mods = ev.getModifiers();
        if ((mods & 8) != 0)
            return;
        boolean isConsumed = false;
        if (ev.getID() == KeyEvent.KEY_TYPED) {
            char keyChar = ev.getKeyChar();
            if (keyChar != '\uFFFF') {
                int n = getItemCount();
                // Scans from the last item to the first and clicks every enabled, visible child
                // menu whose mnemonic matches without regard to case.
                while (n-- > 0) {
                    JMenuItem item = getItem(n);
                    if (item instanceof JMenu) {
                        JMenu subMenu = (JMenu) item;
                        if ((Character.toUpperCase((char) subMenu.getMnemonic()) == Character.toUpperCase(keyChar)) && subMenu.isEnabled() && subMenu.isVisible()) {
                            subMenu.doClick();
                            isConsumed = true;
                        }
                    }
                }
            }
        }
        // Keys that opened no submenu get JMenu's default handling.
        if (!isConsumed)
            super.processKeyEvent(ev);
    }

    // handlers

    public void menuCanceled(MenuEvent event) {
        MenuBuilder.clearAccelerators(this);
    }

    public void menuDeselected(MenuEvent event) {
        // Only ActionMenuItems lose their accelerators; the next selection puts them back through
        // updateItems.
        MenuBuilder.clearAccelerators(this);
    }

    public void menuSelected(MenuEvent event) {
        // Refreshing on selection means the callback's state is read each time the menu opens.
        MenuBuilder.updateItems(this, this.callback);
    }


}
