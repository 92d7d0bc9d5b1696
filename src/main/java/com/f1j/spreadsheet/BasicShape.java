/*
 * Draws an ellipse that fills the object's width and height using the inherited brush and pen, and
 * hit-tests its body with the circle test. For outline feedback it strokes a matching oval, and
 * the bounds it reports are insets of half the scaled pen width. Reading and writing its record
 * headers adds a name record to the base header.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class BasicShape extends BrushPenShape {
   /**
    * Reused by boundsAt on each call, so every caller gets the same object back and must not hold
    * it across calls.
    */
   private Bounds scratchBounds;

   public BasicShape(SheetImpl sheetImpl) {
      super(sheetImpl);
   }

   GRObject copyTo(SheetImpl sheetImpl, CopyInfo info) throws F1Exception {
      GRObject copy = new BasicShape(sheetImpl);
      copy.copyFrom(this, info);
      return copy;
   }

   void drawShape(SheetPainter sheetPainter, ControlBinding binding, int width, int height, Bounds clip) {
      sheetPainter.painter.setBrush(super.brush);
      sheetPainter.painter.setPen(super.pen);
      sheetPainter.painter.drawEllipse(0, 0, width, height);
   }

   /**
    * Each inset is half the pen width after canvas scaling, rounded to the nearest pixel: a scaled
    * width of 5 gives 5/2.0 + 0.5 = 3.0, so 3 on every side.
    */
   void resetBounds(Canvas canvas, Bounds insets) {
      int penWidth = this.getPen().getWidth();
      int insetX = (int) (canvas.scaleX(penWidth) / 2.0D + 0.5D);
      int insetY = (int) (canvas.scaleY(penWidth) / 2.0D + 0.5D);
      insets.left = insetX;
      insets.top = insetY;
      insets.right = insetX;
      insets.bottom = insetY;
   }

   Bounds boundsAt(Canvas canvas, int width, int height) {
      if (this.scratchBounds == null) {
         this.scratchBounds = new Bounds();
      }

      this.resetBounds(canvas, this.scratchBounds);
      // All-zero insets occur when the scaled pen is under one pixel (0.9 gives 0.95, cast to 0),
      // and the caller then gets null instead of empty bounds.
      if (this.scratchBounds.left == 0 && this.scratchBounds.top == 0 && this.scratchBounds.right == 0 && this.scratchBounds.bottom == 0) {
         return null;
      } else {
         return this.scratchBounds;
      }
   }
   protected void writeFormat(ObjectProperties props) {
      super.writeFormat(props);
   }

   public short getType() {
      return 3;
   }

   /**
    * hitPart is reset to 8 before any test. The body is tested only when no part was hit and the
    * point lies in the box widened by 3 pixels on each side, and whether the brush is blank is
    * passed on to the circle test.
    */
   boolean hitTestCell(ViewState view, int width, int height, int x, int y, boolean testParts, InputHandler handler) {
      this.hitPart = 8;
      boolean hit = testParts && this.hitTestParts(view, width, height, x, y, handler);
      if (!hit && x >= -3 && x < width + 3 && y >= -3 && y < height + 3) {
         hit = GRObject.hitTestCircle(width, height, x, y, super.brush.isBlank());
      }

      return hit;
   }

   void setClipOffset(ViewState view, Canvas canvas, int width, int height) {
      int left = 0;
      int top = 0;
      // A negative size is normalised: width -40 becomes left -40 with width 40, so the oval
      // covers -40..0.
      if (width < 0) {
         left = width;
         width = -width;
      }

      if (height < 0) {
         top = height;
         height = -height;
      }

      canvas.strokeOval(left, top, width, height);
   }

   int readHeader(RecordSource in) throws IOException {
      int result = super.readHeader(in);
      this.readNamedRecord(in);
      return result;
   }

   protected void readFormat(ObjectProperties props) {
      if (this.acceptsFormat(props)) {
         // The object stays locked across both updates, and unlock runs even if the base read
         // throws.
         this.lock();

         try {
            this.update(true);
            super.readFormat(props);
            this.update(true);
         } finally {
            this.unlock();
         }

      }
   }

   protected boolean writeHeader(BiffWriter out) throws IOException {
      if (!super.writeHeader(out)) {
         return false;
      } else {
         // Name and formula are written only after the base header reports success.
         this.writeNameAndFormula(out);
         return true;
      }
   }
}
