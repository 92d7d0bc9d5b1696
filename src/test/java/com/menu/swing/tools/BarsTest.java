/*
 * Each test builds a container of items with ids 2, 3 and 4, wires one shared Callback into it,
 * and triggers a state refresh. It then checks the enabled, selected and visible flags that
 * refresh set, clicks the item with id 3, and compares the callback's log with the exact sequence
 * of calls expected.
 */
package com.menu.swing.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import org.junit.jupiter.api.Test;

/**
 * Tool buttons and menu items run their command through the callback and take the state that
 * its updateItemState gives them.
 */
class BarsTest {

    /**
     * Enables every item but 2, checks item 3 and hides item 4; logs what runs.
     */
    static class Callback implements MenuCallback {
        /**
         * Records begin, end and run calls in the order they happen, so an assertion can check
         * their sequence.
         */
        StringBuilder log = new StringBuilder();

        public void beginUpdate(int menuId) {
            log.append("begin" + menuId + ' ');
        }

        public void endUpdate(int menuId) {
            log.append("end" + menuId + ' ');
        }

        public int countItems(int menuId) {
            return 0;
        }

        public AcceleratorMap getKeyMap() {
            return null;
        }

        public boolean onItemAction(int menuId, int index, Component component) {
            log.append("run" + menuId + ' ');
            return true;
        }

        /**
         * The id decides every flag: id 2 is disabled, id 3 is enabled and selected, and id 4 is
         * enabled but hidden.
         */
        public boolean updateItemState(ActionState state, Component component) {
            state.enabled = state.id != 2;
            state.selected = state.id == 3;
            state.visible = state.id != 4;
            return true;
        }
    }

    @Test
    void toolButtonsRunAndTakeTheirState() {
        Callback callback = new Callback();
        ToolBar bar = new ToolBar();
        bar.listener = callback;
        PushToolButton push = new PushToolButton(bar, callback, 2, null, null);
        ToggleToolButton toggle = new ToggleToolButton(bar, callback, 3, null, null);
        PushToolButton hidden = new PushToolButton(bar, callback, 4, null, null);
        bar.add(push);
        bar.add(toggle);
        bar.add(hidden);
        // This runs after all three buttons are added, so each of them takes its state.
        bar.updateButtonStates();
        assertFalse(push.isEnabled());
        assertTrue(toggle.isEnabled() && toggle.isSelected());
        assertFalse(hidden.isVisible());
        toggle.doClick();
        // Only the run is logged, so clicking a tool button makes no begin or end call.
        assertEquals("run3 ", callback.log.toString());
    }

    @Test
    void menuItemsRunAndTakeTheirState() {
        Callback callback = new Callback();
        SubMenu menu = new SubMenu();
        menu.callback = callback;
        menu.menuId = 9;
        ActionMenuItem item = new ActionMenuItem(callback, 2, 0, "", '\0', null, null, null);
        CheckMenuItem check = new CheckMenuItem(callback, 3, 0, "", '\0', null, null, null);
        menu.addItem(item);
        menu.addItem(check);
        MenuBuilder.updateItems(menu, callback);
        assertFalse(item.isEnabled());
        assertTrue(check.isEnabled() && check.getState());
        check.doClick();
        // The menu's id 9, not the item's id 3, tags the begin and end entries, and both come
        // before the run.
        assertEquals("begin9 end9 run3 ", callback.log.toString());
    }
}
