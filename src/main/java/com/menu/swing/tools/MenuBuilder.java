/*
 * Builds Swing menus from menu records read out of resource link entries. buildMenu and
 * buildPopupMenu set the shared reader and key map, then addItems reads records recursively: kind
 * 1 adds an item, 2 opens a submenu, 3 adds items counted by the callback, 4 adds a separator, and
 * 0 closes the current level. Because reader and keyMap are instance fields used through the
 * recursion, one builder builds one menu at a time. SubMenu and ContextMenu call updateItems when
 * shown, to refresh items through the callback and hide redundant separators, and
 * clearAccelerators when hidden.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.elrevia.util.Group;
import com.elrevia.util.Lookup;
import com.elrevia.util.Obj;
import com.elrevia.util.RscEntry;
import com.elrevia.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public
class MenuBuilder extends Obj implements Lookup {
    protected RscEntry reader;
    protected Resources resources;
    protected AcceleratorMap keyMap;
    protected TextBuffer buffer;
    protected ImageIcon placeholderIcon;
    /**
     * Static and captured from the first separator seen, so every menu shares one separator size.
     */
    private static Dimension separatorSize = null;
    private static final Dimension zeroSize = new Dimension(0, 0);

    public
    MenuBuilder(Group userGroup) {
        super();
        this.buffer = new TextBuffer();
        this.resources = Resources.getResources(userGroup);
        // May be null when the resource has no bytes, because loadIcon then returns null.
        this.placeholderIcon = ImageLoader.loadIcon(this.resources, 555);
    }

    public ToolMenuBar
    buildMenu(MenuCallback cb, int type, int id, AcceleratorMap keyMap) {
        this.reader = this.resources.getLinkEntries(type, id);
        this.keyMap = keyMap;
        // Prepares the reader before the first readNext in addItems.
        this.reader.validate();
        ToolMenuBar toolBar = new ToolMenuBar();
        this.addItems(toolBar, cb, false);
        return toolBar;
    }

    public ContextMenu
    buildPopupMenu(MenuCallback cb, int type, int id) {
        this.reader = this.resources.getLinkEntries(type, id);
        // A popup therefore gets keystrokes only later, when updateItems reads them from the
        // callback's key map.
        this.keyMap =
                null; // no keyboard accelerators on popup menu items
        this.reader.validate();
        ContextMenu popupMenu = new ContextMenu();
        popupMenu.callback = cb;
        this.addItems(popupMenu, cb, true);
        return popupMenu;
    }

    /**
     * Reads records until a kind 0 record or the end of the reader. usedIcons is local, so each
     * level decides on its own placeholders. When the reader runs out without a kind 0 record, no
     * placeholders are set.
     */
    public void addItems(MenuContainer
    target, MenuCallback cb, boolean context) {
        boolean usedIcons = false;
        while (this.reader.readNext()) {
            switch (this.reader.kind) {
                case 0: {
                    // A level in which no item got an icon is left as it is. Otherwise every item
                    // without an icon gets the placeholder.
                    if (!usedIcons)
                        return;
                    // set a placeholder icon on items without icons
                    int itemCount = target.getItemCount();
                    while (itemCount-- > 0) {
                        AbstractButton item = target.getItem(itemCount);
                        // getItem gives null for separators, hence the null check.
                        if ((item != null) && (item.getIcon() == null))
                            item.setIcon(this.placeholderIcon);
                    }
                    return;
                }
                case 1: {
                    // Popup building has set keyMap to null, so popup items start without an
                    // accelerator.
                    KeyStroke keyStroke = (this.keyMap == null) ? null
                            : this.keyMap.getKeyStroke(this.reader.key);
                    // Icons are loaded only when context is true, which is the case for popups and
                    // for every submenu level, since the recursive call below always passes true.
                    ImageIcon icon = !context ? null : ImageLoader.loadIcon(this.resources, this.reader.key);
                    usedIcons |= (icon != null);
                    JMenuItem mi = null;
                    // Extra bit 2 picks a radio item and bit 1 a check item; bit 2 wins when both
                    // are set. Example: extra 3 gives a RadioMenuItem. reader.locale becomes the
                    // mnemonic and reader.lines the choices.
                    if ((this.reader.extra & 2) != 0)
                        mi = new RadioMenuItem(cb, this.reader.key, 0,
                                this.reader.text,
                                this.reader.locale,
                                this.reader.lines,
                                keyStroke,
                                icon);
                    else if ((this.reader.extra & 1) != 0)
                        mi = new CheckMenuItem(cb, this.reader.key, 0,
                                this.reader.text,
                                this.reader.locale, this.reader.lines,
                                keyStroke, icon);
                    else
                        mi = new ActionMenuItem(cb, this.reader.key, 0,
                                this.reader.text,
                                this.reader.locale,
                                this.reader.lines,
                                keyStroke, icon);

                    target.addItem(mi);
                    break;
                }
                case 2: {
                    SubMenu subMenu = new SubMenu();
                    subMenu.callback = cb;
                    subMenu.menuId = this.reader.key;
                    subMenu.setText(this.reader.text);
                    subMenu.setMnemonic(this.reader.locale);
                    if (context) {
                        // add icon to submenu
                        Image image = ImageLoader.loadImage(this
                                .resources, this.reader.key);
                        if (image != null) {
                            subMenu.setIcon(new ImageIcon(image));
                            usedIcons = true;
                        }

                    }
                    // The recursion consumes the child records up to their kind 0 record on the
                    // shared reader before the submenu is added, so the outer loop goes on after
                    // the submenu's records.
                    this.addItems(subMenu, cb, true);
                    target.addSubMenu(subMenu);
                    break;
                }
                case 3: {
                    // dynamic menu item in group
                    int n = cb.countItems(this.reader.key);
                    for (int i = 0; i < n; ++i) {
                        JMenuItem item;

                        if ((this.reader.extra & 2) != 0) {
                            item = new RadioMenuItem(cb, this.reader.key, i, null,
                                    '\0', null, null, null);
                        }
                        else {
                            item =
                                    new ActionMenuItem(cb, this.reader.key, i, null,
                                            '\0', null, null, null);
                        }

                        target.addItem(item);
                    }
                    break;
                }
                case 4: {
                    target.addSeparator();
                    break;
                }
            }
        }
    }

    /**
     * Only ActionMenuItem accelerators are removed; check and radio items keep theirs.
     */
    static void
    clearAccelerators(MenuContainer target) {
        int itemCount = target.getItemCount();
        while (itemCount-- > 0) {
            JMenuItem item = target.getItem(itemCount);
            if (item instanceof ActionMenuItem) {
                ActionMenuItem item2 = (ActionMenuItem) item;
                item2.setAccelerator(null);
            }
        }
    }

    /**
     * Order of calls: beginUpdate, refresh each item, adjust separators, endUpdate. Without a
     * callback, only accelerators are reset and separators adjusted.
     */
    static public void
    updateItems(MenuContainer aTarget, MenuCallback aCallback) {
        if (aCallback != null)
            aCallback.beginUpdate(aTarget.getMenuId());
        AcceleratorMap keyMap = (aCallback == null) ? null : aCallback.getKeyMap();
        // One template is reused for every item, so each field is reset before each call. enabled
        // and selected start false, so the callback must turn them on.
        ActionState menuItemState = (aCallback == null) ? null : new ActionState();

        int itemCount = aTarget.getItemCount();
        while (itemCount-- > 0) {
            JMenuItem menuItem = aTarget.getItem(itemCount);
            if (menuItem instanceof ActionMenuItem) {
                ActionMenuItem actionMenuItem = (ActionMenuItem) menuItem;
                if (aCallback != null) {
                    menuItemState.id = actionMenuItem.menuId;
                    menuItemState.label = actionMenuItem.label;
                    menuItemState.mnemonic = (char) actionMenuItem.getMnemonic();
                    menuItemState.lines = actionMenuItem.choices;
                    menuItemState.enabled = false;
                    menuItemState.visible = true;
                    menuItemState.icon = actionMenuItem.getIcon();
                    menuItemState.index = actionMenuItem.index;
                    menuItemState.selected = false;
                    aCallback.updateItemState(menuItemState, actionMenuItem);
                    // The callback's answers are written back to the item, so it can change the
                    // label, mnemonic, icon and visibility on each refresh.
                    actionMenuItem.setText(menuItemState.label);
                    actionMenuItem.setMnemonic(menuItemState.mnemonic);
                    actionMenuItem.setEnabled(menuItemState.enabled);
                    actionMenuItem.setVisible(menuItemState.visible);
                    actionMenuItem.setIcon(menuItemState.icon);
                }
                // A stroke from the key map wins over the item's stored default. This also puts
                // back accelerators that clearAccelerators removed.
                KeyStroke key = (keyMap == null) ? null : keyMap.getKeyStroke(actionMenuItem.menuId);
                actionMenuItem.setAccelerator((key == null) ? actionMenuItem.accelerator : key);
            }
            else if (menuItem instanceof CheckMenuItem) {
                CheckMenuItem checkMenuItem = (CheckMenuItem) menuItem;
                if (aCallback != null) {
                    menuItemState.id = checkMenuItem.menuId;
                    menuItemState.label = checkMenuItem.label;
                    menuItemState.mnemonic = (char) checkMenuItem.getMnemonic();
                    menuItemState.lines = checkMenuItem.choices;
                    menuItemState.enabled = false;
                    menuItemState.visible = true;
                    menuItemState.icon = checkMenuItem.getIcon();
                    menuItemState.index = checkMenuItem.index;
                    menuItemState.selected = false;
                    aCallback.updateItemState(menuItemState, checkMenuItem);
                    checkMenuItem.setText(menuItemState.label);
                    checkMenuItem.setMnemonic(menuItemState.mnemonic);
                    checkMenuItem.setEnabled(menuItemState.enabled);
                    checkMenuItem.setVisible(menuItemState.visible);
                    checkMenuItem.setIcon(menuItemState.icon);
                    checkMenuItem.setState(menuItemState.selected);
                }
                KeyStroke key = (keyMap == null) ? null : keyMap.getKeyStroke(checkMenuItem.menuId);
                checkMenuItem.setAccelerator((key == null) ? checkMenuItem.accelerator : key);
            }
            else if (menuItem instanceof RadioMenuItem) {
                RadioMenuItem radioMenuItem = (RadioMenuItem) menuItem;
                if (aCallback != null) {
                    menuItemState.id = radioMenuItem.menuId;
                    menuItemState.label = radioMenuItem.label;
                    menuItemState.mnemonic = (char) radioMenuItem.getMnemonic();
                    menuItemState.lines = radioMenuItem.choices;
                    menuItemState.enabled = false;
                    menuItemState.visible = true;
                    menuItemState.icon = radioMenuItem.getIcon();
                    menuItemState.index = radioMenuItem.index;
                    menuItemState.selected = false;
                    aCallback.updateItemState(menuItemState, radioMenuItem);
                    radioMenuItem.setText(menuItemState.label);
                    radioMenuItem.setMnemonic(menuItemState.mnemonic);
                    radioMenuItem.setEnabled(menuItemState.enabled);
                    radioMenuItem.setVisible(menuItemState.visible);
                    radioMenuItem.setIcon(menuItemState.icon);
                    radioMenuItem.setSelected(menuItemState.selected);
                }
                KeyStroke key = (keyMap == null) ? null : keyMap.getKeyStroke(radioMenuItem.menuId);
                radioMenuItem.setAccelerator((key == null) ? radioMenuItem.accelerator : key);
            }
        }
        /*
         * Collapse separators that are first, last, or follow
         * another separator.
         */
        int itemCount0 = aTarget.getMenuComponentCount();
        JComponent lastShown = null;
        for (int i = 0; i < itemCount0; ++i) {
            JComponent item = (JComponent) aTarget.getMenuComponent(i);

            if (item instanceof JSeparator) {
                // Read before any separator is resized, so the natural size is captured.
                if (separatorSize == null) // get preferred separator size
                    separatorSize = item.getPreferredSize();

                if ((lastShown == null) || (lastShown instanceof JSeparator)) {
                    item.setPreferredSize(zeroSize);
                }
                else {
                    item.setPreferredSize(separatorSize);
                    lastShown = item;
                }
            }
            else if (item.isVisible())
                lastShown = item;
        }
        // A separator that is the last thing shown is shrunk, so the menu never ends with one.
        if ((lastShown != null) && (lastShown instanceof JSeparator))
            lastShown.setPreferredSize(zeroSize);

        if (aCallback != null)
            aCallback.endUpdate(aTarget.getMenuId());
    }
}
