/*
 * Wraps a chart model in a Swing panel and routes user input on the chart to a menu and dialog
 * helper that is loaded at runtime. The constructor builds a ChartFacade around the model and
 * takes its chart view. It installs a drag handler as that view's controller and registers the
 * panel as its own key listener. F2, F3, a popup trigger or a double click go through checkInput
 * and then callUIFactory, which calls the helper by reflection. When the parent implements
 * ChartViewListener, addNotify subscribes to the chart view and selection or view changes are
 * forwarded to the parent. The key, mouse and wizard paths all run between getLock and
 * releaseLock.
 */
package com.f1j.swing;

import com.elrevia.chart.ChartController;
import com.elrevia.chart.ChartDragHandler;
import com.elrevia.chart.ChartFacade;
import com.elrevia.chart.ChartModel;
import com.elrevia.chart.ChartModel2;
import com.elrevia.chart.ChartSelectionEvent;
import com.grid.mvc.BaseController;
import com.grid.mvc.Model;
import com.quavivan.ui.Control;
import com.quavivan.ui.WizardView;
import com.elrevia.util.F1Exception;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JChart extends Panel implements Runnable, SwingPaintable, WizardView, KeyListener, com.elrevia.chart.ChartViewListener {
   public static final long serialVersionUID = 1L;
   /**
    * Receives painting, removal and clipped bounds; it is built last in the constructor, after the
    * chart view is wired.
    */
   private transient CtrlBase m_CtrlBase;
   /**
    * Rebuilt by every updateUI; while null, checkInput returns false, so keys and mouse clicks
    * open nothing.
    */
   private transient Obj m_uiFactory;
   private transient ChartModel m_chartModel;
   /**
    * Set only by addNotify when the parent implements ChartViewListener, and cleared by
    * removeNotify and destroy; while null, no events are forwarded.
    */
   private transient ChartViewListener m_chartViewListener;
   /**
    * Created once on first use and reused for every forwarded selection or view change.
    */
   private transient ChartViewEvent m_chartViewEvent;
   /**
    * True only from an asynchronous launchWizard until run finishes, which then repaints.
    */
   private transient boolean m_bFirstWizard = false;

   public JChart() {
      this((ChartModel2)null);
   }

   /**
    * Order matters: getChartView casts toolTipSource, so toolTipSource must be assigned from the
    * facade before the drag handler is built.
    */
   public JChart(ChartModel2 model) {
      LocaleUtil.initFactory();
      this.m_chartModel = new ChartFacade(model, this);
      this.toolTipSource = this.m_chartModel.getChartView();
      ChartDragHandler mouseHand = new ChartDragHandler(this.getChartView());
      this.toolTipSource.setController(mouseHand);
      this.adapter.init(this.toolTipSource, mouseHand);
      this.addKeyListener(this);
      this.setOpaque(false);
      this.m_CtrlBase = new CtrlBase(this);
   }

   /**
    * m must be a ChartModel2 or the cast throws ClassCastException; the listeners of c are copied
    * onto this chart's controller.
    */
   public JChart(Model m, BaseController c) {
      this((ChartModel2)m);
      this.getController().setListeners(c.getListeners());
   }

   public void addNotify() {
      super.addNotify();
      Container parent = this.getParent();
      if(parent instanceof ChartViewListener) {
         this.m_chartViewListener = (ChartViewListener)parent;
         this.getChartView().addSeries((com.elrevia.chart.ChartViewListener)this);
      }

   }

   private void callUIFactory(Point p) {
      try {
         // The tracker position is reset before any menu or dialog opens.
         this.getChartView().getTracker().setPosition(0, 0, (short)-1);
         if(p != null) {
            if(this.m_uiFactory != null) {
               this.m_uiFactory.getClass().getMethod("showPopupMenu", new Class[]{Point.class}).invoke(this.m_uiFactory, new Object[]{p});
            }
         } else {
            // Selection-dialog failures surface as F1Exception, which the catch below absorbs.
            this.showSelectionDialog();
         }
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Input is handled only when a helper exists, Ctrl is not held and wantsUserInput agrees.
    */
   private boolean checkInput(InputEvent e) {
      return this.m_uiFactory != null && !e.isControlDown() && this.wantsUserInput();
   }

   private void createUIFactory() {
      try {
         // If creation throws, m_uiFactory stays null and menu input stays disabled.
         this.m_uiFactory = (Obj)Obj.getMapperInstance((short)9, new Object[]{this});
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * The key listener is removed first, so no key event can reach a helper that is being cleared.
    */
   public void destroy() {
      this.removeKeyListener(this);
      if(this.m_uiFactory != null) {
         this.m_uiFactory.clear();
         this.m_uiFactory = null;
      }

      this.m_chartModel = null;
      this.m_chartViewListener = null;
      this.m_chartViewEvent = null;
      super.destroy();
   }

   private void destroyUIFactory() {
      if(this.m_uiFactory != null) {
         this.m_uiFactory.clear();
         this.m_uiFactory = null;
      }

   }

   public ChartModel getChartModel() {
      return this.m_chartModel;
   }

   private ChartController getChartView() {
      return (ChartController)this.toolTipSource;
   }

   public Control getThis() {
      return this;
   }

   /**
    * Returns false without allocating when there is no parent listener, so the event callbacks do
    * nothing.
    */
   private boolean initChartViewEvent() {
      if(this.m_chartViewListener != null) {
         if(this.m_chartViewEvent == null) {
            this.m_chartViewEvent = new ChartViewEvent(this);
         }

         return true;
      } else {
         return false;
      }
   }

   public boolean isFirstWizard() {
      return this.m_bFirstWizard;
   }

   public boolean isWizardAvailable() {
      try {
         // Availability means only that the class named by this mapper entry can be loaded.
         Class.forName(Mapper.m_strMap[38]);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public void keyPressed(KeyEvent e) {
      this.getLock();

      try {
         // F2 opens the popup menu, F3 the selection dialog
         switch(e.getKeyCode()) {
         case 113:
            if(this.checkInput(e)) {
               Dimension size = this.getSize();
               // The menu opens at a quarter of the panel size; for 400x200 the point is (100,
               // 50).
               this.callUIFactory(new Point(size.width * 25 / 100, size.height * 25 / 100));
               e.consume();
            }
            break;
         case 114:
            if(this.checkInput(e)) {
               this.callUIFactory((Point)null);
               e.consume();
            }
            break;
         default:
            break;
         }
      } finally {
         this.releaseLock();
      }
   }

   public void keyReleased(KeyEvent arg0) {
   }

   public void keyTyped(KeyEvent arg0) {
   }

   /**
    * Does nothing unless isWizardAvailable; asynchronous launches defer run to the event dispatch
    * thread.
    */
   public void launchWizard(boolean asynch) {
      if(this.isWizardAvailable()) {
         if(asynch) {
            this.m_bFirstWizard = true;
            SwingUtilities.invokeLater(this);
         } else {
            this.run();
         }
      }

   }

   public void paint(Graphics g) {
      this.m_CtrlBase.paint(g);
   }

   public void print(boolean showPrintDlg, Object pjob) throws F1Exception {
      this.getChartView().execute(showPrintDlg, pjob);
   }

   protected void processMouseEvent(MouseEvent e) {
      // The inherited handling runs first, so other mouse listeners see the event before any menu
      // opens.
      super.processMouseEvent(e);
      this.getLock();

      try {
         if(e.isPopupTrigger()) {
            if(this.checkInput(e)) {
               this.callUIFactory(e.getPoint());
            }
         } else if(e.getID() == 500 && e.getClickCount() == 2 && this.checkInput(e)) {
            // double click opens the selection dialog
            this.callUIFactory((Point)null);
         }
      } finally {
         this.releaseLock();
      }
   }

   public void remove() {
      this.m_CtrlBase.remove();
   }

   public void removeNotify() {
      super.removeNotify();
      if(this.m_chartViewListener != null) {
         this.getChartView().removeSeries(this);
         this.m_chartViewListener = null;
      }

   }

   /**
    * The lock is held while the dialog is shown; finally releases it and repaints once after an
    * asynchronous launch.
    */
   public void run() {
      this.getLock();

      try {
         JDialog dialog = (JDialog)Obj.getMapperInstance((short)38, new Object[]{this});
         dialog.setVisible(true);
      } catch (Throwable e) {
         ;
      } finally {
         this.releaseLock();
         if(this.m_bFirstWizard) {
            this.m_bFirstWizard = false;
            this.repaint();
         }

      }

   }

   public void selectionChanged(ChartSelectionEvent e) {
      if(this.initChartViewEvent()) {
         this.m_chartViewListener.selectionChanged(this.m_chartViewEvent);
      }

   }

   public void setAllowSelections(boolean allow) {
      this.getChartView().setLive(allow);
   }

   public void setBoundsWithClip(int newX, int newY, int newW, int newH, int clipX, int clipY, int clipW, int clipH) {
      this.m_CtrlBase.setBoundsWithClip(newX, newY, newW, newH, clipX, clipY, clipW, clipH);
   }

   public void setViewScale(int zoom) throws F1Exception {
      this.getChartView().setViewScale(zoom);
   }

   public void showSelectionDialog() throws F1Exception {
      try {
         if(this.m_uiFactory != null) {
            // With no helper this returns quietly; any reflective failure becomes F1Exception code
            // 35.
            this.m_uiFactory.getClass().getMethod("showSelectionDialog", new Class[0]).invoke(this.m_uiFactory, new Object[0]);
         }
      } catch (Throwable e) {
         throw new F1Exception((short)35);
      }
   }

   public void superPaint(Graphics g) {
      super.paint(g);
   }

   public void superProcessMouseEvent(MouseEvent e) {
      super.processMouseEvent(e);
   }

   /**
    * The old helper is cleared before a new one is made for the current look and feel.
    */
   public void updateUI() {
      super.updateUI();
      if(this.m_uiFactory != null) {
         this.m_uiFactory.clear();
         this.m_uiFactory = null;
      }

      this.createUIFactory();
   }

   public void viewChanged(ChartSelectionEvent e) {
      if(this.initChartViewEvent()) {
         this.m_chartViewListener.viewChanged(this.m_chartViewEvent);
      }

   }

   /**
    * Every ancestor is checked: a JBook whose sheet view refuses input vetoes; otherwise the chart
    * view's live state, set by setAllowSelections, decides.
    */
   public boolean wantsUserInput() {
      Container p;
      for(p = this.getParent(); p != null; p = p.getParent()) {
         if(p instanceof JBook && !((JBook)p).getSSView().allowsUserInput()) {
            return false;
         }
      }

      return this.getChartView().isLive();
   }
}
