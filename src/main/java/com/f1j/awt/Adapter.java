/*
 * Connects an AWT container and its child components to the grid MVC view and controller. It
 * registers itself as key, mouse, focus and text listener on each component, turns AWT events into
 * controller calls with container-relative coordinates, and paints the view through canvases taken
 * from AwtGraphicsFactory. Nearly every entry point first takes the owning Group's lock through
 * acquireLock and releases it in a finally block. Screen updates are merged through the
 * updatePending flag and posted to the group's thread pool, and layouts are queued at most once
 * through LayoutRunnable. While a mouse button is held, a pool task keeps asking for updates so
 * that run() can replay the last mouse event as a drag.
 */
package com.f1j.awt;

import com.grid.mvc.BaseController;
import com.grid.mvc.Model;
import com.grid.mvc.InputHandler;
import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.PaletteChange;
import com.elrevia.paint.PaletteListener;
import com.elrevia.paint.PrintSetup;
import com.elrevia.paint.RenderSettings;
import com.elrevia.paint.TextPainter;
import com.quavivan.ui.CellTextField;
import com.quavivan.ui.ComboBox;
import com.quavivan.ui.Control;
import com.quavivan.ui.ImageControl;
import com.quavivan.ui.LabelControl;
import com.quavivan.ui.ScrollBar;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.ViewControl;
import com.quavivan.ui.WizardView;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ThreadPool;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Registers itself as the listener for every AWT event kind it handles, as the palette's change
 * listener, and as the Runnable that performs a pending view update.
 */
public class Adapter extends com.grid.mvc.Adapter implements KeyListener, MouseListener, MouseMotionListener,
      AdjustmentListener, FocusListener, TextListener, PaletteListener, Runnable {
   public static final long     serialVersionUID               = 1L;
   /**
    * Pool task queued by doLayout. It clears queued before doing anything else, so a doLayout call
    * that arrives while the task runs queues a new pass instead of being dropped.
    */
   private class LayoutRunnable implements Runnable {
      /**
       * Read and written only while synchronized on this runnable, here and in doLayout, so that
       * the check-and-set that queues the task is atomic.
       */
      transient boolean queued;
      @Override
      public void run() {
         while (true) {
            synchronized (this) {
               queued = false;
            }
            final Group group = getGroup();
            if (group == null) {
               return;
            }
            group.getLock();
            try {
               // The group was replaced between getGroup and getLock; the finally block still
               // unlocks the group that was locked, and the loop then tries again with the current
               // one.
               if (group != getGroup()) {
                  // retry with new group
                  continue;
               }

               // Only requests an update; the resize itself is applied by updateBounds when the
               // update's acquireLock sees layoutPending.
               updateGUILater();
            } finally {
               group.unlock();
            }
            return;
         }
      }

   }

   /**
    * The AWT container this adapter drives; bounds, repaints, cursors, focus and the mouse
    * coordinate translation in getStatus all refer to it.
    */
   public transient Container    container;
   public static int             setResizableAfterAddNotify;
   /**
    * System colors read at class load; initColors copies them into a new color cache, so replacing
    * these fields only affects caches created afterwards.
    */
   public static Color           scWindow                       = SystemColor.window;
   public static Color           scWindowText                   = SystemColor.windowText;
   public static Color           scControl                      = SystemColor.control;
   public static Color           scControlText                  = SystemColor.controlText;
   public static Color           scText                         = SystemColor.text;
   public static Color           scTextText                     = SystemColor.textText;
   public static Color           scControlHighlight             = SystemColor.controlHighlight;
   public static Color           scControlLtHighlight           = SystemColor.controlLtHighlight;
   public static Color           scControlShadow                = SystemColor.controlShadow;
   public static Color           scControlDkShadow              = SystemColor.controlDkShadow;
   /**
    * When true, updateActiveState keeps the adapter active no matter where the focus is.
    */
   public static boolean         childIsAlwaysActive            = false;
   /**
    * Simple class names under com.f1j.patch that the static initializer tries to instantiate.
    */
   private final static String[] patchClassNames                = new String[] { "Solaris", "Custom" };

   /**
    * Turns true at the first acquireLock that runs after a paint and on the event dispatch thread;
    * until then updateGUILater only marks an update as pending.
    */
   protected transient boolean   attached;
   /**
    * Merges update requests: while it is set, updateGUILater returns at once, and run() clears it
    * when it finishes.
    */
   protected transient boolean   updatePending;
   /**
    * Set once guiUpdater has been created, which createUpdateRunnable does lazily on the first
    * update after attaching.
    */
   protected transient boolean   guiInstalled;
   protected transient java.awt.Component component;
   protected transient AWTEvent  lastEvent;
   protected transient Runnable  guiUpdater;
   /**
    * Set by the first paint(Graphics) call that passes isRepaint; isPaintReady needs it.
    */
   protected transient boolean   painted;
   private transient boolean     focused;
   private transient boolean     active;
   protected transient boolean   childFocused;
   /**
    * Copy of the last mouse event, retyped as MOUSE_DRAGGED, kept only while a non-popup button is
    * held so that run() can replay it; null otherwise.
    */
   transient InputEvent          lastMouseEvent;
   /**
    * Last mouse position in container coordinates, after getStatus adds up the offsets of the
    * child components.
    */
   transient int                 mouseX;
   transient int                 mouseY;
   transient Control             mouseComponent;
   /**
    * Position and event time of the last non-drag press; isMouseClick compares the current
    * position and time against them.
    */
   transient int                 pressX;
   transient int                 pressY;
   transient boolean             mouseDown;
   /**
    * Can be turned off through setAllowChangeSelection to stop handleMouseSelection from moving
    * the selection; every mouse release turns it back on.
    */
   transient boolean             allowChangeSelection           = true;
   transient int                 mouseButton;
   transient long                pressTime;
   /**
    * Wall-clock time of the last press or drag poll; zero means no press is being tracked, and
    * resetMouseDown resets it to zero.
    */
   transient long                clickTime;
   /**
    * Both use -1 as "none": cursor is an explicit override set through setCursor, and
    * appliedCursor is the index last pushed to the container.
    */
   transient short               appliedCursor                  = -1;
   transient short               cursor                         = -1;
   /**
    * Palette the cache follows, with this adapter registered as its listener; it is replaced in
    * initColors and dropped in destroy.
    */
   private transient GridMetrics palette;
   /**
    * 73 entries: slots 8 to 63 are filled lazily from the palette and cleared on palette changes,
    * and the other slots hold fixed colors seeded by initColors.
    */
   private transient Color[]     colorCache;

   /**
    * Reset at the start of each getStatus call, so it describes only the most recent event.
    */
   private transient boolean     popupTrigger;

   /**
    * Static, so these hold the modifier keys of the last event seen by any adapter instance, not
    * only this one.
    */
   static boolean                altDown;
   static boolean                shiftDown;
   static boolean                controlDown;

   /**
    * A position at or beyond the component count becomes -1, which appends. For example, with 3
    * components, pos 3 or pos 5 both append at the end, while pos 1 inserts before the second
    * component.
    */
   private void addComponent(final java.awt.Component component, final boolean useResizeListeners, int pos) {
      if (useResizeListeners) {
         addListeners(component);
      }
      if (pos != -1 && pos >= container.getComponentCount()) {
         pos = -1;
      }
      container.add(component, pos);
   }

   @Override
   public void add(final Object object, final boolean useResizeListeners, final int pos) {
      // An object that is not an AWT Component is taken to be a View2, and the container of that
      // view's adapter is what gets added.
      addComponent(object instanceof java.awt.Component ? (java.awt.Component) object : (java.awt.Component) ((Adapter) ((View2) object)
         .getAdapter2()).container, useResizeListeners, pos);
   }

   /**
    * Key and focus listeners are always added; a TextComponent2 that does not want mouse events
    * gets no mouse listeners, and AWT text components also get the text listener.
    */
   public void addListeners(final java.awt.Component component) {
      component.addKeyListener(this);
      component.addFocusListener(this);
      final java.awt.Component c = component;
      if ((!(c instanceof TextComponent2)) || ((TextComponent2) c).wantsMouseEvents()) {
         component.addMouseListener(this);
         component.addMouseMotionListener(this);
      }
      if (component instanceof java.awt.TextComponent) {
         ((java.awt.TextComponent) component).addTextListener(this);
      }
   }

   @Override
   public void addListeners(final Object object) {
      if (object instanceof java.awt.Component) {
         addListeners((java.awt.Component) object);
      }
   }

   // java.awt.event.AdjustmentListener
   @Override
   public void adjustmentValueChanged(final AdjustmentEvent event) {}

   /**
    * Takes the owning group's lock and returns true with it held; the caller must then call
    * releaseLock. It returns false without a lock when the adapter is destroyed or has no group.
    * If the group is replaced or the adapter is destroyed while waiting, it unlocks and loops, so
    * it never returns holding a stale group.
    */
   boolean acquireLock() {
      while (!super.destroyed) {
         final Group group = getGroup();
         if (group == null) {
            return false;
         }
         group.getLock();
         if ((group != getGroup()) || super.destroyed) {
            group.unlock();
            continue;
         }
         // Each successful acquisition also starts the group's pool, flushes a deferred update and
         // applies any pending resize, so these side effects happen before the caller's own work.
         group.initPool();
         // The assignment inside the condition runs only while not yet attached; once paint
         // readiness is seen, a pending update is cleared and posted again, which updateGUILater
         // can now do because attached is true.
         if (!attached && (attached = isPaintReady()) && updatePending) {
            updatePending = false;
            updateGUILater();
         }
         updateBounds();
         return true;
      }
      return false;
   }

   /**
    * active is the OR of own focus, child focus and the global override; a repaint is requested
    * only when that value actually changes.
    */
   protected void updateActiveState() {
      if ((focused | childFocused | childIsAlwaysActive) != active) {
         active = focused | childFocused | childIsAlwaysActive;
         updateGUILater();
      }
   }

   /**
    * Runs only after doLayout set layoutPending, and it clears the flag first so that a failure in
    * the layout work is not retried endlessly.
    */
   private void updateBounds() {
      if (layoutPending) {
         layoutPending = false;
         try {
            final Rectangle r = container.getBounds();
            // Only a size change triggers a new layout; a move that keeps the width and height
            // leaves the view's layout as it is.
            if ((extentX != r.width) || (extentY != r.height)) {
               extentX = r.width;
               extentY = r.height;
               invalidateLayout();
               // The view is brought up to date right away so that the next paint uses the new
               // extent.
               view.updateIfNeeded();
            }
         } catch (final Throwable t) {}
      }
   }

   public void checkSafeThread() {}

   /**
    * Used by messageBox before it shows its dialog, so that the adapter stays active while the
    * dialog holds the focus.
    */
   @Override
   public void childIsActive() {
      if (acquireLock()) {
         try {
            childFocused = true;
            updateActiveState();
         } finally {
            releaseLock();
         }
      }
   }

   /**
    * The component must be this package's TextArea; the cast fails for any other TextComponent2.
    */
   protected void copyText(final TextComponent2 component, final Clipboard clipboard) {
      ((TextArea) component).copy(clipboard);
   }

   @Override
   public LabelControl createButton() {
      return new Button(super.view);
   }

   @Override
   public WizardView createChart(final Model model) {
      return new Chart(model);
   }

   @Override
   public com.quavivan.ui.CheckBox createCheckBox() {
      return new CheckBox(super.view);
   }

   @Override
   public ComboBox createDropDown() {
      return new DropDown(super.view);
   }

   @Override
   public ImageControl createImage() {
      return new Image(super.view);
   }

   @Override
   public Control createLightWeightComponent() {
      return new Component(super.view);
   }

   @Override
   public com.quavivan.ui.ListBox createListBox() {
      return new ListBox(super.view);
   }

   @Override
   public CellTextField createMultiFontTextArea(final int formattype) {
      // The rich text area gets this adapter and the view's palette, so its colors follow the same
      // palette as the grid.
      return new CellTextField(this, new RichTextArea(this, formattype), getPalette());
   }

   @Override
   public ViewControl createPanel(final View2 view, final BaseController controller) {
      final Panel panel = new Panel();
      // The new panel has its own adapter, which is bound here to the given view and controller
      // rather than to this adapter's.
      panel.adapter.init(view, controller);
      return panel;
   }

   @Override
   public PrintSetup createPreviewJob(final RenderSettings renderSettings) {
      // This adapter offers no print preview; callers receive null.
      return null;
   }

   @Override
   public PrintSetup createPrintJob(final RenderSettings renderSettings, final Object jobName) {
      // Printing renders the view's container through the factory, under this adapter's group.
      return AwtGraphicsFactory.getInstance().createRenderer(renderSettings, container, this, getGroup(), jobName);
   }

   @Override
   public com.quavivan.ui.RadioButton createRadioButton() {
      return new RadioButton(super.view);
   }

   @Override
   public ScrollBar createScrollbar(final boolean orientation) {
      return new Scrollbar(super.view, orientation);
   }

   @Override
   public TextComponent2 createTextArea() {
      return new TextArea();
   }

   @Override
   public TextPainter createTextLayout() {
      return new TextLayout(this);
   }

   protected void cutText(final TextComponent2 component, final Clipboard clipboard) {
      ((TextArea) component).cut(clipboard);
   }

   @Override
   public void destroy() {
      // Waits for queued pool work, such as layout and update tasks, to complete before the base
      // class tears down the view those tasks use.
      final Group group = getGroup();
      if (group != null) {
         final ThreadPool pool = group.getPoolRef();
         if (pool != null) {
            pool.completeAll();
         }
      }
      super.destroy();
      // Unregisters from the palette so that later palette changes no longer reach this destroyed
      // adapter.
      if (palette != null) {
         palette.removeListener(this);
         palette = null;
         colorCache = null;
      }
   }

   transient LayoutRunnable layoutRunnable;
   transient boolean        layoutPending;
   /**
    * Marks a layout as needed and queues LayoutRunnable at most once. If there is no group or pool
    * yet, only the flag is set, and the next acquireLock applies it.
    */
   public void doLayout() {
      layoutPending = true;

      if (layoutRunnable == null) {
         layoutRunnable = new LayoutRunnable();
      }
      final Group group = getGroup();
      if (group != null) {
         final ThreadPool pool = group.getPoolRef();
         if (pool != null) {
            boolean queue = false;
            // Check-and-set under the runnable's monitor; the execute call happens outside it so
            // the pool is never called while the monitor is held.
            synchronized (layoutRunnable) {
               if (!layoutRunnable.queued) {
                  layoutRunnable.queued = queue = true;
               }
            }
            if (queue) {
               pool.execute(layoutRunnable);
            }
         }
      }
   }

   @Override
   public void doModal(final Dialog dialog) {
      final boolean oldChildFocused = childFocused;
      childFocused = true;
      resetMouseDown();
      final int prevLock = getGroup().unwindLock();
      try {
         dialog.setVisible(true);
      } finally {
         rewindLock(prevLock);
         childFocused = oldChildFocused;
         updateActiveState();
      }
   }

   @Override
   public void drawScrollAnchor(final int x, final int y) {}

   @Override
   public String editText(final String contents, final String title, final int left, final int top, final int width, final int height) {
      String text = null;
      try {
         final InputDialog dialog = new InputDialog(getParentFrame(container), contents, title, left, top, width, height);
         doModal(dialog);
         if (!dialog.isCancelled()) {
            text = dialog.getText();
         }
      } catch (final Throwable t) {}
      return text;
   }

   // java.awt.event.FocusListener
   @Override
   public void focusGained(final FocusEvent event) {
      if (!acquireLock()) {
         return;
      }

      try {
         final java.awt.Component component = event.getComponent();
         if (component == container) {
            focused = true;
            childFocused = false;
         } else {
            childFocused = true;
         }
         updateActiveState();
         if (super.controller != null) {
            super.controller.onAttach(getUIComponent(component));
         }
      } finally {
         releaseLock();
      }
   }

   // java.awt.event.FocusListener
   @Override
   public void focusLost(final FocusEvent event) {
      if (!acquireLock()) {
         return;
      }

      try {
         java.awt.Component component = event.getComponent();
         if (component == container) {
            focused = false;
         }
         updateActiveState();
         if (super.controller != null) {
            super.controller.onDetach(getUIComponent(component));
         }
      } finally {
         releaseLock();
      }
   }

   @Override
   public FormatInfo getBasicLocaleInfo() {
      return getGroup().getFormatInfo();
   }

   @Override
   public void getBounds(final Bounds2 bounds) {
      final Rectangle r = container.getBounds();
      bounds.set(r.x, r.y, r.width, r.height);
   }

   /**
    * Requires initColors to have run. A slot in 8 to 63 that was cleared is rebuilt from the
    * palette's packed RGB and cached.
    */
   public Color getColor(final int idx) {
      final Color defaultColor = colorCache[idx];
      if (defaultColor != null) {
         return defaultColor;
      }
      final int rgb = palette.getRgb(idx);
      // Unpacks 0xRRGGBB; for example 0x336699 becomes Color(51, 102, 153).
      return colorCache[idx] = new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
   }

   public Container getContainer() {
      return container;
   }

   @Override
   public Canvas getDC() {
      return getDC(container, container.getGraphics(), this, true);
   }

   public Canvas getDC(final java.awt.Component component, final Graphics graphics, final boolean transparent) {
      return AwtGraphicsFactory.getInstance().acquireContext(component, graphics, this, transparent, getGroup());
   }

   public Canvas getDC(final Container container, final Graphics graphics, final com.grid.mvc.Adapter adapter, final boolean transparent) {
      return AwtGraphicsFactory.getInstance().acquireContext(container, graphics, adapter, transparent, getGroup());
   }

   public Canvas getDC(final Graphics graphics) {
      return getDC(container, graphics, this, false);
   }

   @Override
   public int getMouseButton() {
      return mouseButton;
   }

   @Override
   public Control getMouseComponent() {
      return mouseComponent;
   }

   @Override
   public int getMouseX() {
      return mouseX;
   }

   @Override
   public int getMouseY() {
      return mouseY;
   }

   /**
    * The palette comes from the view's createLayout on every call; initColors compares it by
    * identity with the stored one.
    */
   public GridMetrics getPalette() {
      return getView().createLayout();
   }

   @Override
   public ViewControl getPanel() {
      return (ViewControl) container;
   }

   /**
    * Walks up the parents and returns the first Frame, or null when the component is not inside a
    * Frame.
    */
   public Frame getParentFrame(final java.awt.Component component) {
      java.awt.Component c = component;
      while (c != null) {
         if (c instanceof Frame) {
            return (Frame) c;
         }
         c = c.getParent();
      }
      return null;
   }

   @Override
   public Dimension getPreferredSize() {
      return container.getPreferredSize();
   }

   /**
    * Shared entry point for mouse and key events. It records the modifier keys, the button, the
    * press state and the container-relative position, then sends press, double-click, release and
    * move or drag to the controller. It returns true only when the controller call that ran
    * reports a finished selection step. It also runs for key events, which change only the
    * modifiers and the cursor, because the mouse-only parts are skipped.
    */
   public boolean getStatus(final InputEvent event) {
      popupTrigger = false;
      boolean afterSelect = false;
      if (!acquireLock()) {
         return false;
      }
      try {
         if (super.controller != null) {
            // Updated only when a controller exists; otherwise the event is ignored and false is
            // returned.
            altDown = event.isAltDown();
            controlDown = event.isControlDown();
            shiftDown = event.isShiftDown();
            final boolean lastMouseDown = mouseDown;
            final Control control = getUIComponent((java.awt.Component) event.getSource());
            mouseComponent = control;
            final int modifiers = event.getModifiers();
            int clickCount = 0;
            boolean dragging = false;
            if (event instanceof MouseEvent) {
               // Button bits are tested in a fixed order, so when several are set the first match
               // wins; for example modifiers 0x14 give BUTTON1, and no bit gives 0.
               mouseButton = (modifiers & 0x10) != 0 ? MouseEvent.BUTTON1 : (modifiers & 8) != 0 ? MouseEvent.BUTTON2 : (modifiers & 4) != 0
                     ? MouseEvent.BUTTON3 : 0;
               // Presses and drags mark the button as held. Releases clear it, as does any other
               // mouse event that arrives with no button bit, so a release that never arrived
               // cannot leave mouseDown stuck.
               switch (event.getID()) {
                  default:
                     if (mouseDown && (mouseButton == 0)) {
                        mouseDown = false;
                     }
                     break;
                  case java.awt.event.MouseEvent.MOUSE_DRAGGED:
                  case java.awt.event.MouseEvent.MOUSE_PRESSED:
                     // A press or drag while a button is already held counts as dragging, so a
                     // second press does not restart the press handling below.
                     if (mouseDown) {
                        dragging = true;
                     }
                     mouseDown = true;
                     break;
                  case java.awt.event.MouseEvent.MOUSE_RELEASED:
                     mouseDown = false;
                     allowChangeSelection = true;
                     break;
                  case java.awt.event.MouseEvent.MOUSE_ENTERED:
                  case java.awt.event.MouseEvent.MOUSE_EXITED:
                     break;
               }
               final MouseEvent e = (MouseEvent) event;
               // Popup or right-button presses are not recorded for replay, so holding the right
               // button produces no synthetic drags.
               if (mouseDown) {
                  if (e.isPopupTrigger() || (mouseButton == MouseEvent.BUTTON3)) {
                     popupTrigger = true;
                  } else if (lastMouseEvent != event) {
                     // remembered so that run() can replay it as a drag while the button is held
                     lastMouseEvent = new MouseEvent((java.awt.Component) e.getSource(), MouseEvent.MOUSE_DRAGGED, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e
                        .getClickCount(), e.isPopupTrigger());
                  }
               } else {
                  lastMouseEvent = null;
               }
               // translate the event position into the container's coordinates
               mouseX = e.getX();
               mouseY = e.getY();
               java.awt.Component c = (java.awt.Component) event.getSource();
               // Adds each ancestor's offset up to the container. For example, a click at (5, 5)
               // in a child at (20, 30) inside a panel at (10, 0) in the container gives (35, 35).
               // A source outside the container returns false.
               while (c != container) {
                  if (c == null) {
                     return false;
                  }
                  final Rectangle childBounds = c.getBounds();
                  mouseX += childBounds.x;
                  mouseY += childBounds.y;
                  c = c.getParent();
               }
               clickCount = e.getClickCount();
            }
            // resetMouseDown also clears clickTime, which stops the drag replay in run().
            if (!mouseDown) {
               resetMouseDown();
            }
            // The handler state is flushed before the controller call when no button was held, and
            // after it when none is held any more, so it is not flushed in the middle of a drag.
            if (!lastMouseDown) {
               flushStatus();
            }
            // Applied before and after the controller calls so the cursor follows any handler
            // change the call makes.
            applyCursor();
            // Key event IDs match none of these mouse cases, so key events go through default.
            switch (event.getID()) {
               case java.awt.event.MouseEvent.MOUSE_PRESSED:
                  if (!dragging) {
                     pressTime = event.getWhen();
                     pressX = mouseX;
                     pressY = mouseY;
                     // A double click goes to onDoubleClick instead of onMousePress. mouseDown is
                     // cleared so no drag or polling follows it, and a control's event consumed so
                     // that its listener, after CtrlBase.processMouseEvent, doesn't bring it again
                     // (on its own container, as a chart's view, the book's adapter still takes it).
                     if (clickCount == 2) {
                        if (super.controller.getCurrentHandler().canBegin()) {
                           afterSelect = super.controller.onDoubleClick(control, mouseX, mouseY);
                        } else {
                           super.controller.onDoubleClick(control, mouseX, mouseY);
                        }
                        if (event.getSource() != container) {
                           event.consume();
                        }
                        mouseDown = false;
                        break;
                     }
                     // Starts the replay timer that run() and the polling task below rely on.
                     clickTime = System.currentTimeMillis();
                     // The controller is always told of the press, but its result counts only when
                     // the current handler agrees to begin.
                     if (super.controller.getCurrentHandler().begin()) {
                        afterSelect = super.controller.onMousePress(control, mouseX, mouseY);
                     } else {
                        super.controller.onMousePress(control, mouseX, mouseY);
                     }
                     // Asks for an update every 100 ms while the button stays down; each update's
                     // run() then replays lastMouseEvent, so a held but still mouse keeps driving
                     // drag handling.
                     getGroup().getPoolRef().execute(new Runnable() {
                        @Override
                        public void run() {
                           try {
                              while (mouseDown) {
                                 Thread.sleep(100);
                                 updateGUILater();
                              }
                           } catch (final Throwable t) {}
                        }
                     });
                  }
                  break;
               case java.awt.event.MouseEvent.MOUSE_RELEASED:
                  // A release counts only if a press was recorded before this event, so a release
                  // without a matching press, or one after a double click, is ignored.
                  if (lastMouseDown) {
                     if (super.controller.getCurrentHandler().canFinish()) {
                        afterSelect = super.controller.onMouseRelease(control, mouseX, mouseY);
                     } else {
                        super.controller.onMouseRelease(control, mouseX, mouseY);
                     }
                  }
                  break;
               case java.awt.event.MouseEvent.MOUSE_MOVED:
               case java.awt.event.MouseEvent.MOUSE_DRAGGED:
                  // The non-short-circuit & makes sure onMouseDrag runs even when
                  // handleMouseSelection returns false.
                  afterSelect = handleMouseSelection() & super.controller.onMouseDrag(control, mouseX, mouseY);
                  break;
               default:
                  break;
            }
            if (!mouseDown) {
               flushStatus();
            }
            applyCursor();
            return afterSelect;
         }
         return false;
      } finally {
         releaseLock();
      }
   }

   /**
    * The component must be a Control or lie inside one; the walk stops at the first Control found.
    */
   public Control getUIComponent(final java.awt.Component component) {
      java.awt.Component c = component;
      while (true) {
         if (c instanceof Control) {
            return (Control) c;
         }
         c = c.getParent();
      }
   }

   @Override
   public int getUILocale() {
      return getGroup().getLcid();
   }

   /**
    * Binds the adapter to the view's current palette. It does nothing if that palette is
    * unchanged, clears the palette-driven slots when switching, and stops if the view has no
    * palette. The first time, it also allocates the cache and writes the fixed colors into the
    * palette.
    */
   public void initColors() {
      final GridMetrics palette = getPalette();
      if (palette == this.palette) {
         return;
      }

      if (this.palette != null) {
         this.palette.removeListener(this);
         this.palette = null;
      }
      if (colorCache != null) {
         // Only slots 8 to 63 depend on the palette; the fixed slots below 8 and from 64 up are
         // kept.
         for (int n = 8; n <= 63; n++) {
            colorCache[n] = null;
         }
      }
      if (palette == null) {
         return;
      }
      this.palette = palette;

      if (colorCache == null) {
         colorCache = new Color[73];
         colorCache[1] = scWindow;
         // Each fixed slot's color is packed as (red << 16) | (green << 8) | blue; for example
         // Color.red packs to 0xFF0000.
         this.palette.setRgb(1, (scWindow.getRed() << 16) | (scWindow.getGreen() << 8) | scWindow.getBlue());
         colorCache[0] = scWindowText;
         this.palette.setRgb(0, (scWindowText.getRed() << 16) | (scWindowText.getGreen() << 8) | scWindowText.getBlue());
         colorCache[2] = scControl;
         this.palette.setRgb(2, (scControl.getRed() << 16) | (scControl.getGreen() << 8) | scControl.getBlue());
         colorCache[3] = scControlText;
         this.palette.setRgb(3, (scControlText.getRed() << 16) | (scControlText.getGreen() << 8) | scControlText.getBlue());
         colorCache[67] = scControlLtHighlight;
         this.palette.setRgb(67, (scControlLtHighlight.getRed() << 16) | (scControlLtHighlight.getGreen() << 8) | scControlLtHighlight.getBlue());
         colorCache[4] = Color.black;
         this.palette.setRgb(4, (Color.black.getRed() << 16) | (Color.black.getGreen() << 8) | Color.black.getBlue());
         colorCache[5] = Color.white;
         this.palette.setRgb(5, (Color.white.getRed() << 16) | (Color.white.getGreen() << 8) | Color.white.getBlue());
         colorCache[6] = Color.red;
         this.palette.setRgb(6, (Color.red.getRed() << 16) | (Color.red.getGreen() << 8) | Color.red.getBlue());
         colorCache[7] = Color.green;
         this.palette.setRgb(7, (Color.green.getRed() << 16) | (Color.green.getGreen() << 8) | Color.green.getBlue());
         colorCache[64] = Color.blue;
         this.palette.setRgb(64, (Color.blue.getRed() << 16) | (Color.blue.getGreen() << 8) | Color.blue.getBlue());
         colorCache[65] = Color.gray;
         this.palette.setRgb(65, (Color.gray.getRed() << 16) | (Color.gray.getGreen() << 8) | Color.gray.getBlue());
         colorCache[66] = Color.lightGray;
         this.palette.setRgb(66, (Color.lightGray.getRed() << 16) | (Color.lightGray.getGreen() << 8) | Color.lightGray.getBlue());
         colorCache[68] = Color.yellow;
         this.palette.setRgb(68, (Color.yellow.getRed() << 16) | (Color.yellow.getGreen() << 8) | Color.yellow.getBlue());
         colorCache[69] = Color.cyan;
         this.palette.setRgb(69, (Color.cyan.getRed() << 16) | (Color.cyan.getGreen() << 8) | Color.cyan.getBlue());
         colorCache[70] = Color.magenta;
         this.palette.setRgb(70, (Color.magenta.getRed() << 16) | (Color.magenta.getGreen() << 8) | Color.magenta.getBlue());
         colorCache[71] = scControlDkShadow;
         this.palette.setRgb(71, (scControlDkShadow.getRed() << 16) | (scControlDkShadow.getGreen() << 8) | scControlDkShadow.getBlue());
         colorCache[72] = scControlShadow;
         this.palette.setRgb(72, (scControlShadow.getRed() << 16) | (scControlShadow.getGreen() << 8) | scControlShadow.getBlue());
      }
      this.palette.addListener(this);
   }

   protected void createUpdateRunnable() {
      // Registers the adapter with the factory; the updater posted to the pool then asks the
      // factory for a repaint while holding the group lock.
      AwtGraphicsFactory.getInstance().attach(this);
      guiUpdater = new Runnable() {
         @Override
         public void run() {
            if (!acquireLock()) {
               return;
            }
            try {
               AwtGraphicsFactory.getInstance().requestRepaint(Adapter.this);
            } finally {
               Adapter.this.releaseLock();
            }
         }
      };
   }

   @Override
   public boolean isActive() {
      return active;
   }

   @Override
   public boolean isAltDown() {
      return altDown;
   }

   @Override
   public boolean isControlDown() {
      return controlDown;
   }

   @Override
   public boolean isFocus() {
      return focused;
   }

   @Override
   public boolean isInvertOnDrag() {
      return true;
   }

   @Override
   public boolean isMouseClick() {
      // A click means the pointer stayed within 4 pixels on each axis and less than 200 ms passed
      // since the press. Pressing at (10, 10) and reaching (13, 14) after 150 ms is a click; (15,
      // 10) is not.
      return ((Math.abs(mouseX - pressX) <= 4) && (Math.abs(mouseY - pressY) <= 4) && ((System.currentTimeMillis() - pressTime) < 200));
   }

   @Override
   public boolean isMouseDown() {
      return mouseDown;
   }

   protected boolean isPaintReady() {
      // Attaching waits until a paint has happened and the current thread is the event dispatch
      // thread.
      return (painted && AwtGraphicsFactory.getInstance().isEventDispatchThread());
   }

   @Override
   public boolean isPopupTrigger() {
      return popupTrigger;
   }

   @Override
   public boolean isShiftDown() {
      return shiftDown;
   }

   @Override
   public boolean isShowing() {
      return container.isShowing();
   }

   @Override
   public void keyPressed(final KeyEvent event) {
      // Consumed key presses are skipped; a key event is consumed when the controller reports that
      // it handled it.
      if (event.isConsumed() || (super.controller == null) || !acquireLock()) {
         return;
      }
      try {
         getStatus(event);
         if (super.controller.onKeyDown(getUIComponent((java.awt.Component) event.getSource()), event.getKeyCode())) {
            event.consume();
         }
      } finally {
         releaseLock();
      }
   }

   @Override
   public void keyReleased(final KeyEvent event) {
      if ((super.controller == null) || !acquireLock()) {
         return;
      }
      try {
         getStatus(event);
         if (super.controller.onKeyUp(getUIComponent((java.awt.Component) event.getSource()), event.getKeyCode())) {
            event.consume();
         }
      } finally {
         releaseLock();
      }
   }

   @Override
   public void keyTyped(final KeyEvent event) {
      if ((super.controller == null) || !acquireLock()) {
         return;
      }
      try {
         getStatus(event);
         if (super.controller.onKeyTyped(getUIComponent((java.awt.Component) event.getSource()), event.getKeyChar())) {
            event.consume();
         }
      } finally {
         releaseLock();
      }
   }

   @Override
   public void killTimer() {}

   /**
    * Clearing clickTime marks that no press is tracked, which stops the drag replay and stops
    * handleMouseSelection from refreshing the timer.
    */
   void resetMouseDown() {
      mouseDown = false;
      if (clickTime != 0) {
         clickTime = 0;
      }
   }

   @Override
   public int messageBox(final String text, final String caption, final short flags) {
      // Only the low byte of flags selects the dialog style. The choice codes are 2 for cancelled,
      // 4 for yes, 8 for no and 1 for anything else, and 2 is also returned when the lock cannot
      // be taken.
      final short style = (short) (flags & 0xff);
      if (!acquireLock()) {
         return 2;
      }
      try {
         final boolean focused = isFocus();
         final Group group = getGroup();
         final boolean oldChildFocused = childFocused;
         // Runs inside the held lock, so its own acquireLock is nested in this one.
         childIsActive();
         final int prevLock = group.unwindLock();
         int choice;
         try {
            final MessageBox dlg = new MessageBox(getParentFrame(container), caption, style, text, this);
            Toolkit.getDefaultToolkit().beep();
            dlg.setVisible(true);
            if (dlg.isCancelled()) {
               choice = 2;
            } else if (dlg.isYesChosen()) {
               choice = 4;
            } else if (dlg.isNoChosen()) {
               choice = 8;
            } else {
               choice = 1;
            }
         } finally {
            rewindLock(prevLock);
            childFocused = oldChildFocused;
            // If the adapter had focus before the dialog, focus is requested again; otherwise only
            // the active state is recomputed from the restored flags.
            if (focused) {
               requestFocus();
            } else {
               updateActiveState();
            }
         }
         return choice;
      } finally {
         releaseLock();
      }
   }

   @Override
   public void modified(final PaletteChange change) {
      if (colorCache == null) {
         return;
      }
      int first = change.getFirstIndex();
      if (first < 8) {
         first = 8;
      } else if (first > 63) {
         return;
      }
      int last = change.getLastIndex();
      if (last < 8) {
         return;
      } else if (last > 63) {
         last = 63;
      }
      for (int n = first; n <= last; n++) {
         colorCache[n] = null;
      }
      container.repaint();
   }

   @Override
   public void mouseClicked(final MouseEvent event) {
      getStatus(event);
   }

   /**
    * Refreshing a nonzero clickTime delays run()'s replay, so real move and drag events hold off
    * the synthetic ones. The selection moves only when changes are allowed and a button is held or
    * the handler is modal.
    */
   boolean handleMouseSelection() {
      boolean selected = false;
      if (clickTime != 0) {
         clickTime = System.currentTimeMillis();
      }
      final InputHandler h = super.controller.getCurrentHandler();
      if (allowChangeSelection && (mouseDown || h.isModal())) {
         view.handleEvent(h, mouseX, mouseY);
         selected = h.canContinue();
      }
      return selected;
   }

   @Override
   public void mouseDragged(final MouseEvent event) {
      getStatus(event);
   }

   @Override
   public void mouseEntered(final MouseEvent event) {
      getStatus(event);
   }

   @Override
   public void mouseExited(final MouseEvent event) {
      getStatus(event);
   }

   @Override
   public void mouseMoved(final MouseEvent event) {
      getStatus(event);
   }

   @Override
   public void mousePressed(final MouseEvent event) {
      // A double click already taken through CtrlBase.processMouseEvent comes consumed.
      if (!event.isConsumed()) {
         getStatus(event);
      }
   }

   @Override
   public void mouseReleased(final MouseEvent event) {
      getStatus(event);
   }

   /**
    * Paints the view region inside the clip. painted is set before acquireLock so that this same
    * acquisition, on the event dispatch thread, can attach the adapter and post any pending
    * update. Throwables are swallowed, and the canvas and lock are still released.
    */
   public void paint(final Graphics graphics) {
      if (!isRepaint()) {
         return;
      }
      final Rectangle clip = graphics.getClipBounds();
      painted = true;
      if (acquireLock()) {
         try {
            view.updateIfNeeded();
            final Canvas canvas = getDC(container, graphics, this, false);
            try {
               view.paintFrame(canvas, clip.x, clip.y, clip.width, clip.height);
            } finally {
               AwtGraphicsFactory.getInstance().releaseContext(canvas);
            }
         } catch (final Throwable t) {} finally {
            releaseLock();
         }
      }
   }

   /**
    * Paints a single child control without checking isRepaint, using the same canvas and lock
    * handling as a full paint.
    */
   public void paint(final Graphics graphics, final Control child) {
      if (acquireLock()) {
         try {
            final Canvas canvas = getDC(container, graphics, this, false);
            try {
               view.paintChild(canvas, child);
            } finally {
               AwtGraphicsFactory.getInstance().releaseContext(canvas);
            }
         } catch (final Throwable t) {} finally {
            releaseLock();
         }
      }
   }

   /**
    * Second pass after the frame is painted: postPaint draws over the same clip region.
    */
   public void paintSelections(final Graphics graphics) {
      if (!isRepaint()) {
         return;
      }
      final Rectangle clip = graphics.getClipBounds();
      if (acquireLock()) {
         try {
            view.updateIfNeeded();
            final Canvas canvas = getDC(container, graphics, this, false);
            try {
               view.postPaint(canvas, clip.x, clip.y, clip.width, clip.height);
            } finally {
               AwtGraphicsFactory.getInstance().releaseContext(canvas);
            }
         } catch (final Throwable t) {} finally {
            releaseLock();
         }
      }
   }

   protected void pasteText(final TextComponent2 component, final Clipboard clipboard) {
      ((TextArea) component).paste(clipboard);
   }

   void flushStatus() {
      if (super.controller != null) {
         super.controller.getActiveHandler();
      }
   }

   @Override
   public void printButton(final Canvas context2, final int screenDpi, final int printerDpi, final String text) {
      Button.print(context2, screenDpi, printerDpi, text);
   }

   @Override
   public void printCheckBox(final Canvas context2, final int screenDpi, final int printerDpi, final String text, final int state) {
      CheckBox.print(context2, screenDpi, printerDpi, text, state);
   }

   @Override
   public void printDropDown(final Canvas context2, final int screenDpi, final int printerDpi, final String text) {
      DropDown.print(context2, screenDpi, printerDpi, text);
   }

   @Override
   public void printListBox(final Canvas context2, final int screenDpi, final int printerDpi, final String text) {}

   @Override
   public void printRadioButton(final Canvas context2, final int screenDpi, final int printerDpi, final String text, final boolean on) {
      RadioButton.print(context2, screenDpi, printerDpi, text, on);
   }

   @Override
   public void release(final Canvas canvas) {
      AwtGraphicsFactory.getInstance().releaseContext(canvas);
   }

   private void removeComponent(final java.awt.Component component, final boolean usesResizeListeners) {
      // The bounds are read before removal so that the area the component leaves behind is
      // repainted. A Control is destroyed after it is detached.
      final Rectangle r = component.getBounds();
      container.remove(component);
      if (usesResizeListeners) {
         removeListeners(component);
      }
      container.repaint(r.x, r.y, r.width, r.height);
      if (component instanceof Control) {
         getUIComponent(component).destroy();
      }
   }

   @Override
   public void remove(final Object object, final boolean usesResizeListeners) {
      // As in add, an object that is not an AWT Component is taken to be a View2 whose adapter's
      // container is removed.
      removeComponent(object instanceof java.awt.Component ? (java.awt.Component) object : (java.awt.Component) ((Adapter) ((View2) object).getAdapter2()).container, usesResizeListeners);
   }

   /**
    * Mirrors addListeners, so a component loses exactly the listeners it was given.
    */
   public void removeListeners(final java.awt.Component component) {
      component.removeKeyListener(this);
      component.removeFocusListener(this);
      final java.awt.Component c = component;
      if ((!(c instanceof TextComponent2)) || ((TextComponent2) c).wantsMouseEvents()) {
         component.removeMouseListener(this);
         component.removeMouseMotionListener(this);
      }
      if (component instanceof java.awt.TextComponent) {
         ((java.awt.TextComponent) component).removeTextListener(this);
      }
   }

   @Override
   public void removeListeners(final Object object) {
      if (object instanceof java.awt.Component) {
         removeListeners((java.awt.Component) object);
      }
   }

   @Override
   public void repaint(final int x, final int y, final int width, final int height) {
      container.repaint(x, y, width, height);
   }

   @Override
   public void requestFocus() {
      // Asks for focus only when the container does not already hold it.
      if (!isFocus()) {
         container.requestFocus();
      }
   }

   // java.lang.Runnable
   @Override
   public void run() {
      if (!acquireLock()) {
         updatePending = false;
         return;
      }

      try {
         if (updatePending) {
            if (mouseDown && ((System.currentTimeMillis() - clickTime) >= 100) && (lastMouseEvent != null)) {
               clickTime = System.currentTimeMillis();
               getStatus(lastMouseEvent);
            }
            if (view != null) {
               view.update();
            }
         }
      } catch (final Throwable t) {} finally {
         updatePending = false;
         releaseLock();
      }
   }

   @Override
   public void setAllowChangeSelection(final boolean allow) {
      allowChangeSelection = allow;
   }

   @Override
   public void setAnchor(final int x, final int y, final short orientation) {}

   @Override
   public void setBounds(final int x, final int y, final int width, final int height) {
      container.setBounds(x, y, width, height);
   }

   /**
    * Moves the listeners from the old container to the new one; setting the same container again
    * does nothing.
    */
   public void setContainer(final Container container) {
      if (this.container != container) {
         if (this.container != null) {
            removeListeners(this.container);
         }
         this.container = container;
         if (container != null) {
            addListeners(container);
         }
      }
   }

   /**
    * An explicit cursor override wins; otherwise the current handler's kind picks the cursor. The
    * container is changed only when the index differs from the last one applied, and the index
    * must be valid for the cursors table.
    */
   void applyCursor() {
      short appliedCursor = cursor;
      if (appliedCursor == -1) {
         appliedCursor = this.controller.getCurrentHandler().getKind();
      }
      if (appliedCursor == this.appliedCursor || container == null) {
         return;
      }
      this.appliedCursor = appliedCursor;
      if (appliedCursor != -1) {
         container.setCursor(cursors[appliedCursor]);
      }
   }

   @Override
   public short setCursor(final short cursor) {
      short c = this.cursor;
      this.cursor = cursor;
      applyCursor();
      return c;
   }

   @Override
   public void setTimer() {}

   @Override
   public void setVisible(final boolean visible) {
      container.setVisible(visible);
   }

   /**
    * Indexed by the cursor value from applyCursor; it holds 14 entries, and entry 0 is the default
    * cursor.
    */
   static final Cursor[] cursors = new Cursor[] {
         java.awt.Cursor.getDefaultCursor(), Cursor.getPredefinedCursor(8), Cursor.getPredefinedCursor(7), Cursor.getPredefinedCursor(11), Cursor.getPredefinedCursor(5),
         Cursor.getPredefinedCursor(9), Cursor.getPredefinedCursor(4), Cursor.getPredefinedCursor(10), Cursor.getPredefinedCursor(6), Cursor.getPredefinedCursor(1),
         Cursor.getPredefinedCursor(8), Cursor.getPredefinedCursor(10), Cursor.getPredefinedCursor(12), Cursor.getPredefinedCursor(13)
   };

   // java.awt.event.TextListener
   @Override
   public void textValueChanged(final TextEvent event) {
      // The event source must be a TextComponent2; other text sources fail the cast.
      if (super.controller != null) {
         super.controller.onTextEdit((TextComponent2) event.getSource());
      }
   }

   @Override
   public void updateGUILater() {
      if (updatePending) {
         return;
      }
      updatePending = true;
      if (!attached) {
         return;
      }
      if (!guiInstalled) {
         createUpdateRunnable();
         guiInstalled = true;
      }
      getGroup().getPoolRef().execute(guiUpdater);
   }

   static {
      // instantiate the optional patch classes when they are present
      for (int n = 0; n < patchClassNames.length; n++) {
         // A class that is missing or fails to instantiate is skipped, and the loop goes on to the
         // next name.
         try {
            Class.forName(new StringBuffer("com.f1j.patch.").append(patchClassNames[n]).toString()).newInstance();
         } catch (final Throwable t) {}
      }
      // The screen resolution reported by the toolkit is used for both the horizontal and the
      // vertical points-per-inch values.
      final int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
      Obj.SCREEN_XPI = dpi;
      Obj.SCREEN_YPI = dpi;
   }
}
