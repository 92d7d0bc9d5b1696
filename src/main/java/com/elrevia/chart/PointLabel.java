/*
 * Represents one data point of a series view as a selectable chart item. It holds the point's
 * ChartGroup source, the owning series view and a PointLabelBox that lays out its label. Text,
 * format, value and cell position all read source, so bind or setSource has to run before them.
 * fillBuffer marks the point's on-screen shape into a RectRegion, and the shape depends on the
 * owner's view type.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ChartElement;
import com.elrevia.paint.Polygon2;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

class PointLabel extends Obj implements ChartItem {
   PointLabelBox box;
   ChartGroup source;
   AbstractSeries owner;

   PointLabel(AbstractSeries owner) {
      this.owner = owner;
      this.box = new PointLabelBox(((AbstractSeries)this.owner).chartModel, this);
   }

   /**
    * Leaves owner null and makes a box with no view, so bind has to supply the owner later.
    */
   PointLabel() {
      this.box = new PointLabelBox();
   }

   void writeLabel(Canvas canvas, Polygon2 polygon) {
      // Adds a child of kind code 106 to the canvas clip and records the point's index, name,
      // value and outline polygon on it.
      ChartElement element = canvas.getClip().createChild((short)106);
      element.setIndex(this.source.getIndex());
      element.setName(this.source.getName(((AbstractSeries)this.owner).chartModel.getClipBuffer()).toString());
      element.setValue(this.source.getValue(((AbstractSeries)this.owner).chartModel.getClipBuffer()).toString());
      element.setPolygon(polygon);
   }

   public void getCellPosition(int[] cell) {
      // The point index goes into cell[1] before the owner fills the rest, so cell needs at least
      // two slots.
      cell[1] = this.source.getIndex();
      this.owner.getCellPosition(cell);
   }

   public Format getFormat() {
      return this.source.toFormat();
   }

   public Object getValue() {
      return this.source;
   }

   public String getText() {
      return this.buildText(true);
   }

   String buildText(boolean withValue) {
      ChartItemView view = ((AbstractSeries)this.owner).chartModel;
      // View template 1 joins the series text with the one-based point number, so index 2 passes
      // "3". Template 2 then joins that text with the point's value.
      String text = view.getString(1, this.owner.getText(), String.valueOf(this.source.getIndex() + 1));
      if (withValue) {
         text = view.getString(2, text, this.source.getValue(view.getClipBuffer()).toString());
      }

      return text;
   }

   public short getType() {
      return 11;
   }

   public void fillBuffer(RectRegion region) {
      int index = this.owner.indexOf(this);
      if (index != -1) {
         // A label its owner cannot find (index -1) marks nothing. Types 0 and 4 mark the bar's
         // corners and edges; 1 and 8 mark the point box centre; 6 marks the pie slice; 7 marks
         // the doughnut segment; 9 marks the bubble's left and right edges. Types 2, 3, 5 and any
         // other type mark nothing.
         switch(this.owner.getType2()) {
         case 0:
         case 4:
            Bounds2 bar = ((BarLayout)this.owner).getBar(index);
            ChartItemView.markCorners(region, bar);
            ChartItemView.markTopBottom(region, bar);
            ChartItemView.markLeftRight(region, bar);
            break;
         case 1:
         case 8:
            Bounds2 point = ((LineSeriesView)this.owner).getPoint(index);
            ChartItemView.markPoint(region, point.x + point.width / 2, point.y + point.height / 2);
            break;
         case 2:
         case 3:
         case 5:
         default:
            break;
         case 6:
            Polygon2 slice = ((PieSeriesView)this.owner).getPolygon(index);
            int startX = slice.xs[0];
            int startY = slice.ys[0];
            ChartItemView.markRect(region, startX, startY, slice.xs[1], slice.ys[1], true, true);
            int endX = slice.xs[slice.count - 1];
            int endY = slice.ys[slice.count - 1];
            ChartItemView.markPoint(region, endX, endY);
            // Midpoint of the chord from the first to the last vertex: a chord from (10,20) to
            // (30,60) gives (20,40).
            ChartItemView.markPoint(region, startX + (endX - startX) / 2, startY + (endY - startY) / 2);
            ChartItemView.markPathMid(region, slice);
            break;
         case 7:
            Polygon2 segment = ((DoughnutSeriesView)this.owner).getPolygon(index);
            ChartItemView.markPoint(region, segment.xs[0], segment.ys[0]);
            ChartItemView.markPoint(region, segment.xs[segment.count - 1], segment.ys[segment.count - 1]);
            // These are the two vertices around the middle of the outline; with count 8 they are
            // vertices 4 and 3.
            ChartItemView.markPoint(region, segment.xs[segment.count / 2], segment.ys[segment.count / 2]);
            ChartItemView.markPoint(region, segment.xs[segment.count / 2 - 1], segment.ys[segment.count / 2 - 1]);
            ChartItemView.markPath25(region, segment);
            break;
         case 9:
            ChartItemView.markLeftRight(region, ((BubbleSeriesView)this.owner).getPolygon(index).getBounds());
         }
      }

   }

   void setSource(ChartGroup source, boolean withPoint) {
      this.source = source;
      // A false withPoint drops the box's connector HitRect, and a true one creates it if it is
      // missing.
      this.box.setSeries(this.source.getDataLabel(), withPoint);
   }

   void bind(AbstractSeries owner, int index) {
      this.owner = owner;
      // The source is looked up in the owner's model by point index, so owner must be assigned
      // first.
      this.source = ((AbstractSeries)this.owner).model.getDataPoint(index);
      this.box.init(this, this.source.getDataLabel());
   }

   public boolean isActive() {
      return true;
   }

   public void applyFormat(Format format) throws F1Exception {
      this.source.setFormat(format);
   }
}
