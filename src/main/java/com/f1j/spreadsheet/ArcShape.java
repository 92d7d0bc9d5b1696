/*
 * Draws a spreadsheet shape as one quarter of an ellipse, mirrored into one of four directions.
 * setArrowBounds works out the direction and two boxes from the object's extent: the full ellipse,
 * and a clip that keeps only the wanted quarter. Drawing, outlining and hit testing each call it
 * first and then use those boxes. arrowStyle holds the direction: setPos derives it from the
 * corner order, getPos reverses that, dragging updates it, and the record header reads and writes
 * it.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class ArcShape extends GRObject {
   CellValue brush = new CellValue();
   ColorState pen = new ColorState();
   /**
    * Direction 0 to 3; 1 is the default that setPos gives when neither corner pair is reversed.
    */
   short arrowStyle = 1;
   /**
    * Both are recomputed by setArrowBounds before each use, so copyFrom leaves them alone.
    */
   Bounds outerBounds = new Bounds(), innerBounds = new Bounds();
   /**
    * arrowStyle after mirroring for a negative width or height; dragAndCommit keeps it as the new
    * style.
    */
   short arrowDir;

   // direction after mirroring horizontally / vertically
   static final short[] flipX = {1, 0, 3, 2};
   static final short[] flipY = {3, 2, 1, 0};
   /**
    * Reused by boundsAt, so a returned Bounds is overwritten by the next call.
    */
   private Bounds tmpBounds;

   public ArcShape(SheetImpl sheetImpl) {
      super(sheetImpl);
   }

   GRObject copyTo(SheetImpl sheetImpl, CopyInfo info) throws F1Exception {
      GRObject copy = new ArcShape(sheetImpl);
      copy.copyFrom(this, info);
      return copy;
   }

   void copyFrom(GRObject source, CopyInfo info) throws F1Exception {
      super.copyFrom(source, info);
      ArcShape other = (ArcShape) source;
      this.brush.setFrom(other.brush);
      this.pen.assign(other.pen);
      this.arrowStyle = other.arrowStyle;
   }

   void drawShape(SheetPainter sheetPainter, ControlBinding binding, int width, int height, Bounds clip) {
      sheetPainter.painter.setBrush(this.brush);
      sheetPainter.painter.setPen(this.pen);
      this.setArrowBounds(width, height);
      sheetPainter.painter.setClip(this.innerBounds);
      sheetPainter.painter.drawEllipse(this.outerBounds.left, this.outerBounds.top, this.outerBounds.getWidth(), this.outerBounds.getHeight());
      sheetPainter.painter.resetClip();
   }

   public CellValue getBrush() {
      return this.brush;
   }

   /**
    * Half the scaled pen width, rounded: a pen scaling to 3 gives 1.5 + 0.5, so each inset is 2.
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
      if (this.tmpBounds == null) {
         this.tmpBounds = new Bounds();
      }

      this.resetBounds(canvas, this.tmpBounds);
      // Zero insets on all sides mean the outline needs no extra room, so callers get null.
      if (this.tmpBounds.left == 0 && this.tmpBounds.top == 0 && this.tmpBounds.right == 0 && this.tmpBounds.bottom == 0) {
         return null;
      } else {
         return this.tmpBounds;
      }
   }
   protected void writeFormat(ObjectProperties props) {
      super.writeFormat(props);
      props.readPattern(this.brush);
      props.readLine(this.pen);
   }

   public ColorState getPen() {
      return this.pen;
   }

   /**
    * Mirrors the position as setPos read it, so the corner order carries the direction back out.
    */
   public GRObjectPos getPos() {
      this.lock();

      try {
         GRObjectPos pos = super.getPos();
         switch (this.arrowStyle) {
            case 0:
               pos.flipHorizontal();
               break;
            case 2:
               pos.flipVertical();
               break;
            case 3:
               pos.flipVertical();
               pos.flipHorizontal();
         }

         return pos;
      } finally {
         this.unlock();
      }
   }

   /**
    * With width 10, height 6 and style 1, rect is (0,0,9,5) and the ellipse spans (0,0,19,11). The
    * clip is (-1000,-1000,10,6), which keeps the ellipse's upper-left quarter inside the box.
    */
   void setArrowBounds(int width, int height) {
      this.arrowDir = this.arrowStyle;
      Bounds rect = new Bounds(0, 0, width - 1, height - 1);
      // A negative width puts the box left of the origin and swaps the direction left to right.
      if (width < 0) {
         rect.left = width + 1;
         rect.right = 0;
         width = -width;
         this.arrowDir = flipX[this.arrowDir];
      }

      if (height < 0) {
         rect.top = height + 1;
         rect.bottom = 0;
         height = -height;
         this.arrowDir = flipY[this.arrowDir];
      }

      // The clip starts as the box; each case then pushes its two sides away from the ellipse's
      // centre out by 1000, so the stroke there is not cut.
      this.innerBounds.set(rect.left, rect.top, rect.right + 1, rect.bottom + 1);
      switch (this.arrowDir) {
         case 0:
            this.outerBounds.set(rect.left - width + 1, rect.top, rect.right + 1, rect.bottom + height);
            this.innerBounds.right += 1000;
            this.innerBounds.top -= 1000;
            break;
         case 1:
            this.outerBounds.set(rect.left, rect.top, rect.right + width, rect.bottom + height);
            this.innerBounds.left -= 1000;
            this.innerBounds.top -= 1000;
            break;
         case 2:
            this.outerBounds.set(rect.left, rect.top - height + 1, rect.right + width, rect.bottom + 1);
            this.innerBounds.left -= 1000;
            this.innerBounds.bottom += 1000;
            break;
         case 3:
            this.outerBounds.set(rect.left - width + 1, rect.top - height + 1, rect.right + 1, rect.bottom + 1);
            this.innerBounds.right += 1000;
            this.innerBounds.bottom += 1000;
      }

   }

   public short getType() {
      return 4;
   }

   boolean hitTestCell(ViewState view, int width, int height, int x, int y, boolean testParts, InputHandler handler) {
      this.hitPart = 8;
      boolean hit = testParts && this.hitTestParts(view, width, height, x, y, handler);
      // Outside the parts, only points within 3 units of the box are tested against the full
      // ellipse, passing whether the brush is blank.
      if (!hit && x >= -3 && x < width + 3 && y >= -3 && y < height + 3) {
         this.setArrowBounds(width, height);
         hit = GRObject.hitTestCircle(this.outerBounds.getWidth(), this.outerBounds.getHeight(), x - this.outerBounds.left, y - this.outerBounds.top, this.brush.isBlank());
      }

      return hit;
   }

   void setClipOffset(ViewState view, Canvas canvas, int width, int height) {
      this.setArrowBounds(width, height);
      canvas.clipTo(this.innerBounds);
      canvas.strokeOval(this.outerBounds.left, this.outerBounds.top, this.outerBounds.getWidth(), this.outerBounds.getHeight());
      canvas.resetClip();
   }

   void dragAndCommit(ViewState view, int x, int y) {
      this.moveBy(view, x, y);
      if (super.changed) {
         super.drawDragged(view);
         super.changed = false;
         Bounds newBounds = new Bounds();
         // A drag that crossed an edge mirrors the arc, so the direction found while drawing
         // becomes the stored style.
         if (this.computeDragBounds(view, this.shouldRedraw(view), newBounds, x, y)) {
            this.updateBounds(view, newBounds);
            this.arrowStyle = this.arrowDir;
         }
      }

   }

   int readHeader(RecordSource in) throws IOException {
      int result = super.readHeader(in);
      this.readBrush(in, this.brush);
      this.readPen(in, this.pen);
      // A binary export being parsed holds the style as a short. Other records hold it as a byte,
      // then one more byte, then the named record.
      if (this.isExportingBinary(in) && in.parsing) {
         this.arrowStyle = in.readShort();
      } else {
         this.arrowStyle = (short) in.readUnsignedByte();
         in.skip(1);
         this.readNamedRecord(in);
      }

      return result;
   }

   protected void readFormat(ObjectProperties props) {
      // Under the lock, update runs both before and after the format change.
      if (this.acceptsFormat(props)) {
         this.lock();

         try {
            this.update(true);
            super.readFormat(props);
            props.writePattern(this.brush);
            props.writeLine(this.pen);
            this.update(true);
         } finally {
            this.unlock();
         }

      }
   }

   public void setPos(double x1, double y1, double x2, double y2) throws F1Exception {
      this.lock();

      try {
         super.setPos(x1, y1, x2, y2);
         this.arrowStyle = 1;
         // x1 > x2 gives 0, or 3 when y1 > y2 too; y1 > y2 alone gives 2.
         if (x1 > x2) {
            this.arrowStyle = 0;
            if (y1 > y2) {
               this.arrowStyle = 3;
            }
         } else if (y1 > y2) {
            this.arrowStyle = 2;
         }
      } finally {
         this.unlock();
      }

   }

   protected boolean writeHeader(BiffWriter out) throws IOException {
      if (!super.writeHeader(out)) {
         return false;
      } else {
         this.writeBrush(out, this.brush);
         this.writePen(out, this.pen);
         // The style goes out twice, filling both bytes that readHeader reads and skips.
         out.writeByte((byte) this.arrowStyle);
         out.writeByte((byte) this.arrowStyle);
         this.writeNameAndFormula(out);
         return true;
      }
   }
}
