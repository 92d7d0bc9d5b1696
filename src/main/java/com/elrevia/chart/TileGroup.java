/*
 * Lays out one square cell per series element in a grid, choosing the row and column counts that
 * give the largest square. It also tracks the largest series total as maxValue. rebuildElements
 * refreshes maxValue. paintContent computes the grid and paints only when rows, columns and
 * maxValue are all positive. layoutCell then places the square for an element index using the
 * counts from the last computeGrid.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;

class TileGroup extends SeriesGroup {
   double maxValue;
   private int colCount;
   private int rowCount;

   // shrinks the cell to a centred square
   void fitToCell(Bounds2 cell) {
      int side = cell.height;
      if (cell.width > side) {
         cell.x += (cell.width - side) / 2;
         cell.y = cell.y + cell.height - side;
         cell.height = side;
         cell.width = side;
      } else {
         cell.x = cell.x;
         cell.y += (cell.height - cell.width) / 2;
         cell.height = side = cell.width;
         cell.width = side;
      }
   }

   TileGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 6;
   }

   AbstractSeries getElement(int index) {
      return new PieSeriesView(((ChartItem2)this).owner);
   }

   /**
    * The frame is drawn only when painting; with a null canvas the pointer, primary and selection
    * dispatch still run.
    */
   void handleInput(Canvas canvas, HoverTracker tracker) {
      if (canvas != null) {
         this.paintFrame(canvas);
      }

      this.forwardPointer(canvas, tracker);
      this.dispatchToPrimary(canvas, tracker);
      this.handleSelection(canvas, tracker);
   }

   /**
    * Double.MIN_VALUE is the smallest positive double, so if no total exceeds it (no series, or
    * all totals zero or negative) the result is 0.
    */
   private double maxValueOf() {
      double max = Double.MIN_VALUE;
      ChartTitle data = this.getData();
      int total = data.getSeriesTotal();

      for(int i = 0; i < total; ++i) {
         max = Math.max(data.getSeries(i).getTotalValue(), max);
      }

      if (max == Double.MIN_VALUE) {
         max = 0.0;
      }

      return max;
   }

   void rebuildElements() {
      super.rebuildElements();
      this.maxValue = this.maxValueOf();
   }

   boolean hasContent() {
      return this.rowCount > 0 && this.colCount > 0 && this.maxValue > 0.0;
   }

   void paintContent(Canvas canvas) {
      this.computeGrid();
      if (this.hasContent()) {
         this.paintBackground(canvas);
      }

   }

   // picks the row and column split that gives the largest cells
   void computeGrid() {
      super.grow(-((ChartItem2)this).owner.insetX, -((ChartItem2)this).owner.insetY);
      this.colCount = 0;
      this.rowCount = 0;
      // Adding one inset back lets each cell give up one inset as a gap. Example: width 290, inset
      // 10 and 3 columns give 300/3 - 10 = 90, and 3 cells plus 2 gaps fill 290 exactly.
      int availWidth = super.width + ((ChartItem2)this).owner.insetX;
      int availHeight = super.height + ((ChartItem2)this).owner.insetY;
      int bestSize = 0;
      int count = this.getElementCount();

      // Each row count comes with just enough columns: 5 elements in 2 rows need 3 columns. Only a
      // strictly larger side replaces the best, so ties keep fewer rows, and if no side is
      // positive both counts stay 0.
      for(int rows = 1; rows <= count; ++rows) {
         int cols = count / rows + (count % rows > 0 ? 1 : 0);
         int cellWidth = availWidth / cols - ((ChartItem2)this).owner.insetX;
         int cellHeight = availHeight / rows - ((ChartItem2)this).owner.insetY;
         int size = cellWidth < cellHeight ? cellWidth : cellHeight;
         if (bestSize < size) {
            bestSize = size;
            this.rowCount = rows;
            this.colCount = cols;
         }
      }

      // Undoes the shrink at the start of the method.
      super.grow(((ChartItem2)this).owner.insetX, ((ChartItem2)this).owner.insetY);
   }

   void layoutCell(Bounds2 cell, int index) {
      super.grow(-((ChartItem2)this).owner.insetX, -((ChartItem2)this).owner.insetY);
      int cellWidth = (super.width + ((ChartItem2)this).owner.insetX) / this.colCount;
      int cellHeight = (super.height + ((ChartItem2)this).owner.insetY) / this.rowCount;
      // Cells fill row by row: with 3 columns, index 4 is row 1, column 1.
      int row = index / this.colCount;
      int col = index - this.colCount * row;
      cell.x = super.x + cellWidth * col;
      cell.y = super.y + cellHeight * row;
      cell.width = cellWidth - ((ChartItem2)this).owner.insetX;
      cell.height = cellHeight - ((ChartItem2)this).owner.insetY;
      int count = this.getElementCount();
      // centre the incomplete last row
      if (row + 1 == this.rowCount && count % this.colCount != 0) {
         // Example: 2 rows of 3 columns with 5 elements shift the last row right by (6-5) *
         // cellWidth / 2.
         cell.x += (this.rowCount * this.colCount - count) * cellWidth / 2;
      }

      this.fitToCell(cell);
      super.grow(((ChartItem2)this).owner.insetX, ((ChartItem2)this).owner.insetY);
   }
}
