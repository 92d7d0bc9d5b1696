package com.elrevia.chart;

import com.grid.mvc.Adapter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.RenderSettings;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * Print job settings of one chart: the document's print margins (inches, handed to the job in
 * points) and a single page on which the chart is drawn. Settings left at -1 take the job's
 * defaults.
 */
class ChartUpdate extends Obj implements RenderSettings {
   private ChartModel2 model;
   private Adapter adapter;
   private Object target;
   private boolean visible;
   private double top;
   private double left;
   private double bottom;
   private double right;
   private double width = -1.0D;
   private double height = -1.0D;
   private int pageIndex = -1;
   private int direction = -1;
   private int copies = -1;
   private int collated = -1;

   ChartUpdate(ChartModel2 model, Adapter adapter, Object target) {
      this.model = model;
      this.adapter = adapter;
      this.target = target;
      DataSet settings = model.getDataSet();
      // Inches times 72 give points: a 0.75 inch margin is 54 points.
      this.top = settings.topMargin * 72.0D;
      this.left = settings.leftMargin * 72.0D;
      this.bottom = settings.bottomMargin * 72.0D;
      this.right = settings.rightMargin * 72.0D;
   }

   /**
    * Runs the print job; showDialog asks the job to show the print dialog first.
    */
   void apply(boolean showDialog, boolean synchronous) throws F1Exception {
      // This object is passed to the job as its settings, so the job works from these margins,
      // countPages and paintPage.
      this.adapter.createPrintJob(this, this.target).execute(showDialog, synchronous);
   }

   public boolean isVisible() {
      return this.visible;
   }

   public void setEnabled(boolean enable) {
      this.visible = enable;
   }

   // The lengths as the sheet's print job answers them, in points:
   // paper width, paper height, then the left, top, right and bottom margins.
   public double getPaperWidth() {
      return this.width;
   }

   public void setPaperWidth(double points) {
      this.width = points;
   }

   public double getPaperHeight() {
      return this.height;
   }

   public void setPaperHeight(double points) {
      this.height = points;
   }

   public double getLeftMargin() {
      return this.left;
   }

   public void setLeftMargin(double points) {
      this.left = points;
   }

   public double getTopMargin() {
      return this.top;
   }

   public void setTopMargin(double points) {
      this.top = points;
   }

   public double getRightMargin() {
      return this.right;
   }

   public void setRightMargin(double points) {
      this.right = points;
   }

   public double getBottomMargin() {
      return this.bottom;
   }

   public void setBottomMargin(double points) {
      this.bottom = points;
   }

   public int getPageIndex() {
      return this.pageIndex;
   }

   public void setPageIndex(int i) {
      this.pageIndex = i;
   }

   public int getDirection() {
      return this.direction;
   }

   public void setDirection(int i) {
      this.direction = i;
   }

   public int getCopies() {
      return this.copies;
   }

   public void setCopies(int i) {
      this.copies = i;
   }

   public int getCollated() {
      return this.collated;
   }

   public void setCollated(int i) {
      this.collated = i;
   }

   /**
    * A chart prints on one page.
    */
   public int countPages(Canvas printCanvas) {
      return 1;
   }

   /**
    * Draws the chart over the printable area of the page: the paper inside the margins.
    */
   public void paintPage(Canvas canvas, int page) {
      ChartItemView view = new ChartItemView(this.model);
      // Worked example: at 96 pixels per inch, a left margin of 54 points gives 54 * 96 / 72 = 72
      // pixels.
      int x = toPixels(canvas.getLogicalWidth(), this.left);
      int y = toPixels(canvas.getLogicalHeight(), this.top);
      // Each edge is rounded on its own and the origin is subtracted after, so a size never
      // collects two roundings. Example at 96 pixels per inch: paper width 612 and right margin 54
      // put the right edge at 558 points, which is 744 pixels. With x at 72 the width is 672.
      view.setBounds(x, y, toPixels(canvas.getLogicalWidth(), this.width - this.right) - x,
            toPixels(canvas.getLogicalHeight(), this.height - this.bottom) - y);
      view.draw(canvas);
   }

   /**
    * Points to the canvas' pixels; its logical size is its resolution in pixels per inch.
    */
   private static int toPixels(int resolution, double points) {
      // Adding 0.5 before the cast rounds to the nearest pixel for values of 0 or more.
      return (int) (points * resolution / 72.0D + 0.5D);
   }
}
