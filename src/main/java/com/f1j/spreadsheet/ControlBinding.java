package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.AnchorPoint;
import com.quavivan.ui.Control;
import com.quavivan.ui.WizardView;
import com.quavivan.ui.LabelControl;
import com.quavivan.ui.RadioButton;
import com.quavivan.ui.ComboBox;
import com.quavivan.ui.CheckBox;
import com.quavivan.ui.ListBox;

/**
 * The <code>ControlBinding</code> class is the holder of a 
 * {@link com.quavivan.ui.Control control} which is associated to
 * a {@link GRObject graphical object} object in a 
 * {@link SheetPainter sheet view}.
 */
class ControlBinding 
{
   
   /** the associated graphical object */
   GRObject object;
   
   /** the bounds of the associated the graphical object */
   Bounds bounds;
   
   /** the clip bounds that invalid regions are intersected with */
   private Bounds savedBounds;
   
   /** scratch bounds for invalid regions */
   private Bounds tmpBounds;
   
   AnchorPoint padding;
   
   /** the clip last applied to the control */
   private Bounds clipBounds;
   
   /** holding bounds for control.getBounds() */
   Bounds2 boundsOut;
   
   /** the native component */
   protected Control control;
   
   /** the view where the control will be placed */ 
   SheetPainter view;
   
   /** the object's next control, in its entries list (the view's list runs through next) */
   ControlBinding nextEntry;
   
   /** the next control */
   ControlBinding next;
   
   /** the auto bounds */
   private Bounds autoBounds;
   
   /** the cache of the control's bounds returned by getBounds() */
   private Bounds2 cachedBounds;
   
   
   /**
    * Constructs a new <code>ControlBinding</code> instance.
    * 
    * @param view the view where the control will be placed
    * @param obj the associated graphical object
    * @param left left coordinate
    * @param top top coordinate
    * @param right right coordinate
    * @param bottom bottom coordinate
    */
   ControlBinding(SheetPainter view, GRObject obj, int left, int top, int right, int bottom) 
   {
      object = obj;
      bounds = new Bounds(left, top, right, bottom);
      savedBounds = new Bounds();
      padding = new AnchorPoint();
      boundsOut = new Bounds2();
      clipBounds = new Bounds();
      tmpBounds = new Bounds();
      this.view = view;
      attach(left, top, right, bottom);
   }
   
   
   /**
    * Attaches the component to the view's widget
    * 
    * @param left left coordinate
    * @param top top coordinate
    * @param right right coordinate
    * @param bottom bottom coordinate
    */
   protected void attach( int left, int top, int right, int bottom) 
   {
      // The control is created once, and only while the view shows; otherwise the binding stays
      // without one.
      if (control == null && isShowing()) 
      {
         control = object.createControl(view.getAdapter());
         view.view.addItem(control, true); 
         updateBounds(left, top, right, bottom);
         object.addEntry(this);
      }
   }
   
   
   /**
    * Detaches the component from the view's widget
    */
   void detach() 
   {
      if (control != null) 
      {
         // Controls of listed types get their own remove before leaving the view. Clearing control
         // lets attach create a new one.
         switch(object.getType()) 
         {
         case 5:     
            ((WizardView)control).remove();
            break;
         case 7: 
            ((LabelControl)control).remove();
            break;
         case 12: 
            ((RadioButton)control).remove();
            break;
         case 101: 
            ((ComboBox)control).remove();
            break;
         case 102: 
            ((CheckBox)control).remove();
            break;
         case 104: 
            ((ListBox)control).remove();
            break;
         }
         view.view.removeItem(control, true);
         control = null;
      }
   }
   
   
   /**
    * Adds a region for updating
    * 
    * @param region the region to be updated
    */   
   void addInvalidRegion(RectRegion region) 
   {
      switch (object.getType()) 
      {
         // Type 2 with a transparent brush adds nothing; otherwise it falls through. Only the part
         // inside the saved clip bounds is added, and unlisted types never add a region.
         case 2:
            if (object.getBrush().isTransparent()) 
               return;
         case 5:
         case 6:
         case 7:
         case 12:
         case 101:
         case 102:
         case 104:
            tmpBounds.copyFrom(bounds); 
            if (tmpBounds.intersectWith(savedBounds)) 
            {
               region.removeRect(tmpBounds); 
               return;
            }
            break;
         default:
            break;
      }
   }
   
   
   /**
    * Finds a control binding of the same control
    * 
    * @param control the control to be found
    * @return the binding of the control
    */
   ControlBinding findByControl(Control control) 
   {
      return (control == this.control) ?this :null;
   }
   
   
   /**
    * Gets the bounds for the native component in the view's coordinate system
    * 
    * @return the native component's bounds
    */
   Bounds2 getBounds() 
   {
      // The same cached instance is overwritten on each call.
      if (control == null) return null;
      if (cachedBounds == null) cachedBounds = new Bounds2();
      fillBounds(cachedBounds);
      return cachedBounds;
   }
   
   
   /**
    * The bounds of the native control in view's coordinate system. 
    */
   void fillBounds(Bounds2 outb)
   {
      if (control == null) {
         outb.set(0, 0, 0, 0);
      } else {
         control.getBounds(outb);
      }
   }
   
   /**
    * Gets the height of the bounds
    * 
    * @return the height
    */
   int getHeight() 
   {
      return bounds.getHeight();
   }
   
   
   /**
    * Gets saved the local clip bounds
    * 
    * @return the clip bounds
    */
   Bounds getSavedBounds() 
   {
      return savedBounds;
   }
   
   
   /**
    * Gets the width of the bounds
    * 
    * @return the width
    */
   int getWidth() 
   {
      return bounds.getWidth();
   }
   
   void onShow(boolean b)
   {
   }
   
   
   /**
    * Updates the bounds of the control
    * 
    * @param left left coordinate
    * @param top top coordinate
    * @param right right coordinate
    * @param bottom bottom coordinate
    */
   boolean updateBounds( int left, int top, int right, int bottom)
   {
      // Returns false and leaves bounds untouched while the object is suspended, or while control
      // presence disagrees with isShowing.
      if (object.isSuspended()) return false;
      if ((control != null) != isShowing()) return false;
      bounds.set(left, top, right, bottom);
      if (control != null) 
      {
         switch(object.getType()) 
         {
         // Widens the rectangle by the margins resetBounds writes into autoBounds. With no
         // painter, a canvas is borrowed from the view and released afterwards.
         case 1: 
         case 2:
         case 3:
         case 4:
         case 9:
         {
            if (autoBounds==null) autoBounds = new Bounds();
            autoBounds.set(left, top, right, bottom);
            Canvas g = (view.painter == null) ?view.view.getDrawContext(): view.painter;
            object.resetBounds(g, autoBounds);
            if (view.painter == null) 
               view.view.releaseDC(g); 
            left-=autoBounds.left;
            top-=autoBounds.top;
            right+=autoBounds.right;
            bottom+=autoBounds.bottom;
            break;
         }
         case 101:
         {
            boolean isAutosize = false;
            // A Throwable from isAutoSize counts as not autosized.
            try {isAutosize = object.isAutoSize();} catch (Throwable ex){}
            if (isAutosize)
            {
               // Height becomes the preferred height plus 1. The view position is updated only
               // when bottom changes.
               bottom = top+control.getPreferredSize().height +1;
               if (bounds.bottom != bottom)
               {
                  bounds.bottom = bottom;
                  view.storeSpanBounds(object.m_pos, left, top, right-1, bottom);
               }
            }
            break;
         }
         default:
            break;
         }
         int autoW = object.getAutoSizeWidth();
         int autoH = object.getAutoSizeHeight();
         // Applied only when both sizes are positive and either differs. With left 10, autoW 50 and
         // right 60, a differing height is still applied.
         if (autoW>0 && autoH>0)
         {
            if (left+autoW!=right || top+autoH!=bottom)
            {
               right = left+autoW;
               bottom = top+autoH;
               view.storeSpanBounds(object.m_pos, left, top, right, bottom);
            }
         }
         // The clip starts one past the visible axis positions, capped at the axis maximum; charts
         // use the full axis range. It is then narrowed to the control's own rectangle.
         int minX = view.colAxis.lastIndex+1;
         int minY = view.rowAxis.lastIndex+1;
         int maxX = view.colAxis.lastRowStart+1;
         int maxY = view.rowAxis.lastRowStart+1;                  
                  
         if (maxX>view.colAxis.viewLimit) maxX=view.colAxis.viewLimit;
         if (maxY>view.rowAxis.viewLimit) maxY=view.rowAxis.viewLimit;
         
         if (view.isChart)
         {
             minX = view.colAxis.startOffset;
             maxX = view.colAxis.viewLimit;
             minY = view.rowAxis.startOffset;
             maxY = view.rowAxis.viewLimit;
         }
         if (left>minX) minX = left;
         if (right<maxX) maxX = right;
         if (top>minY) minY = top;
         if (bottom<maxY) maxY = bottom;
         int w = right-left;
         int h = bottom-top;
         // The native control is updated only when its position, size or clip changed.
         control.getBounds(boundsOut);
         if (boundsOut.x != left 
             || boundsOut.y != top 
             || boundsOut.width != w 
             || boundsOut.height != h 
             || clipBounds.left != minX 
             || clipBounds.right != minY 
             || clipBounds.right != maxX 
             || clipBounds.bottom != maxY)
         {
            clipBounds.set(minX, minY, maxX, maxY);
            control.setBoundsWithClip(left, top, w, h, minX, minY, maxX-minX, maxY-minY);
         }
      }
      return true;
   }
   
   
   /**
    * Sets the view scale of the control
    * 
    * @param scale the scale to be applied
    */
   void setScale(int scale) 
   {
      try {
         // Only type 5 controls take a scale. Any Throwable here is ignored.
         if (object == null || object.getType()!=5 || control==null)
            return;
         WizardView d = (WizardView)control;
         d.setViewScale(scale);
      } catch( Throwable th) {
      }
   }
   
   
   /** 
    * Copies the given {@link com.elrevia.paint.Bounds bounds}
    * argument to local <code>Bounds</code> instance
    *  
    * @param b the source args to copy
    */
   void copyBounds( Bounds b) 
   {
      savedBounds.copyFrom(b);
   }
   
   
   /**
    * Tells whether the control can be shown
    * 
    * @return <code>true</code> if the view is showing and not frozen, <code>false</code> otherwise
    */
   protected boolean isShowing() 
   {
      return 
         ((view.view != null) && view.view.isShowing() && !view.isFrozen());
   }
}
