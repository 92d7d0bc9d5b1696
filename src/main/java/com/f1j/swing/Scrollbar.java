/*
 * A Swing scroll bar that reports value changes to a View2. Each adjustment that changes the value
 * becomes one of the view's scroll codes and goes to onScroll while the view's model is locked. It
 * also holds view data and sets its bounds from setBoundsWithClip using the first four arguments.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.ScrollBar;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class Scrollbar extends JScrollBar implements AdjustmentListener, ScrollBar {
   public static final long serialVersionUID = 1L;
   transient View2 view;
   transient int val = -1;
   private transient Object m_objData;

   public Scrollbar() {
   }

   public Scrollbar(View2 view, boolean vertical) {
      // 1 is JScrollBar.VERTICAL and 0 is HORIZONTAL.
      super(vertical ? 1 : 0);
      this.view = view;
      this.addAdjustmentListener(this);
   }

   public void adjustmentValueChanged(AdjustmentEvent event) {
      // Events that leave the value unchanged are skipped; val starts at -1, so the first event
      // with a value of 0 or more goes through.
      if (this.val != this.getValue()) {
         this.val = this.getValue();
         int scrollType;
         // Maps the AdjustmentEvent types as unit increment 1 to 0, unit decrement 2 to 1, block
         // decrement 3 to 3, block increment 4 to 2, track 5 to 4, and any other value to 4.
         switch(event.getAdjustmentType()) {
         case 1:
            scrollType = 0;
            break;
         case 2:
            scrollType = 1;
            break;
         case 3:
            scrollType = 3;
            break;
         case 4:
            scrollType = 2;
            break;
         case 5:
            scrollType = 4;
            break;
         case 601:
         default:
            scrollType = 4;
         }

         // The finally block releases the lock even if onScroll throws.
         this.view.lockModel();

         try {
            this.view.onScroll(this, scrollType);
         } finally {
            this.view.unlockModel();
         }

      }
   }

   public void destroy() {
   }

   public void getBounds(Bounds2 bounds) {
      Rectangle rect = this.getBounds();
      bounds.setRect(rect.x, rect.y, rect.width, rect.height);
   }

   private Container getContainer() {
      return ((Adapter)this.view.getAdapter2()).getContainer();
   }

   public Object getViewData() {
      return this.m_objData;
   }

   public boolean isFocus() {
      return false;
   }

   public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
      this.setBounds(x, y, width, height);
   }

   public void setViewData(Object data) {
      this.m_objData = data;
   }
}
