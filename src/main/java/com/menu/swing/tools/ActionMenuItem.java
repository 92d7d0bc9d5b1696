/*
 * A menu item that stores its command id, index, label, choices and default accelerator in public
 * fields, which MenuBuilder.updateItems reads and refreshes. Clicks go to the MenuCallback with
 * the item's menu id and index. Disabled icons are grayed copies that ImageLoader builds on first
 * use, cached until the icon changes. An invisible item reports zero preferred size, so it takes
 * no room in the menu.
 */
package com.menu.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A JMenuItem that forwards its action to a MenuCallback.
 */
public class
ActionMenuItem extends JMenuItem implements ActionListener {
    public int menuId;
    public int index; // index passed on to the handler
    public String label;
    public String[] choices;
    public MenuCallback callback;
    /**
     * Kept apart from Swing's accelerator property: updateItems puts it back whenever the key map
     * supplies no stroke for menuId.
     */
    public KeyStroke accelerator;
    Icon disabledIcon;
    Icon disabledSelectedIcon;

    
    public
    ActionMenuItem(MenuCallback cb, int menuId, int index, String label, char mnemonic, String[] choices,
                   KeyStroke accelerator, Icon icon) {
        super();
        this.callback = cb;
        this.menuId = menuId;
        this.index = index;
        this.setText(label);
        this.label = label;
        this.setMnemonic(mnemonic);
        this.choices = choices;
        this.accelerator = accelerator;
        this.setIcon(icon);
        // The item listens to itself, so every click reaches actionPerformed and then the
        // callback.
        this.addActionListener(this);
    }
    
    public void
    actionPerformed(ActionEvent event) {
        if (this.callback != null)
            this.callback.onItemAction(this.menuId, this.index, this);
    }

    public Icon
    getDisabledIcon() {
        // ImageLoader casts the current icon to ImageIcon, so an item without an ImageIcon cannot
        // build a disabled icon here.
        if (this.disabledIcon == null)
            return this.disabledIcon = ImageLoader.createDisabledIcon(this);
        return this.disabledIcon;
    }

    public Icon
    getDisabledSelectedIcon() {
        if (this.disabledSelectedIcon == null)
            return this.disabledSelectedIcon = ImageLoader.createDisabledSelectedIcon(this);
        return this.disabledSelectedIcon;
    }

    // collapse invisible menu items
    public Dimension
    getPreferredSize() {
        if (isVisible())
            return super.getPreferredSize();
        return new Dimension(0, 0);
    }

    public void
    setIcon(Icon icon) {
        // invalidate disabled icons so they'll be recreated when needed
        if (icon != this.getIcon()) {
            this.disabledSelectedIcon = null;
            this.disabledIcon = null;
            super.setIcon(icon);
        }
    }
}
