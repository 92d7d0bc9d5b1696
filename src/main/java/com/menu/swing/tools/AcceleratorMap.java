/*
 * Loads a table of key bindings from a resource entry, turns its entries into Swing KeyStrokes for
 * menu items, and routes key presses to a MenuCallback. The inherited table is a string of
 * four-character records: command id, flag bits, then key characters chosen by keyOffset.
 * getKeyStroke scans these records by command id. handleKeyEvent goes the other way: it finds a
 * command from the key through findByChar or findByCode, asks the callback to fill an ActionState,
 * and runs the command only if the callback marked it enabled.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.elrevia.util.Group;
import com.elrevia.util.KeyTable;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Collection of keyboard accelerators from a table of bindings and a corresponding listener that
 * updates enablement, etc. of menu items, and sends action notifications to a callback.
 */
public class
AcceleratorMap extends KeyTable {
    protected Group group;
	protected Resources resources;
    protected static String[] keyTable = new String[256];
    /**
     * Static, so each new instance overwrites this value for every other instance.
     */
    protected static char delimiter;
	public MenuCallback callback;

    public
	AcceleratorMap(Group aGroup, MenuCallback aCallback, Resources aResources, int id) {
        // super runs before any field is set, so aResources is dereferenced first and a null
        // aResources throws here.
        super(aResources.findEntry((short) 8, id), (short) 0);
        this.callback = aCallback;
        this.resources = aResources;
        this.group = aGroup;
        AcceleratorMap.delimiter = this.resources.getMnemonic(562);
    }

    /**
     * Moves flag bits into KeyStroke modifier bits: 2 becomes 8, 1 becomes 2, 4 becomes 1, and
     * other bits are dropped. Example: flag char 35 (32|2|1) gives 8|2 = 10.
     */
    protected int
    toInternalModifiers(int modifiers) {
        int x = 0;
        if ((modifiers & 2) != 0)
            x |= 8;
        if ((modifiers & 1) != 0)
            x |= 2;
        if ((modifiers & 4) != 0)
            x |= 1;

        return x;
    }

    /**
     * The reverse mapping: 8 becomes 2, 2 becomes 1, 1 becomes 4. Example: maskFor(10) = 2|1 = 3,
     * which recovers the low bits of flag char 35.
     */
    protected int
    maskFor(int modifiers) {
        // translate key modifiers bits
        int mask = 0;
        if ((modifiers & 8) != 0)
            mask |= 2;
        if ((modifiers & 2) != 0)
            mask |= 1;
        if ((modifiers & 1) != 0)
            mask |= 4;
        return mask;
    }

    
    
    /**
     * A record matches when its first char equals id and its flag char has bit 32. The first match
     * without bit 16 ends the scan; otherwise the last match with bit 16 is used. Returns null
     * when nothing matches.
     */
    public KeyStroke
    getKeyStroke(int id) {
        int searchOffs = -1;
        for (int i = 0; i < this.table.length(); i += 4) {
            if (this.table.charAt(i) == id) {
                char ch = this.table.charAt(i + 1);
                if ((ch & 32) != 0) {
                    searchOffs = i;
                    if ((ch & 16) == 0)
                        break; // use the first matching entry without flag 16
                }
            }
        }
		KeyStroke result = null;
        if (searchOffs >= 0) {
            char ch = this.table.charAt(searchOffs + 1);
            if ((ch & 16) == 0)
                result = KeyStroke.getKeyStroke(this.table.charAt(searchOffs + 2 + this.keyOffset), toInternalModifiers(ch));
            else
                result = KeyStroke.getKeyStroke(this.table.charAt(searchOffs + 2 + this.keyOffset), toInternalModifiers(ch));
        }
        return result;
    }
    
    
    /**
     * Acts only when a callback is set and the event id is 401. The typed character is tried
     * first, then the key code. Returns true when a command was found, even if the callback left
     * it disabled, so a disabled command still takes the key.
     */
    public boolean
    handleKeyEvent(KeyEvent key) {
        boolean processed = false;
        if (callback != null) {
            int modifiers = key.getModifiers();
            int id = key.getID();
            if ((!processed) && (id == 401)) {
                char ch = key.getKeyChar();
                if (ch != '\uFFFF') {
                    // Characters below a space skip the character lookup, so n stays 0 and the
                    // key-code path is tried.
                    int n = (ch < ' ') ? 0 : findByChar(ch, modifiers);
                    if (n != 0) {
                        ActionState state = (this.callback == null) ? null : new ActionState();
                        state.id = n;
                        state.label = "";
                        state.mnemonic = 0;
                        // Starts the template disabled, so the callback must set enabled to true
                        // before onItemAction runs.
                        state.enabled = false;
                        state.visible = true;
                        this.callback.updateItemState(state, null);
                        if (state.enabled) {
                            this.callback.onItemAction(n, 0, null);
						}
                        processed = true;
                    }
                }
                if (!processed) {
                    int ch2 = key.getKeyCode();
                    if (ch2 != 0) {
                        int n = findByCode(ch2, modifiers);
						// The character lookup is used as a fallback only when the code lookup
						// found nothing and the code is outside 65..95 or modifier bit 2 is set.
						// Example: code 70 with no modifiers gets no fallback, but code 120 does.
						if ((n == 0) && ((ch2 < 65) || (ch2 > 95) || ((modifiers & 2) != 0))) {
                            n = findByChar((char) ch2, modifiers);
						}
						if (n != 0) {
                            ActionState state = (this.callback == null) ? null : new ActionState();
							state.id = n;
							state.label = "";
							state.mnemonic = 0;
							state.enabled = false;
							state.visible = true;
							this.callback.updateItemState(state, null);
							if (state.enabled) {
								this.callback.onItemAction(n, 0, null);
							}
                            processed = true;
                        }
                    }
                }
            }
        }
        return processed;
    }
}
