/*
 * Hooks the menus call on their owner: update brackets, dynamic item counts, item state, key map
 * and commands.
 */
package com.menu.swing.tools;

import java.awt.Component;

public
interface MenuCallback {
    void beginUpdate(int menuId);
    void endUpdate(int menuId);
    int countItems(int menuId);
    AcceleratorMap getKeyMap();
    boolean onItemAction(int menuId, int index, Component component);
    boolean updateItemState(ActionState aTemplate,
                            Component component);
}
