/*
 * Builds a polyline while it is drawn interactively, as a linked list of nodes in view coordinates
 * running from firstNode to lastNode. Each step is drawn on the canvas as it is added, and the
 * list is converted into the points array, stored relative to the nodes' extent in units of
 * 0..16384. Outside drawing, points is the lasting form. It is scaled to the object's size for
 * painting, handles and hit tests, expanded back into nodes when a single node is dragged, and
 * read from and written to binary records. The suspended flag marks the drawing phase: selectAt
 * and onDrag add nodes or a tail segment, and a click near the first node or endView ends it.
 */
package com.f1j.spreadsheet;

import com.f1j.math.Numeric;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.AnchorPoint;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.awt.Point;
import java.io.IOException;

public class PolylineShape extends BrushPenShape {
   /**
    * Set when a click lands near the first node, from bit 256 of the record flags, or, on the
    * parsing path, when the first and last points are equal.
    */
   boolean closed;
   /**
    * Each coordinate is in 0..16384 across the object's width or height.
    */
   AnchorPoint[] points;
   SizedDimension firstNode;
   SizedDimension lastNode;
   /**
    * Capped at 8191 by addPoint; rebuildPoints sizes points from it, so it must equal the length
    * of the node list.
    */
   short nodeCount;
   /**
    * True while a tail from lastNode to lastPoint has been drawn without becoming a node;
    * setClipOffset includes it and endView clears it.
    */
   boolean dirtyTail;
   AnchorPoint lastPoint = new AnchorPoint();
   private Bounds tmpBounds;

   public PolylineShape(SheetImpl sheetImpl) {
      super(sheetImpl);
   }

   /**
    * With addNode set and room under the cap, a node is appended: the first node draws nothing,
    * and later ones draw the segment from the previous node and mark the shape changed. Otherwise
    * a tail is drawn to (x, y). Afterwards points is rebuilt, any Throwable is dropped, and the
    * draw context is always released.
    */
   void addPoint(ViewState view, int x, int y, boolean addNode) {
      Canvas canvas = view.getView().getDrawContext();

      try {
         this.setClipRegion(view, canvas);
         // redraw the pending tail segment from the last node
         if (this.dirtyTail) {
            canvas.moveTo(this.lastNode);
            canvas.lineTo(this.lastPoint);
            this.dirtyTail = false;
         }

         if (addNode && this.nodeCount < 8191) {
            SizedDimension node = new SizedDimension(x, y);
            if (this.firstNode == null) {
               this.firstNode = node;
            } else {
               this.lastNode.next = node;
               canvas.moveTo(this.lastNode);
               canvas.lineTo(node);
               super.changed = true;
            }

            this.lastNode = node;
            ++this.nodeCount;
         } else if (this.lastNode != null) {
            canvas.moveTo(this.lastNode);
            canvas.lineToXY(x, y);
            this.lastPoint.setLocation(x, y);
            this.dirtyTail = true;
         }

         this.endDraw(canvas);
         this.rebuildPoints(view);
      } catch (Throwable ignored) {
      } finally {
         view.getView().releaseDC(canvas);
      }

   }

   GRObject copyTo(SheetImpl sheetImpl, CopyInfo info) throws F1Exception {
      GRObject copy = new PolylineShape(sheetImpl);
      copy.copyFrom(this, info);
      return copy;
   }

   /**
    * The points are copied into new AnchorPoint objects, so the copy can be edited alone; the node
    * list is not copied.
    */
   void copyFrom(GRObject source, CopyInfo info) throws F1Exception {
      super.copyFrom(source, info);
      PolylineShape other = (PolylineShape) source;
      this.closed = other.closed;
      this.points = new AnchorPoint[other.points.length];

      for (int i = 0; i < this.points.length; ++i) {
         this.points[i] = new AnchorPoint(other.points[i].x, other.points[i].y);
      }

   }

   /**
    * Returns true only when the click closes the shape. With the first node at (100,50), a snapped
    * click at (104,47) gives dx 4 and dy -3, which is inside the -3..4 window, so the shape is
    * closed and ended. A click at (105,50) gives dx 5 and adds a new node instead.
    */
   boolean selectAt(ViewState view, int x, int y) {
      super.suspended = true;
      AnchorPoint point = new AnchorPoint(x, y);
      if (this.shouldRedraw(view)) {
         view.getLayout().snap(point);
      }

      int dx;
      int dy;
      if (this.firstNode != null) {
         dx = point.x - this.firstNode.x;
         dy = point.y - this.firstNode.y;
         // clicking near the first node closes the shape
         if (dx >= -3 && dx <= 4 && dy >= -3 && dy <= 4) {
            this.closed = true;
            this.endView(view);
            return true;
         }
      } else {
         view.getLayout().applyPendingAxes();
         // On the first click the stored extent is just the clicked point.
         view.getLayout().storeSpanBounds(this.m_pos, point.x, point.y, point.x, point.y);
      }

      // The origin becomes the last click, so onDrag offsets are measured from it.
      super.origin.copyFrom(point);
      this.addPoint(view, point.x, point.y, true);
      return false;
   }

   void onDrag(ViewState view, int dx, int dy) {
      // A shape that is not being drawn is moved, or its node dragged, as any object is.
      if (!super.suspended) {
         super.onDrag(view, dx, dy);
         return;
      }
      // Snapping happens only while the button is down; a held button adds nodes, and a released
      // one moves the tail. The move relies on lastNode, which the first selectAt sets.
      int x = dx + super.origin.x;
      int y = dy + super.origin.y;
      boolean mouseDown = view.getAdapter().isMouseDown();
      AnchorPoint point = new AnchorPoint(x, y);
      if (mouseDown && this.shouldRedraw(view)) {
         view.getLayout().snap(point);
      }

      if (point.x != this.lastNode.x || point.y != this.lastNode.y) {
         this.addPoint(view, point.x, point.y, mouseDown);
      }

   }

   /**
    * Finds the extent of all nodes, stores it in the layout, and maps each node into 0..16384 with
    * rounding. For an extent from left 10 to right 19, the width is 10. Node x 15 gives (5*16384 +
    * 5)/10 = 8192, and x 19 gives 14746, because the width counts one extra pixel.
    */
   void rebuildPoints(ViewState view) {
      this.points = null;
      if (this.firstNode != null) {
         SizedDimension node = this.firstNode;
         Bounds extent = new Bounds(node.x, node.y, node.x, node.y);

         while ((node = node.next) != null) {
            if (node.x < extent.left) {
               extent.left = node.x;
            } else if (node.x > extent.right) {
               extent.right = node.x;
            }

            if (node.y < extent.top) {
               extent.top = node.y;
            } else if (node.y > extent.bottom) {
               extent.bottom = node.y;
            }
         }

         view.getLayout().storeSpanBounds(this.m_pos, extent.left, extent.top, extent.right, extent.bottom);

         try {
            // Any Throwable while filling the array is dropped, which can leave points partly
            // filled.
            this.points = new AnchorPoint[this.nodeCount];
            int width = extent.right - extent.left + 1;
            int height = extent.bottom - extent.top + 1;
            int index = 0;

            // points are stored relative to the extent, scaled to 0..16384
            for (node = this.firstNode; node != null; node = node.next) {
               int scaledX = (node.x - extent.left) * 16384;
               int scaledY = (node.y - extent.top) * 16384;
               this.points[index++] = new AnchorPoint((scaledX + width / 2) / width, (scaledY + height / 2) / height);
            }
         } catch (Throwable ignored) {
         }

      }
   }

   boolean drop(ViewState view, int x, int y) {
      return false;
   }

   void drawShape(SheetPainter sheetPainter, ControlBinding binding, int width, int height, Bounds clip) {
      sheetPainter.painter.setBrush(super.brush);
      sheetPainter.painter.setPen(super.pen);
      // 16384 is passed as the coordinate range, so the painter scales points to width and height.
      sheetPainter.painter.drawPolygon(this.points, this.points.length, this.closed, width, height, 16384, 16384);
   }

   /**
    * Ends drawing or a node drag. It rebuilds points from the nodes, makes this the selection,
    * drops the node list, and removes the object from the sheet when fewer than two points remain.
    */
   void endView(ViewState view) {
      if (super.changed) {
         super.drawDragged(view);
         this.dirtyTail = false;
         super.changed = false;
      }

      super.suspended = false;

      this.rebuildPoints(view);
      view.getLayout().applyPendingAxes();
      this.update(true);
      view.getSelection().replaceWith(this);
      this.firstNode = null;
      this.nodeCount = 0;
      // a shape with fewer than two points is discarded
      if (this.points.length < 2) {
         super.sheet.grObjects.unlink(this);
      }

      super.endView(view);
   }

   /**
    * Same insets as the basic shape: half the scaled pen width on every side, rounded.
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

   /**
    * Returns the shared tmpBounds, or null when all the insets are zero.
    */
   Bounds boundsAt(Canvas canvas, int width, int height) {
      if (this.tmpBounds == null) {
         this.tmpBounds = new Bounds();
      }

      this.resetBounds(canvas, this.tmpBounds);
      if (this.tmpBounds.left == 0 && this.tmpBounds.top == 0 && this.tmpBounds.right == 0 && this.tmpBounds.bottom == 0) {
         return null;
      } else {
         return this.tmpBounds;
      }
   }

   protected void writeFormat(ObjectProperties props) {
      super.writeFormat(props);
      // The points go into the properties after the base format, in 0..16384 units.
      props.setPoints(this.points);
   }

   /**
    * Sub-mode 0 uses the base handles. Otherwise each point gets a 5x5 handle: point (8192,8192)
    * in a 100x60 object scales to (50,30), giving a handle from (48,28) to (53,33).
    */
   void computeHandle(ViewState view, int width, int height, int index, Bounds handle) {
      if (view.getSubMode() == 0) {
         super.computeHandle(view, width, height, index, handle);
      } else {
         AnchorPoint point = new AnchorPoint();
         this.scalePoint(point, this.points[index], width, height);
         handle.set(point.x - 2, point.y - 2, point.x + 3, point.y + 3);
      }

   }

   int handleCount(ViewState view) {
      return view.getSubMode() == 0 ? 8 : this.points.length;
   }

   short handleCode(ViewState view, int index) {
      // 9 is the value that restoreRect and dragAndCommit test in hitPart to recognise a node
      // drag.
      return (short) (view.getSubMode() == 0 ? super.handleCode(view, index) : 9);
   }

   short getHitIndex(ViewState view, int index) {
      return (short) (view.getSubMode() == 0 ? super.getHitIndex(view, index) : 9);
   }

   /**
    * Walks index links from firstNode without a bounds check, so index must be below nodeCount.
    */
   SizedDimension nodeAt(int index) {
      SizedDimension node = this.firstNode;
      while (index-- > 0) {
         node = node.next;
      }

      return node;
   }

   public short getType() {
      return 9;
   }

   boolean hitTestCell(ViewState view, int width, int height, int x, int y, boolean testParts, InputHandler handler) {
      this.hitPart = 8;
      boolean hit = testParts && this.hitTestParts(view, width, height, x, y, handler);
      if (!hit && x >= -3 && x < width + 3 && y >= -3 && y < height + 3) {
         // Without fill, or with fewer than three points, a hit means lying within 3 pixels of a
         // segment between consecutive scaled points.
         if (super.brush.isBlank() || this.points.length < 3) {
            // unfilled: test the distance to each segment
            int prevX = 0;
            int prevY = 0;

            for (int i = 0; i < this.points.length; ++i) {
               int pointX = (this.points[i].x * width + 8192) / 16384;
               int pointY = (this.points[i].y * height + 8192) / 16384;
               if (i > 0 && Numeric.isPointNearLine(pointX, pointY, prevX, prevY, x, y, 3)) {
                  return true;
               }

               prevX = pointX;
               prevY = pointY;
            }
         } else {
            // filled: count edge crossings, an odd count means inside
            int testX = (x * 16384 + width / 2) / width;
            int testY = (y * 16384 + height / 2) / height;
            int count = this.points.length;
            // A closing point equal to the first is dropped, so no zero-length edge takes part.
            if (this.points[count - 1].x == this.points[0].x && this.points[count - 1].y == this.points[0].y) {
               --count;
            }

            AnchorPoint previous = this.points[count - 1];
            int crossings = 0;

            for (int i = 0; i < count; ++i) {
               AnchorPoint current = this.points[i];
               int diff = previous.y - current.y;
               int direction = diff < 0 ? -1 : (diff <= 0 ? 0 : 1);
               // Horizontal edges are skipped. The loop finds the first later point, wrapping
               // around, whose y differs from current's; previous is such a point, so the loop
               // always ends.
               if (direction != 0) {
                  int next = i;

                  int nextDirection;
                  do {
                     int nextDiff = current.y - this.points[(++next) % count].y;
                     nextDirection = nextDiff < 0 ? -1 : (nextDiff <= 0 ? 0 : 1);
                  } while (nextDirection == 0);

                  // A crossing is counted when locatePointCode returns 2. Whether the next edge
                  // keeps the same vertical direction is passed on, which matters when the ray
                  // runs through a vertex.
                  if (Numeric.locatePointCode(previous.x, current.x, previous.y, current.y, testX, testY, direction == nextDirection) == 2) {
                     ++crossings;
                  }
               }

               previous = current;
            }

            return (crossings & 1) != 0;
         }
      }

      return hit;
   }

   void setClipOffset(ViewState view, Canvas canvas, int width, int height) {
      // While drawing, the whole node list and any tail are traced in view coordinates from origin
      // (0,0).
      if (this.firstNode != null) {
         canvas.setOrigin(0, 0);
         if (super.suspended) {
            for (SizedDimension node = this.firstNode; node != null; node = node.next) {
               if (node == this.firstNode) {
                  canvas.moveTo(node);
               } else {
                  canvas.lineTo(node);
               }
            }

            if (this.dirtyTail) {
               canvas.lineTo(this.lastPoint);
            }
         } else {
            // draw only the segments next to the moved node
            AnchorPoint[] segment = new AnchorPoint[4];
            int count = 0;
            if (super.hitIndex != 0) {
               segment[0] = this.nodeAt(super.hitIndex - 1);
               ++count;
            } else if (this.closed) {
               segment[0] = this.nodeAt(this.nodeCount - 1);
               ++count;
            }

            this.nodeAt(super.hitIndex).copyFrom(super.position);
            segment[count++] = this.nodeAt(super.hitIndex);
            if (super.hitIndex < this.nodeCount - 1) {
               segment[count++] = this.nodeAt(super.hitIndex + 1);
            } else if (this.closed) {
               segment[count++] = this.nodeAt(0);
            }

            canvas.moveTo(segment[0]);

            for (int i = 1; i < count; ++i) {
               canvas.lineTo(segment[i]);
            }
         }
      } else if (this.points != null) {
         // Without nodes, the whole polygon is stroked: XOR with line style 1 while dragging,
         // otherwise XOR off and fill style 0.
         if (super.dragging) {
            canvas.setLineStyle(1);
            canvas.enableXor();
         } else {
            canvas.disableXor();
            canvas.setFillStyle(0);
         }

         canvas.strokePolygon(this.points, this.points.length, this.closed, width, height, 16384, 16384);
      }

   }

   /**
    * Rounds to nearest: 8192 at size 101 gives (827392 + 8192)/16384 = 51, and 16384 at size 100
    * gives exactly 100.
    */
   int scaleCoord(int value, int size) {
      return (value * size + 8192) / 16384;
   }

   void scalePoint(AnchorPoint target, AnchorPoint source, int width, int height) {
      target.x = this.scaleCoord(source.x, width);
      target.y = this.scaleCoord(source.y, height);
   }

   /**
    * For a node drag, rebuilds the node list from points scaled into rect, so the nodes are in
    * view coordinates again.
    */
   void restoreRect(ViewState view, Bounds rect, int width, int height) {
      super.restoreRect(view, rect, width, height);
      if (super.hitPart == 9) {
         this.buildNodes(view, rect.left, rect.top, rect.getWidth(), rect.getHeight());
      }

   }

   /**
    * A node drag is committed through endView, which turns the edited nodes back into points;
    * other drags go to the base class.
    */
   void dragAndCommit(ViewState view, int x, int y) {
      this.moveBy(view, x, y);
      if (super.hitPart == 9) {
         this.update(true);
         this.endView(view);
      } else {
         super.dragAndCommit(view, x, y);
      }
   }

   /**
    * A negative new width or height mirrors the points before the base update: x 4000 becomes
    * 12384.
    */
   void updateBounds(ViewState view, Bounds newBounds) {
      for (int i = 0; i < this.points.length; ++i) {
         AnchorPoint point = this.points[i];
         if (newBounds.getWidth() < 0) {
            point.x = 16384 - point.x;
         }

         if (newBounds.getHeight() < 0) {
            point.y = 16384 - point.y;
         }
      }

      super.updateBounds(view, newBounds);
   }

   /**
    * Nodes and the tail move with the origin, so a shape in progress keeps its place relative to
    * it.
    */
   void moveOrigin(int dx, int dy) {
      super.moveOrigin(dx, dy);

      for (SizedDimension node = this.firstNode; node != null; node = node.next) {
         node.x += dx;
         node.y += dy;
      }

      this.lastPoint.x += dx;
      this.lastPoint.y += dy;
   }

   /**
    * Builds the list from the scaled points offset by left and top, and recounts nodeCount.
    */
   void buildNodes(ViewState view, int left, int top, int width, int height) {
      SizedDimension previous = null;
      this.nodeCount = 0;
      AnchorPoint scaled = new AnchorPoint();

      for (int i = 0; i < this.points.length; ++i) {
         this.scalePoint(scaled, this.points[i], width, height);
         SizedDimension node = new SizedDimension(scaled.x + left, scaled.y + top);
         if (previous == null) {
            this.firstNode = node;
         } else {
            previous.next = node;
         }

         previous = node;
         ++this.nodeCount;
      }

   }

   int readHeader(RecordSource in) throws IOException {
      int result = super.readHeader(in);
      // On the parsing path, the points come from the source whole, and closed is inferred from
      // the first and last being equal.
      if (this.isExportingBinary(in) && in.parsing) {
         this.points = in.getDrawObjects();
         this.closed = this.points[0].x == this.points[this.points.length - 1].x && this.points[0].y == this.points[this.points.length - 1].y;
      } else {
         // The layout matches writeHeader: a flags short (256 means closed), 10 skipped bytes, the
         // point count, and 8 more bytes. The array starts with null entries, and skipPadding
         // fills them.
         int flags = in.readUnsignedShort();
         in.skip(10);
         int pointCount = in.readUnsignedShort();
         this.closed = (flags & 256) != 0;
         this.points = new AnchorPoint[pointCount];
         in.skip(8);
         this.readNamedRecord(in);
      }

      return result;
   }

   /**
    * Reads 4 bytes per point as unsigned little-endian 16-bit x then y: bytes 0x00 0x40 give
    * 16384.
    */
   void skipPadding(RecordSource in) throws IOException {
      byte[] buffer = new byte[4];

      for (int i = 0; i < this.points.length; ++i) {
         in.readFully(buffer, 4);
         int x = buffer[0] & 255 | (buffer[1] & 255) << 8;
         int y = buffer[2] & 255 | (buffer[3] & 255) << 8;
         this.points[i] = new AnchorPoint(x, y);
      }

   }

   protected void readFormat(ObjectProperties props) {
      if (this.acceptsFormat(props)) {
         this.lock();

         try {
            this.update(true);
            super.readFormat(props);
            // Point coordinates are replaced only when the properties carry item 1030. Any
            // Throwable is dropped, and unlock still runs.
            if (this.hasFormatItem(props, (short) 1030)) {
               this.setPointArrays(props.getXs(), props.getYs());
            }

            this.update(true);
         } catch (Throwable ignored) {
         } finally {
            this.unlock();
         }

      }
   }

   /**
    * An array of the same length keeps its AnchorPoint objects and is updated in place; a
    * different length gets a new array. ys must be at least as long as xs, and no range check is
    * made here.
    */
   public void setPointArrays(int[] xs, int[] ys) {
      if (this.points == null || this.points.length != xs.length) {
         this.points = new AnchorPoint[xs.length];

         for (int i = 0; i < xs.length; ++i) {
            this.points[i] = new AnchorPoint(xs[i], ys[i]);
         }
      } else {
         for (int i = 0; i < xs.length; ++i) {
            this.points[i].x = xs[i];
            this.points[i].y = ys[i];
         }
      }

   }

   void setPointsRaw(Point[] source, int count) {
      if (this.points == null || this.points.length != count) {
         this.points = new AnchorPoint[count];

         for (int i = 0; i < count; ++i) {
            this.points[i] = new AnchorPoint(source[i].x, source[i].y);
         }
      } else {
         for (int i = 0; i < count; ++i) {
            this.points[i].x = source[i].x;
            this.points[i].y = source[i].y;
         }
      }

   }

   /**
    * Every point is checked before anything changes, so an out-of-range point throws with code 2
    * and leaves both closed and points as they were. An empty array passes the check.
    */
   public void setPoints(Point[] newPoints, boolean closed) throws F1Exception {
      this.lock();

      try {
         int index = newPoints.length;

         // coordinates must lie within 0..16384
         while (index-- > 0) {
            if (newPoints[index].x < 0 || newPoints[index].x > 16384 || newPoints[index].y < 0 || newPoints[index].y > 16384) {
               throw new F1Exception((short) 2);
            }
         }

         this.closed = closed;
         this.setPointsRaw(newPoints, newPoints.length);
      } finally {
         this.unlock();
      }

   }

   boolean isExportingBinaryFlag(ViewState view) {
      return true;
   }

   protected boolean writeHeader(BiffWriter out) throws IOException {
      if (!super.writeHeader(out)) {
         return false;
      } else {
         // The count and each coordinate are written as shorts. Since 16384 fits in a short, the
         // unsigned read in skipPadding gets the same values back. The coordinates go into a
         // separate record, 169, which is started after the header is flushed.
         out.writeShort((short) (this.closed ? 256 : 0));
         out.writePadding(10);
         out.writeShort((short) this.points.length);
         out.writePadding(8);
         this.writeNameAndFormula(out);
         out.flushRecord();
         out.startRecord((short) 169);

         for (int i = 0; i < this.points.length; ++i) {
            out.writeShort((short) this.points[i].x);
            out.writeShort((short) this.points[i].y);
         }

         return true;
      }
   }
}
