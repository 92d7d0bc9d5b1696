/*
 * Abstract bridge between a View2 and the toolkit that shows it. Subclasses supply controls, print
 * jobs, input state, timers, message boxes and repaints, while the concrete methods here send
 * locking, painting and layout requests back to the view. init or View2.setModelAndAdapter must
 * link the view before any method that uses view runs. The origin and extent fields describe the
 * view's area; invalidate() reads them, and so do View2.getContentBounds and paintFrame.
 */
package com.grid.mvc;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.TextPainter;
import com.elrevia.paint.RenderSettings;
import com.elrevia.paint.PrintSetup;
import com.quavivan.ui.Control;
import com.quavivan.ui.WizardView;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.CellTextField;
import com.quavivan.ui.LabelControl;
import com.quavivan.ui.ViewControl;
import com.quavivan.ui.CheckBox;
import com.quavivan.ui.ImageControl;
import com.quavivan.ui.ComboBox;
import com.quavivan.ui.ListBox;
import com.quavivan.ui.RadioButton;
import com.quavivan.ui.ScrollBar;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.FormatInfo;

import java.awt.Dialog;
import java.awt.Dimension;

abstract public class Adapter extends Obj
{ protected transient View2 view;
  protected transient BaseController controller;
  /**
   * Stays false until init sets it to true; View2.isRepaintEnabled reads it through isRepaint.
   */
  protected transient boolean repaintEnabled;
  protected transient boolean destroyed;
  /**
   * Area of the view: invalidate() repaints all of it, and View2 shrinks it by one unit on each
   * side when the view has a border.
   */
  protected transient int originX;
  protected transient int originY;
  protected transient int extentX;
  protected transient int extentY;
  protected transient boolean ready = true;
  /**
   * Button values are single bits so they can be combined with an icon value. The icon values use
   * higher bits, and QUESTIONICON is INFOICON | ERRORICON.
   */
  public static final short OK = 1;
  public static final short CANCEL = 2;
  public static final short YES = 4;
  public static final short NO = 8;
  public static final short INFOICON = 256;
  public static final short ERRORICON = 512;
  public static final short QUESTIONICON = 768;
  public static final short WARNINGICON = 1024;
  abstract public void add(Object obj, boolean flag, int i);
  abstract public void addListeners(Object obj);
  abstract public void childIsActive();
  abstract public LabelControl createButton();
  abstract public WizardView createChart(Model model);
  abstract public CheckBox createCheckBox();
  abstract public ComboBox createDropDown();
  abstract public ImageControl createImage();
  abstract public Control createLightWeightComponent();
  abstract public ListBox createListBox();
  abstract public CellTextField createMultiFontTextArea(int i);
  abstract public ViewControl createPanel(View2 view22, BaseController basecontroller2);
  abstract public PrintSetup createPreviewJob(RenderSettings rendersettings);
  abstract public PrintSetup createPrintJob(RenderSettings rendersettings, Object obj);
  abstract public RadioButton createRadioButton();
  abstract public ScrollBar createScrollbar(boolean flag);
  abstract public TextComponent2 createTextArea();
  abstract public TextPainter createTextLayout();
  /**
   * View2.destroy calls back into this method, so the flag is set before view.destroy runs; the
   * nested call then returns at once instead of recursing forever.
   */
  public void destroy()
  { if(!destroyed) 
	{ destroyed = true;
      view.destroy();
	}
  }
  abstract public void doModal(Dialog dialog);
  abstract public void drawScrollAnchor(int i, int j);
  abstract public String editText(String s, String s1, int i, int j, int k, int l);
  abstract public FormatInfo getBasicLocaleInfo();
  abstract public void getBounds(Bounds2 bounds2);
  public BaseController getController()
  { return controller;
  }
  abstract public Canvas getDC();
  /**
   * Reached through the view's current model, so the group changes when View2.setModel swaps
   * models.
   */
  public Group getGroup()
  { return view.getModel().getGroup();
  }
  /**
   * Goes through View2.lockModel, which retries until the lock is held on the model that is
   * current.
   */
  public void getLock()
  { view.lockModel();
  }
  abstract public int getMouseButton();
  abstract public Control getMouseComponent();
  abstract public int getMouseX();
  abstract public int getMouseY();
  abstract public ViewControl getPanel();
  abstract public Dimension getPreferredSize();
  abstract public int getUILocale();
  public View2 getView()
  { return view;
  }
  /**
   * Must run before use; it also turns repainting on.
   */
  public void init(View2 view2, BaseController basecontroller1)
  { view = view2;
    controller = basecontroller1;
    repaintEnabled = true;
  }
  /**
   * Repaints the whole area given by the origin and extent fields.
   */
  public void invalidate()
  { repaint(originX, originY, extentX, extentY);
  }
  public void invalidate(int i, int j, int k, int l, boolean flag)
  { repaint(i, j, k, l);
  }
  /**
   * Repaints each rectangle of the region in index order, taking the i-th one from endUpdate(i)
   * and converting its edges to x, y, width and height.
   */
  public void invalidate(RectRegion rectregion)
  { int count = rectregion.size();
    for(int i = 0; i < count; i++) 
	{ Bounds bounds = rectregion.endUpdate(i);
      repaint(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    }
  }
  /**
   * View2.markDirty sets the view's pending-update flag and asks the adapter to schedule a GUI
   * update.
   */
  public void invalidateLayout()
  { view.markDirty();
  }
  abstract public boolean isActive();
  abstract public boolean isAltDown();
  abstract public boolean isControlDown();
  public boolean isDestroyed()
    { return destroyed;
    }
  abstract public boolean isFocus();
  abstract public boolean isInvertOnDrag();
  abstract public boolean isMouseClick();
  abstract public boolean isMouseDown();
  abstract public boolean isPopupTrigger();
  public boolean isRepaint()
  { return repaintEnabled;
  }
  abstract public boolean isShiftDown();
  abstract public boolean isShowing();
  abstract public void killTimer();
  abstract public int messageBox(String s, String s1, short word0);
  /**
   * Drawing is left to the view; the base View2.paintFrame draws only a border, and only when
   * hasBorder is true.
   */
  public void paint(Canvas canvas, int i, int j, int k, int l)
  { view.paintFrame(canvas, i, j, k, l);
  }
  abstract public void printButton(Canvas canvas, int i, int j, String s);
  abstract public void printCheckBox(Canvas canvas, int i, int j, String s, int k);
  abstract public void printDropDown(Canvas canvas, int i, int j, String s);
  abstract public void printListBox(Canvas canvas, int i, int j, String s);
  abstract public void printRadioButton(Canvas canvas, int i, int j, String s, boolean flag);
  abstract public void release(Canvas canvas);
  /**
   * Unlocks the group of the view's current model.
   */
  public void releaseLock()
  { getGroup().unlock();
  }
  abstract public void remove(Object obj, boolean flag);
  abstract public void removeListeners(Object obj);
  abstract public void repaint(int i, int j, int k, int l);
  abstract public void requestFocus();
  /**
   * View2.endUpdate hands the count to the model's rewindLock and repeats it on the new model if
   * the model is swapped meanwhile.
   */
  public void rewindLock(int i)
  { view.endUpdate(i);
  }
  abstract public void setAllowChangeSelection(boolean flag);
  abstract public void setAnchor(int i, int j, short word0);
  abstract public void setBounds(int i, int j, int k, int l);
  abstract public short setCursor(short word0);
  public void setRepaint(boolean flag)
  { repaintEnabled = flag;
  }
  abstract public void setTimer();
  abstract public void setVisible(boolean flag);
  abstract public void updateGUILater();
  /**
   * Empty hook; View2.refreshView calls it.
   */
  public void updateView()
  { }
}
