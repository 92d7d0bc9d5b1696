/*
 * The radio-button counterpart of ActionMenuItem. It stores its command id, index, label, choices
 * and default accelerator in public fields for MenuBuilder.updateItems, and forwards clicks to the
 * MenuCallback with menuId and index. Disabled icons come from ImageLoader on first request and
 * stay cached until the icon changes. Hidden items report zero preferred size. updateItems sets
 * the selected state from ActionState.selected. For dynamic radio items, index tells the callback
 * which entry of the group was clicked.
 */
package com.menu.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * A JRadioButtonMenuItem that forwards its action to a MenuCallback.
 */
public class
RadioMenuItem extends JRadioButtonMenuItem implements ActionListener {
    public int menuId;
    public int index; // index passed on to the handler
    public String label;
    public String[] choices;
    public MenuCallback callback;
    /**
     * Restored by updateItems whenever the key map has no stroke for menuId.
     */
    public KeyStroke accelerator;
    Icon disabledIcon;
    Icon disabledSelectedIcon;

    
    public
    RadioMenuItem(MenuCallback cb, int menuId, int index, String label, char mnemonic, String[] choices,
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
        // Registering itself sends every click to actionPerformed.
        this.addActionListener(this);
    }
    
    public void
    actionPerformed(ActionEvent event) {
        if (this.callback != null)
            this.callback.onItemAction(this.menuId, this.index, this);
    }

    public Icon
    getDisabledIcon() {
        // The item's icon must be an ImageIcon, which ImageLoader casts when building the gray
        // copy.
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
        // Only a different icon, compared by identity, drops both cached disabled icons.
        if (icon != this.getIcon()) {
            this.disabledSelectedIcon = null;
            this.disabledIcon = null;
            super.setIcon(icon);
        }
    }
}
