/*
 * A JList that checks each mouse event against its list box's view adapter. When getStatus is
 * true, button and motion events are consumed instead of handled, though Alt+Ctrl still lets
 * button events through. Popup triggers are passed to a JBook parent in that book's coordinates.
 */
package com.f1j.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class ListBoxList extends JList {
   private transient ListBox listBox;

   public ListBoxList(ListBox listBox) {
      this.listBox = listBox;
   }

   public void processMouseEvent(MouseEvent event) {
      if (event.isAltDown() && event.isControlDown() || !((SwingViewAdapter)this.listBox.getView().getAdapter2()).getStatus(event)) {
         super.processMouseEvent(event);
      } else {
         event.consume();
      }

      // Forwards the popup trigger to the book, in the book's coordinates
      if (event.isPopupTrigger()) {
         java.awt.Component box = this.listBox;
         if (box.getParent() instanceof JBook) {
            // Screen point of the event minus the book's screen position. For example, a box at
            // screen (100,50), a click at (3,4) and a book at (90,40) give (13,14).
            Point location = box.getLocationOnScreen();
            location.x += event.getX();
            location.y += event.getY();
            Point parentLocation = box.getParent().getLocationOnScreen();
            location.x -= parentLocation.x;
            location.y -= parentLocation.y;
            ((JBook)box.getParent()).callUIFactory(location);
         }
      }

   }

   public void processMouseMotionEvent(MouseEvent event) {
      if (((SwingViewAdapter)this.listBox.getView().getAdapter2()).getStatus(event)) {
         event.consume();
      } else {
         super.processMouseMotionEvent(event);
      }
   }
}
