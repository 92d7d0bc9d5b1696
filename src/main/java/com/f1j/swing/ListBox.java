/*
 * Shows a string list in a scroll pane and acts as a control of a View2. Items live in a
 * DefaultListModel shown by a ListBoxList. Painting, mouse, focus, bounds and view data go to
 * CtrlBase. The listener add and remove overrides copy SwingViewAdapter listeners onto the inner
 * list and the pane's child components, so input anywhere inside reaches the adapter. Selection
 * changes in the list are reported to the view under its model lock; select and setSelectedIndices
 * skip calls that would leave the selection as it is.
 */
package com.f1j.swing;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListModel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListBox extends JScrollPane implements ListSelectionListener, FocusListener, com.quavivan.ui.ListBox, SwingPaintable {
   public static final long serialVersionUID = 1L;
   private transient View2 view;
   private transient CtrlBase control;
   /**
    * The list sits inside the viewport rather than being a direct child of the pane, so the
    * listener overrides add to it separately.
    */
   private transient ListBoxList list = new ListBoxList(this);
   /**
    * Backs the list; addItem and removeAllItems change it directly.
    */
   private transient DefaultListModel model = new DefaultListModel();

   public ListBox(View2 view) {
      this.list.setModel(this.model);
      this.setViewportView(this.list);
      this.view = view;
      this.control = new CtrlBase(this);
      this.list.addListSelectionListener(this);
   }

   /**
    * Only SwingViewAdapter listeners are copied, and only onto children present now, such as the
    * viewport and scroll bars; components added later do not get them.
    */
   public void addFocusListener(FocusListener l) {
      super.addFocusListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.addFocusListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).addFocusListener(l);
         }
      }

   }

   public void addItem(String item) {
      this.model.addElement(item);
   }

   public void addKeyListener(KeyListener l) {
      super.addKeyListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.addKeyListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).addKeyListener(l);
         }
      }

   }

   public void addMouseListener(MouseListener l) {
      super.addMouseListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.addMouseListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).addMouseListener(l);
         }
      }

   }

   public void addMouseMotionListener(MouseMotionListener l) {
      super.addMouseMotionListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.addMouseMotionListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).addMouseMotionListener(l);
         }
      }

   }

   public void destroy() {
   }

   // null and empty arrays count as equal
   private boolean sameIndices(int[] selectedIndicies, int[] indices) {
      // The comparison is order-sensitive: {3,1} and {1,3} differ, and JList reports indices in
      // ascending order, so an unsorted argument always resets the selection.
      int len1 = selectedIndicies == null?0:selectedIndicies.length;
      int len2 = indices == null?0:indices.length;
      if(len1 != len2) {
         return false;
      } else {
         for(int i = 0; i < len1; ++i) {
            // With equal lengths, the first differing slot decides: {1,3} against {1,4} fails at
            // i=1.
            if(selectedIndicies[i] != indices[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public void focusGained(FocusEvent e) {
      this.control.focusGained(e);
   }

   public void focusLost(FocusEvent e) {
      this.control.focusLost(e);
   }

   public void getBounds(Bounds2 bds) {
      this.control.getBounds(bds);
   }

   public int getSelectedIndex() {
      return this.list.getSelectedIndex();
   }

   public int[] getSelectedIndices() {
      return this.list.getSelectedIndices();
   }

   public Control getThis() {
      return this;
   }

   public View2 getView() {
      return this.view;
   }

   public Object getViewData() {
      return this.control.getViewData();
   }

   public boolean isFocus() {
      return this.control.hasFocus();
   }

   public void paint(Graphics g) {
      this.control.paint(g);
   }

   /**
    * Mouse handling goes to CtrlBase; superProcessMouseEvent exposes the inherited handling.
    */
   protected void processMouseEvent(MouseEvent e) {
      this.control.processMouseEvent(e);
   }

   public void remove() {
      this.control.remove();
   }

   public void removeAllItems() {
      this.model.removeAllElements();
   }

   /**
    * Mirrors addFocusListener, so adding then removing the same adapter leaves the list and
    * current children as they were.
    */
   public void removeFocusListener(FocusListener l) {
      super.removeFocusListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.removeFocusListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).removeFocusListener(l);
         }
      }

   }

   public void removeKeyListener(KeyListener l) {
      super.removeKeyListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.removeKeyListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).removeKeyListener(l);
         }
      }

   }

   public void removeMouseListener(MouseListener l) {
      super.removeMouseListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.removeMouseListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).removeMouseListener(l);
         }
      }

   }

   public void removeMouseMotionListener(MouseMotionListener l) {
      super.removeMouseMotionListener(l);
      if(l instanceof SwingViewAdapter) {
         this.list.removeMouseMotionListener(l);

         for(int i = 0; i < this.getComponentCount(); ++i) {
            this.getComponent(i).removeMouseMotionListener(l);
         }
      }

   }

   public void select(int index) {
      // getSelectedIndex returns the lowest selected index; with {1,3} selected, select(1) changes
      // nothing and 3 stays selected.
      if(this.list.getSelectedIndex() != index) {
         this.list.setSelectedIndex(index);
      }

   }

   public void setBoundsWithClip(int newX, int newY, int newW, int newH, int clipX, int clipY, int clipW, int clipH) {
      // CtrlBase applies the new bounds and clip before the layout below uses the new size.
      this.control.setBoundsWithClip(newX, newY, newW, newH, clipX, clipY, clipW, clipH);
      // The view places its controls while it paints, after its own validate: the list and
      // scroll bars are laid out here for the new size.
      this.validate();
   }

   public void setMultipleSelections(boolean allow) {
      // 2 is MULTIPLE_INTERVAL_SELECTION and 0 is SINGLE_SELECTION.
      this.list.setSelectionMode(allow?2:0);
   }

   public void setSelectedIndices(int[] indices) {
      // The request is compared with the current selection, so an equal set causes no list update.
      if(!this.sameIndices(indices, this.getSelectedIndices())) {
         this.list.setSelectedIndices(indices);
      }

   }

   public void setViewData(Object data) {
      this.control.setViewData(data);
   }

   public void superPaint(Graphics g) {
      super.paint(g);
   }

   public void superProcessMouseEvent(MouseEvent e) {
      super.processMouseEvent(e);
   }

   public void valueChanged(ListSelectionEvent e) {
      // Every list selection event, including adjusting ones during a drag, reaches
      // controlChanged; finally unlocks the model even if controlChanged throws.
      this.view.lockModel();

      try {
         this.view.controlChanged(this);
      } finally {
         this.view.unlockModel();
      }

   }
}
