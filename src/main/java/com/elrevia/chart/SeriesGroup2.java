/*
 * Splits a series group into one PlotLayout strip per axis group and stacks the strips along the
 * group's main direction, each sized in proportion to a minor-unit weight. rebuildElements has to
 * run first, because it creates the children and binds each one to its axis data. paintContent
 * then sizes and lays out the strips, collects a shared extent from them, and renders them. Axis 1
 * has no strip of its own and is served by the first child. handleInput interleaves the children's
 * connection, overlay and highlight passes with the group's own dispatch steps.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.util.ObjArrayList;

abstract class SeriesGroup2 extends SeriesGroup {
   private ObjArrayList children = new ObjArrayList();
   /**
    * Extent bounds tightened by extendExtent while the children lay out, then given to every
    * child.
    */
   private int extentMax;
   private int extentMin;

   SeriesGroup2(ChartItemView view) {
      super(view);
   }

   void layoutInto(Bounds2 bounds) {
      super.layoutInto(bounds);
      int index = ((ObjArrayList)this.children).size;

      // Children are visited from last to first.
      while(index-- > 0) {
         this.getChild(index).paintItems(bounds);
      }

   }

   /**
    * Starting from the group's own edges, extentMax moves to the largest element left (or top)
    * edge and extentMin to the smallest right (or bottom) edge.
    */
   void extendExtent(LayoutElement element) {
      if (this.isVertical()) {
         this.extentMax = Math.max(this.extentMax, element.bounds.left);
         this.extentMin = Math.min(this.extentMin, element.bounds.right);
      } else {
         this.extentMax = Math.max(this.extentMax, element.bounds.top);
         this.extentMin = Math.min(this.extentMin, element.bounds.bottom);
      }

   }

   /**
    * Fixed order: children's connections, then secondary and pointer dispatch, children's
    * overlays, then element, event, primary and selection dispatch, and last the children's
    * highlights.
    */
   void handleInput(Canvas canvas, HoverTracker tracker) {
      int count = ((ObjArrayList)this.children).size;

      int i;
      for(i = 0; i < count; ++i) {
         this.getChild(i).paintConnections(canvas, tracker);
      }

      this.dispatchToSecondary(canvas, tracker);
      this.forwardPointer(canvas, tracker);

      for(i = 0; i < count; ++i) {
         this.getChild(i).paintOverlays(canvas, tracker);
      }

      this.forwardToElements(canvas, tracker);
      this.forwardEvent(canvas, tracker);
      this.dispatchToPrimary(canvas, tracker);
      this.handleSelection(canvas, tracker);

      for(i = 0; i < count; ++i) {
         this.getChild(i).paintHighlights(canvas, tracker);
      }

   }

   /**
    * An index at or past the size gives null.
    */
   PlotLayout getChild(int index) {
      ObjArrayList list = this.children;
      return (PlotLayout)(index >= list.size ? null : list.items[index]);
   }

   AxisLabelLayout getRenderer(Series series) {
      return (AxisLabelLayout)this.getOuterBounds(series);
   }

   /**
    * Axis groups 0 and 1 both use the first child; a group n above 1 uses child n-1, so group 3
    * reads child 2's primary item.
    */
   LayoutElement getOuterBounds(Series series) {
      LayoutElement item;
      switch(series.getAxisGroup()) {
      case 0:
      case 1:
         item = this.getChild(0).primaryItem;
         break;
      default:
         item = this.getChild(series.getAxisGroup() - 1).primaryItem;
      }

      return item;
   }

   /**
    * Example: four axes with minor units 2, 9, 3 and 5 give 2+3+5 = 10, because index 1 is
    * skipped.
    */
   private int sumSpan() {
      ChartTitle data = this.getData();
      int axisCount = data.getAxisCount();
      int index = axisCount;
      int total = 0;

      while(index-- > 0) {
         // group 1 is drawn inside the first plot and adds no span of its own
         if (index != 1) {
            total += data.getAxisAt(index).getMinorUnit();
         }
      }

      return total;
   }

   /**
    * Unlike getOuterBounds, groups 0 and 1 get different items of the first child: the secondary
    * item for 0 and the tertiary item for 1.
    */
   LayoutElement getInnerBounds(Series series) {
      LayoutElement item;
      switch(series.getAxisGroup()) {
      case 0:
         item = this.getChild(0).secondaryItem;
         break;
      case 1:
         item = this.getChild(0).tertiaryItem;
         break;
      default:
         item = this.getChild(series.getAxisGroup() - 1).secondaryItem;
      }

      return item;
   }

   void rebuildElements() {
      super.rebuildElements();
      ChartTitle data = this.getData();
      int axisCount = data.getAxisCount();
      // Axis 1 shares the first child, so 3 axes give 2 children and a single axis gives 1.
      int childCount = axisCount > 1 ? axisCount - 1 : axisCount;
      int oldCount = ((ObjArrayList)this.children).size;
      if (oldCount != childCount) {
         // Only slots from the old size upward are filled with new PlotLayouts.
         this.children.resize(childCount, true);

         for(int i = oldCount; i < childCount; ++i) {
            this.children.items[i] = new PlotLayout(this);
         }
      }

      this.getChild(0).setHasSecondary(axisCount > 1);

      for(int i = 0; i < childCount; ++i) {
         // Child 0 takes axis 0, and child i above 0 takes axis i+1, so children 0, 1 and 2 read
         // axes 0, 2 and 3.
         this.getChild(i).applyData(data.getAxisAt(i == 0 ? 0 : i + 1));
      }

   }

   /**
    * True only when every child reports a size; an empty child list counts as having content.
    */
   boolean hasContent() {
      int count = ((ObjArrayList)this.children).size;

      for(int i = 0; i < count; ++i) {
         if (!this.getChild(i).hasSize()) {
            return false;
         }
      }

      return true;
   }

   boolean isVertical() {
      return this.getData().isLinked();
   }

   /**
    * Bounds are rebuilt before the content check, which asks each child for its size.
    */
   void paintContent(Canvas canvas) {
      this.buildBounds(canvas);
      if (this.hasContent()) {
         this.paintBackground(canvas);
         this.paintForeground(canvas);
         int count = ((ObjArrayList)this.children).size;

         for(int i = 0; i < count; ++i) {
            this.getChild(i).renderAll(canvas);
         }

      }
   }

   private void buildBounds(Canvas canvas) {
      int totalSpan = this.sumSpan();
      int count = ((ObjArrayList)this.children).size;
      boolean vertical = this.isVertical();
      this.extentMax = vertical ? super.x : super.y;
      this.extentMin = vertical ? super.x + super.width : super.y + super.height;
      int offset = vertical ? super.y : super.x;

      for(int i = 0; i < count; ++i) {
         PlotLayout child = this.getChild(i);
         int weight = ((LayoutElement)child.secondaryItem).data.getMinorUnit();
         int size;
         if (vertical) {
            // Example: height 300 and weights 1 and 2 (total 3) give (300+1)/3 = 100 and (600+1)/3
            // = 200, stacked from the top. A total span of 0 makes this division throw
            // ArithmeticException.
            size = (weight * super.height + totalSpan / 2) / totalSpan;
            child.setBounds(super.x, offset, super.width, size);
         } else {
            size = (weight * super.width + totalSpan / 2) / totalSpan;
            child.setBounds(offset, super.y, size, super.height);
         }

         offset += size;
         child.layoutAll(canvas);
      }

      // This runs only after all children are laid out, so each child gets the extent from the
      // whole pass.
      for(int i = 0; i < count; ++i) {
         this.getChild(i).setExtent(this.extentMax, this.extentMin);
      }

   }
}
