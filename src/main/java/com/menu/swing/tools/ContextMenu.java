/*
 * A popup menu that MenuBuilder fills through the MenuContainer methods. Each time it is about to
 * show, updateItems asks the callback for fresh labels, enablement and accelerators. When it is
 * hidden or cancelled, the accelerators of its ActionMenuItems are cleared. A typed key that
 * matches a submenu's mnemonic opens that submenu.
 */
package com.menu.swing.tools;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ContextMenu extends JPopupMenu implements MenuContainer, PopupMenuListener {
    /**
     * Passed to the callback's beginUpdate and endUpdate during updateItems.
     */
    public int menuId;
    public MenuCallback callback;


    /**
     * Listens to itself, so show and hide events reach the handlers below.
     */
    public ContextMenu() {
        addPopupMenuListener(this);
    }


    public SubMenu addSubMenu(SubMenu aSubMenu) {
        return (SubMenu) add(aSubMenu);
    }
    public JMenuItem addItem(JMenuItem aMenuItem) {
        return add(aMenuItem);
    }
    public void addSeparator() {
        super.addSeparator();
    }

    public int getMenuId() {
        return menuId;
    }
    
    public JMenuItem getItem(int aComponentIndex) {
        // Indexes count every component, including separators, which is why non-menu-item
        // components give null.
        Component octopus = getComponent(aComponentIndex);
        if (octopus instanceof JMenuItem) {
            return (JMenuItem) octopus;
        }
        return null;
    }
    /**
     * Includes separators, so the count matches the indexes used by getItem.
     */
    public int getItemCount() {
        return getComponentCount();
    }
    public Component getMenuComponent(int i) {
        return getComponent(i);
    }
    public int getMenuComponentCount() {
        return getComponentCount();
    }

    // handlers

    public void popupMenuCanceled(PopupMenuEvent event) {
        // Only ActionMenuItem accelerators are cleared; check and radio items keep theirs.
        MenuBuilder.clearAccelerators(this);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
        MenuBuilder.clearAccelerators(this);
    }

    public void
    popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // Runs the refresh before the popup appears, so the items show the callback's current
        // state.
        MenuBuilder.updateItems(this, this.callback);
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
                // Walks from the last item to the first and clicks every enabled, visible submenu
                // whose mnemonic matches without regard to case, not only the first match.
                while (n-- > 0) {
                    JMenuItem item = getItem(n);
                    if (item instanceof JMenu) {
                        JMenu subMenu = (JMenu) item;
                        if ((Character.toUpperCase((char) subMenu.getMnemonic()) == Character
                                .toUpperCase(keyChar)) && subMenu.isEnabled() && subMenu.isVisible()) {
                            subMenu.doClick();
                            isConsumed = true;
                        }
                    }
                }
            }
        }
        // Keys that opened no submenu get the popup's default handling.
        if (!isConsumed)
            super.processKeyEvent(ev);
    }

}
