/*
 * Base behavior for objects drawn on a sheet, from shapes to form controls. It holds shared state
 * such as the cell anchor m_pos, the id, the name and the flags, plus default accessors that throw
 * F1Exception code 37 until a concrete kind overrides them. Placement runs selectAt or restoreRect
 * to set origin and invalidRect; moveBy and computeDragBounds then turn pointer deltas into
 * bounds, drawDragged shows an outline, and dragAndCommit stores the result into m_pos through
 * updateBounds. Setters for pen, brush, arrow, name, position and visibility take the book lock
 * with lock and unlock in try/finally and call update so the sheet redraws. readHeader, readBrush
 * and readPen pair with writeHeader, writeBrush and writePen, and the stream's recordType and
 * convertText pick the layout through isFormatOnly, isImportMode and isExportingBinary. A static
 * queue filled by queueUpdate is drained by updateObjs.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.paint.ArrowHead;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.IntPoint;
import com.quavivan.ui.Control;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.TextConverter;
import com.elrevia.util.LocaleUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.Vector;

/**
 * Concrete object kinds must implement getType, copyTo and drawShape. The many accessors here that
 * only throw F1Exception code 37 are defaults for kinds that do not override them.
 */
public abstract class GRObject extends Obj
{
    public static final short eCellNone = 0;
    public static final short eCellValue = 1;
    public static final short eCellText = 2;
    /**
     * Object type codes returned by getType and read by create, isControl, resolveName and
     * isValidObjectType. eGroup is 0, the same value as eCellNone and eArrowNone, so a bare 0
     * means different things in each group; create maps 11 to the same class as 102.
     */
    public static final short eLine = 1;
    public static final short eRectangle = 2;
    public static final short eOval = 3;
    public static final short eArc = 4;
    public static final short eChart = 5;
    public static final short eText = 6;
    public static final short eButton = 7;
    public static final short ePicture = 8;
    public static final short ePolygon = 9;
    public static final short eDropDown = 101;
    public static final short eExcelDropDown = 20;
    public static final short eCheckBox = 102;
    public static final short eExcelCheckBox = 11;
    public static final short eListBox = 104;
    public static final short eGroup = 0;
    public static final short eRadioButton = 12;
    /**
     * Arrow head styles, then sizes. setArrowStyle accepts 0 to 5, and setArrowLength and
     * setArrowWidth accept 0 to 2, throwing code 2 otherwise.
     */
    public static final short eArrowNone = 0;
    public static final short eArrowHollow = 1;
    public static final short eArrowFilled = 2;
    public static final short eArrowSmall = 0;
    public static final short eArrowMedium = 1;
    public static final short eArrowLarge = 2;
    /**
     * Owning sheet; its book provides the palette used for color conversion and the lock taken by
     * lock and unlock.
     */
    SheetImpl sheet;
    int index;
    /**
     * Id returned by getID. resolveName and selectAt format it into default names and captions,
     * and readHeader and writeHeader carry it as an unsigned 16-bit field.
     */
    int objectId;
    boolean selected;
    /**
     * Cell-based anchor holding first and last row and column plus offsets. The view layout
     * converts it to and from pixel rectangles with mapSpanToRect and storeSpanBounds.
     */
    public ObjectAnchor m_pos;
    boolean visible;
    boolean autoSize;
    /**
     * Pixel rectangle of the drag in progress. Its width or height goes negative when a corner is
     * pulled past the opposite edge, which drawDragOutline and updateBounds handle.
     */
    Bounds bounds = new Bounds();
    /**
     * Pointer position where the press or move began; computeDragBounds adds the drag delta to it.
     */
    IntPoint origin = new IntPoint();
    /**
     * Origin plus delta, clamped to the sheet's pixel limits in computeDragBounds.
     */
    IntPoint position = new IntPoint();
    /**
     * Object rectangle at the start of a move, as restoreRect stores it with right and bottom
     * pulled in by one, or a single point from selectAt. Whole-object moves shift this rectangle.
     */
    Bounds invalidRect = new Bounds();
    /**
     * True between beginDrag and endDrag, and reset by restoreRect; setClipRegion and
     * canInvertOnDrag read it.
     */
    boolean dragging;
    /**
     * Whether a drag outline is up. drawDragged and drawDragOutline do nothing while it is false,
     * so callers such as dragBy and endDrag force it or test it before drawing.
     */
    boolean changed;
    /**
     * Index of the handle under the pointer after hitTestParts; it equals handleCount when no
     * handle was hit.
     */
    short hitIndex;
    /**
     * Part being manipulated: 8 for the body after hitTestCell, 7 after selectAt, or the handle
     * result of getHitIndex. computeDragBounds chooses which edges move from it.
     */
    short hitPart;
    // Handle code reported to the input handler for each selection handle index.
    static final short[] handleCodes = {8, 1, 2, 7, 3, 6, 5, 4};
    /**
     * Offsets of the far corner passed to mapRectToPixels when computeDragBounds measures the
     * whole sheet.
     */
    public static final short kGRRowUnits = 256;
    public static final short kGRColUnits = 1024;
    boolean grouped;
    /**
     * Head of a singly linked list of control bindings chained through nextEntry; addEntry pushes
     * new bindings at the head.
     */
    ControlBinding entries;
    boolean movesWithCells;

    /**
     * New objects start visible, movable and moving with cells, without auto-size, and with a
     * fresh anchor.
     */
    GRObject(SheetImpl sheet)
    {
        this.sheet = sheet;
        m_pos = new ObjectAnchor();
        movesWithCells = true;
        movable = true;
        visible = true;
        autoSize = false;
    }

    /**
     * Maps a color to the book palette index stored in pens and brushes. Line color and pattern
     * background pass kind 0, pattern foreground passes 1, and toPaletteColor does the reverse.
     */
    int lookupColor(int color, int kind)
    {
        return sheet.book.getPalette().colorToIndex(color, kind);
    }

    void applyControl(ControlBinding peer) throws F1Exception
    {
    }

    public void addItem(String item) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void addObject(GRObject object) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Before adding peer, drops every binding whose control is null. removeEntry does not clear
     * the removed binding's nextEntry, so the loop can keep walking from it. The new binding then
     * becomes the head, and releaseLockFor may create its component.
     */
    void addEntry(ControlBinding peer)
    {
        for (ControlBinding current = entries; current != null; current = current.nextEntry)
            if (current.control == null)
                removeEntry(current);
        peer.nextEntry = entries;
        entries = peer;
        releaseLockFor(peer);
    }

    public boolean allowsMultipleSelections() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Switches the stream to raw text handling. convertText is cleared, a converter for the book
     * charset is installed if none is set, and a 64-byte text buffer is created if missing. The
     * previous converter, possibly null, is returned and must be handed to restoreConverter in a
     * finally block, as readName and writeObj do. While convertText is false, isExportingBinary
     * and isImportMode both return false.
     */
    protected TextConverter prepareConverter(SheetContext stream)
    {
        stream.convertText = false;
        TextConverter previous = stream.converter;
        if (stream.converter == null)
        {
            short codePage = sheet.getBook().getGroup().getCharset();
            stream.converter = LocaleUtil.factory.getConverter(codePage);
        }
        if (stream.textBuffer == null)
            stream.textBuffer = new byte[64];
        return previous;
    }

    boolean locked;
    boolean hasFormulas;

    public boolean canDoCellUpdate()
    {
        return false;
    }

    /**
     * Paints the drag outline on a drawing context fetched from the view and releases the context
     * afterwards; skipped when no outline is up or the view cannot invert.
     */
    void drawDragged(ViewState view)
    {
        if ((!changed) || (!canInvertOnDrag(view)))
            return;
        Canvas canvas = view.getView().getDrawContext();
        drawDragOutline(view, canvas);
        view.getView().releaseDC(canvas);
    }

    /**
     * Clips to the sheet area, moves the canvas origin to the bounds' top-left corner, and grows
     * width and height by one away from zero so the outline covers the far edge in either
     * direction: width 10 becomes 11, width -10 becomes -11. setClipOffset then normalizes
     * negative sizes before the canvas is translated back and drawing ends.
     */
    void drawDragOutline(ViewState view, Canvas canvas)
    {
        if ((!changed) || (!canInvertOnDrag(view)))
            return;
        setClipRegion(view, canvas);
        canvas.translate(this.bounds.left, this.bounds.top);
        int width = this.bounds.getWidth();
        int height = this.bounds.getHeight();
        if (width < 0)
            width--;
        else
            width++;
        if (height < 0)
            height--;
        else
            height++;
        setClipOffset(view, canvas, width, height);
        canvas.translate(-this.bounds.left, -this.bounds.top);
        endDraw(canvas);
    }

    void attachComponent(Control control)
    {
    }

    /**
     * Controls refuse this drag. Copies the start rectangle, clears changed and marks the drag as
     * running, then lets dragBy decide whether the first outline is shown.
     */
    boolean beginDrag(ViewState view, Bounds start, int x, int y)
    {
        if (isControl())
            return false;
        this.bounds.copyFrom(start);
        changed = false;
        this.dragging = true;
        dragBy(view, x, y);
        return true;
    }

    /**
     * Converts the pointer to coordinates relative to bounds and tests only the body, not the
     * handles. When that result differs from changed, changed is forced true so drawDragged is not
     * skipped, then set to the hit result; the outline is thus drawn as the pointer enters or
     * leaves the rectangle.
     */
    boolean dragBy(ViewState view, int x, int y)
    {
        if (isControl())
            return false;
        int localX = x - this.bounds.left;
        int localY = y - this.bounds.top;
        boolean hit = hitTestCell(view, this.bounds.getWidth(), this.bounds.getHeight(), localX, localY, false, null);
        if (hit != changed)
        {
            changed = true;
            drawDragged(view);
            changed = hit;
        }
        return true;
    }

    /**
     * After a final dragBy, an outline still up is drawn once more, both flags are cleared and the
     * view is told the object moved; a drag ending outside the rectangle skips that notification.
     * dragging is cleared either way.
     */
    boolean endDrag(ViewState view, int x, int y)
    {
        if (isControl())
            return false;
        dragBy(view, x, y);
        if (changed)
        {
            drawDragged(view);
            this.dragging = (this.changed = false);
            view.objectMoved(this);
        }
        this.dragging = false;
        return true;
    }

    /**
     * Builds a copy of this object on target; clone passes the object's own sheet.
     */
    abstract GRObject copyTo(SheetImpl target, CopyInfo info) throws F1Exception;

    public Obj clone(CopyInfo info) throws F1Exception
    {
        return copyTo(sheet, info);
    }

    /**
     * Only objects of the same type may be copied; otherwise code 37. Both locks are held during
     * copyFrom, this one outer and the source inner, and are released in reverse order even when
     * copying fails.
     */
    public void copy(GRObject object) throws F1Exception
    {
        if (getType() != object.getType())
            throw new F1Exception((short) 37);
        lock();
        try
        {
            object.lock();
            try
            {
                copyFrom(object, new CopyContext(object.sheet, sheet));
            } finally
            {
                object.unlock();
            }
        } finally
        {
            unlock();
        }
    }

    /**
     * Copies name, id, flags and anchor; interactive fields such as bounds, origin and dragging
     * keep their values. setName takes the book lock itself.
     */
    void copyFrom(GRObject object, CopyInfo info) throws F1Exception
    {
        setName(object.name);
        this.objectId = object.objectId;
        this.grouped = object.grouped;
        this.visible = object.visible;
        this.movable = object.movable;
        this.selected = object.selected;
        this.autoSize = object.autoSize;
        this.movesWithCells = object.movesWithCells;
        this.locked = object.locked;
        this.hasFormulas = object.hasFormulas;
        this.suspended = object.suspended;
        this.m_bDeleted = object.m_bDeleted;
        this.m_pos.copyFrom(object.m_pos);
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception
    {
        // A non-GRObject argument fails the cast with ClassCastException.
        copyFrom((GRObject) obj, info);
    }

    /**
     * Starts placing a new object at the pointer. It stays suspended until drop. Buttons, check
     * boxes and radio buttons get a caption built from a resource and the id, and any failure
     * there, including setText's default code 37, is ignored. The point is snapped when snapping
     * is on, and the anchor, invalidRect and origin all become that single point. hitPart 7 makes
     * later drags move the right and bottom edges, so the object grows from its first corner.
     */
    boolean selectAt(ViewState view, int x, int y)
    {
        this.suspended = true;
        int textKey = -1;
        switch (getType())
        {
            case 7:
                textKey = 32;
                break;
            case 102:
                textKey = 33;
                break;
            case 12:
                textKey = 34;
                break;
        }
        if (textKey >= 0)
            try
            {
                String id = Integer.toString(this.objectId);
                setText(Resources.getResources(sheet.getBook().getGroup(), view.getAdapter().getUILocale()).formatWithOneArg(textKey, id));
            } catch (Throwable ignored)
            {
            }
        view.getLayout().applyPendingAxes();
        IntPoint point = new IntPoint(x, y);
        if (shouldRedraw(view))
            view.getLayout().snap(point);
        // Zero-size anchor with both corners at the snapped point, for example (40, 60) to (40,
        // 60).
        view.getLayout().storeSpanBounds(this.m_pos, point.x, point.y, point.x, point.y);
        this.invalidRect.set(point.x, point.y, point.x, point.y);
        this.origin.setLocation(point.x, point.y);
        this.hitPart = 7;
        changed = false;
        return false;
    }

    Control createComponent(ControlBinding peer)
    {
        return null;
    }

    /**
     * The lock owner is cleared and a component created for peer only when the owner is the same
     * pane as peer's view.
     */
    private void releaseLockFor(ControlBinding peer)
    {
        if ((this.lockOwner == null) || (this.lockOwner != peer.view))
            return;
        this.lockOwner = null;
        createComponent(peer);
    }

    void onDrag(ViewState view, int dx, int dy)
    {
        moveBy(view, dx, dy);
    }

    boolean suspended;

    /**
     * Maps a type code to a mapper id and builds the object through getMapperInstance with the
     * sheet as its only argument. Unknown codes return null, and so does any exception or error
     * during construction.
     */
    static GRObject create(short type, SheetImpl sheet)
    {
        try
        {
            int mapperId;
            switch (type)
            {
                case 0:
                    mapperId = 36;
                    break;
                case 1:
                    mapperId = 22;
                    break;
                case 2:
                    mapperId = 19;
                    break;
                case 3:
                    mapperId = 27;
                    break;
                case 4:
                    mapperId = 26;
                    break;
                case 5:
                    mapperId = 21;
                    break;
                case 6:
                    mapperId = 41;
                    break;
                case 7:
                    mapperId = 20;
                    break;
                case 11:
                case 102:
                    mapperId = 24;
                    break;
                case 8:
                    mapperId = 23;
                    break;
                case 9:
                    mapperId = 28;
                    break;
                case 12:
                    mapperId = 37;
                    break;
                case 101:
                    mapperId = 25;
                    break;
                case 104:
                    mapperId = 35;
                    break;
                default:
                    return null;
            }
            Object[] args = {sheet};
            return (GRObject) getMapperInstance((short) mapperId, args);
        } catch (Throwable ignored)
        {
        }
        return null;
    }

    /**
     * Ends placement: clears suspended and commits the last move. With any movement the object
     * becomes the only selection and endView runs. With dx and dy both 0, as after a click with no
     * drag, the object is unlinked from the sheet's object list instead.
     */
    boolean drop(ViewState view, int dx, int dy)
    {
        this.suspended = false;
        dragAndCommit(view, dx, dy);
        // (dx | dy) is zero only when both deltas are zero.
        if ((dx | dy) != 0)
        {
            view.getSelection().replaceWith(this);
            endView(view);
        } else
        {
            this.sheet.grObjects.unlink(this);
        }
        return true;
    }

    Control createControl(Adapter adapter)
    {
        return adapter.createLightWeightComponent();
    }

    public void deleteItem(int item) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void draw(Canvas canvas, int x, int y)
    {
    }

    abstract void drawShape(SheetPainter painter, ControlBinding binding, int width, int height, Bounds clip);

    /**
     * Undoes prepareConverter: puts back the saved converter and sets convertText true, whatever
     * its earlier value.
     */
    protected void restoreConverter(SheetContext stream, TextConverter converter)
    {
        stream.convertText = true;
        stream.converter = converter;
    }

    public void filePrint(Adapter adapter, boolean prompt, Object target) throws F1Exception
    {
    }

    void endView(ViewState view)
    {
    }

    /**
     * Each arrow getter delegates to arrowSettings, which by default throws code 37.
     */
    public short getArrowLength() throws F1Exception
    {
        return arrowSettings().getLength();
    }

    public short getArrowStyle() throws F1Exception
    {
        return arrowSettings().getStyle();
    }

    public short getArrowWidth() throws F1Exception
    {
        return arrowSettings().getWidth();
    }

    public int getAutoSizeHeight()
    {
        return 0;
    }

    public int getAutoSizeWidth()
    {
        return 0;
    }

    public CellValue getBrush()
    {
        return null;
    }

    public int getCellCol() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getCellRow() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public short getCellType() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    ArrowHead arrowSettings() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Turns a missing brush into code 37, so fill accessors fail on objects without one;
     * requirePen does the same for line accessors.
     */
    private CellValue requireBrush() throws F1Exception
    {
        CellValue brush = getBrush();
        if (brush == null)
            throw new F1Exception((short) 37);
        return brush;
    }

    private ColorState requirePen() throws F1Exception
    {
        ColorState pen = getPen();
        if (pen == null)
            throw new F1Exception((short) 37);
        return pen;
    }

    int drawOrder()
    {
        return 9;
    }

    /**
     * Clears result to the empty rectangle at 0,0.
     */
    void resetBounds(Canvas canvas, Bounds result)
    {
        result.bottom = (result.right = result.top = result.left = 0);
    }

    Bounds boundsAt(Canvas canvas, int x, int y)
    {
        return null;
    }

    public int getFontBold() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontBold(int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontColor() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontColor(int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontItalic() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontItalic(int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public String getFontName() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public String getFontName(int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontSize() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontSize(int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontUnderline() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getFontUnderline(int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    protected void writeFormat(ObjectProperties format)
    {
        format.setObjectId(this.objectId);
        format.setName(this.name);
        format.setGrouped(this.grouped);
        format.setVisible(this.visible);
        format.setSelected(this.selected);
        format.setAutoSize(this.autoSize);
        format.setMovesWithCells(this.movesWithCells);
        format.setLocked(this.locked);
        format.setHasFormulas(this.hasFormulas);
        format.setMovable(this.movable);
        format.setAnchor(this.m_pos);
    }

    public SheetView getFormula(int index)
    {
        return null;
    }

    public SheetAccess getFormulaContainer(int index)
    {
        return null;
    }

    public int getFormulaCount()
    {
        return 0;
    }

    GroupBoxObject getFillRef()
    {
        return this.fillRef;
    }

    public int getHorizontalAlignment() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getID()
    {
        return this.objectId;
    }

    public byte[] getImage() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public String getImageFileName() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public String getImageURL() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public String getItem(int item) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int getItemCount() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public String getItems() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Computes the 5-by-5 box of a handle for an object width by height pixels. Middle coordinates
     * use the original sizes and far edges use sizes minus one: with width 100 and height 50, midX
     * is 50, the right edge 99, midY 25 and the bottom 49. Handles run 0 top-left, 1 top middle, 2
     * top-right, 3 left middle, 4 right middle, 5 bottom-left, 6 bottom middle, 7 bottom-right;
     * handle 0 and any other number keep center 0,0.
     */
    void computeHandle(ViewState view, int width, int height, int handle, Bounds result)
    {
        IntPoint center = new IntPoint(0, 0);
        int midX = width-- / 2;
        int midY = height-- / 2;
        switch (handle)
        {
            case 1:
                center.x = midX;
                break;
            case 2:
                center.x = width;
                break;
            case 3:
                center.y = midY;
                break;
            case 4:
                center.x = width;
                center.y = midY;
                break;
            case 5:
                center.y = height;
                break;
            case 6:
                center.x = midX;
                center.y = height;
                break;
            case 7:
                center.x = width;
                center.y = height;
        }
        // Handle 7 with the sizes above gives center (99, 49) and box (97, 47) to (102, 52).
        result.set(center.x - 2, center.y - 2, center.x + 3, center.y + 3);
    }

    int handleCount(ViewState view)
    {
        return 8;
    }

    /**
     * handle must lie in 0 to 7 for this table; handleCount gives 8 by default.
     */
    short handleCode(ViewState view, int handle)
    {
        return handleCodes[handle];
    }

    /**
     * Collects all handle boxes into region: handle 0 sets it, and the rest are added from the
     * highest index down. With no handles the region is left as it was.
     */
    void drawHandles(ViewState view, RectRegion region, int width, int height)
    {
        int count = handleCount(view);
        if (count == 0)
            return;
        Bounds handleBounds = new Bounds();
        computeHandle(view, width, height, 0, handleBounds);
        region.set(handleBounds);
        while (--count > 0)
        {
            computeHandle(view, width, height, count, handleBounds);
            region.add(handleBounds);
        }
    }

    /**
     * Reads the pen's palette index under the book lock and returns the color it maps to.
     */
    public int getLineColor() throws F1Exception
    {
        lock();
        try
        {
            return toPaletteColor(requirePen().getColor());
        } finally
        {
            unlock();
        }
    }

    public short getLineStyle() throws F1Exception
    {
        return (short) requirePen().getStyle();
    }

    public int getLineWeight() throws F1Exception
    {
        return requirePen().getWeight();
    }

    /**
     * Takes the lock of the whole book; each call needs a matching unlock, which the setters place
     * in finally blocks.
     */
    void lock()
    {
        this.sheet.book.getLock();
    }

    protected String name;

    /**
     * A null name is not replaced in the field; a default built from the type and id is returned
     * on each call, so setName(null) brings the default back.
     */
    public String getName()
    {
        return this.name == null ? resolveName(getID()) : this.name;
    }

    /**
     * Computes the rectangle the object would occupy after a pointer delta of dx, dy from origin,
     * writes it into result and returns whether the delta was nonzero. limits is the pixel
     * rectangle of the sheet from cell 0,0 to row 1000000, column 32767, and current is the
     * anchor's present rectangle. The pointer position is clamped into limits and snapped when
     * snap is set, then the edges named by hitPart move to it.
     */
    boolean computeDragBounds(ViewState view, boolean snap, Bounds result, int dx, int dy)
    {
        boolean moved = false;
        Bounds limits = new Bounds();
        view.getLayout().mapRectToPixels(0, (short) 0, 0, (short) 0, 1000000, kGRRowUnits, 32767, kGRColUnits, limits);
        Bounds current = new Bounds();
        view.getLayout().mapSpanToRect(this.m_pos, current);
        this.position.x = (this.origin.x + dx);
        this.position.y = (this.origin.y + dy);
        if (this.position.x < limits.left)
            this.position.x = limits.left;
        else if (this.position.x > limits.right)
            this.position.x = limits.right;
        if (this.position.y < limits.top)
            this.position.y = limits.top;
        else if (this.position.y > limits.bottom)
            this.position.y = limits.bottom;
        IntPoint point = new IntPoint(this.position.x, this.position.y);
        if (snap)
            view.getLayout().snap(point);
        // With no movement the result stays the start rectangle and false is returned.
        result.copyFrom(this.invalidRect);
        if ((dx | dy) != 0)
        {
            // hitPart tells which handle is dragged; 9 stretches to the point, other values move the whole object.
            switch (this.hitPart)
            {
                case 1:
                    current.top = point.y;
                    break;
                case 2:
                    current.right = point.x;
                    current.top = point.y;
                    break;
                case 3:
                    current.left = point.x;
                    break;
                case 4:
                    current.right = point.x;
                    break;
                case 5:
                    current.left = point.x;
                    current.bottom = point.y;
                    break;
                case 6:
                    current.bottom = point.y;
                    break;
                case 7:
                    current.right = point.x;
                    current.bottom = point.y;
                    break;
                case 9:
                    if (point.x < current.left)
                        current.left = point.x;
                    else if (point.x > current.right)
                        current.right = point.x;
                    if (point.y < current.top)
                        current.top = point.y;
                    else if (point.y > current.bottom)
                        current.bottom = point.y;
                    break;
                case 0:
                    current.left = point.x;
                    current.top = point.y;
                    break;
                default:
                    // Whole-object move: dx and dy are cut back so the start rectangle stays
                    // inside limits. For example, left 10, right 60, limit 0 and dx -25 give dx
                    // -10 and a new left of 0. Only the top-left corner is snapped, and width and
                    // height are kept.
                    if (this.invalidRect.left + dx < limits.left)
                        dx = limits.left - this.invalidRect.left;
                    else if (this.invalidRect.right + dx > limits.right)
                        dx = limits.right - this.invalidRect.right;
                    if (this.invalidRect.top + dy < limits.top)
                        dy = limits.top - this.invalidRect.top;
                    else if (this.invalidRect.bottom + dy > limits.bottom)
                        dy = limits.bottom - this.invalidRect.bottom;
                    IntPoint topLeft = new IntPoint(this.invalidRect.left + dx, this.invalidRect.top + dy);
                    if (snap)
                        view.getLayout().snap(topLeft);
                    current.left = topLeft.x;
                    current.right = (topLeft.x + this.invalidRect.getWidth());
                    current.top = topLeft.y;
                    current.bottom = (topLeft.y + this.invalidRect.getHeight());
            }
            result.copyFrom(current);
            moved = true;
        }
        return moved;
    }

    /**
     * Skips entries flagged m_bDeleted while holding the book lock; returns null at the end of the
     * list.
     */
    public GRObject getNextObject()
    {
        lock();
        GRObject next = this.nextObject;
        while ((next != null) && (next.m_bDeleted))
            next = next.nextObject;
        unlock();
        return next;
    }

    /**
     * Sheet object list links. m_bDeleted marks entries that stay linked but are skipped by
     * getNextObject.
     */
    GRObject nextObject;
    GRObject previousObject;
    public boolean m_bDeleted;

    public int getNumObjects()
    {
        return 0;
    }

    /**
     * Binds this object to a painter pane at the given pixel rectangle.
     */
    ControlBinding newEntry(SheetPainter pane, int x, int y, int width, int height)
    {
        return new ControlBinding(pane, this, x, y, width, height);
    }

    public GRObject getObject(int index)
    {
        return null;
    }

    /**
     * Builds a property snapshot: writeFormat fills it in stored index form and indexes2Values
     * turns that into caller-facing values. setObjectFormat converts back with values2Indexes.
     */
    public ObjectFormat getObjectFormat()
    {
        ObjectProperties format = new ObjectProperties(this);
        writeFormat(format);
        format.indexes2Values();
        return format;
    }

    /**
     * Chooses a resource key by type, 16 for types not listed, and formats it with the id as its
     * single argument.
     */
    private String resolveName(int id)
    {
        int key = 0;
        switch (getType())
        {
            default:
                key = 16;
                break;
            case 0:
                key = 7;
                break;
            case 1:
                key = 9;
                break;
            case 2:
                key = 14;
                break;
            case 3:
                key = 11;
                break;
            case 4:
                key = 2;
                break;
            case 5:
                key = 4;
                break;
            case 6:
                key = 15;
                break;
            case 7:
                key = 3;
                break;
            case 8:
                key = 8;
                break;
            case 9:
                key = 12;
                break;
            case 101:
                key = 6;
                break;
            case 102:
                key = 5;
                break;
            case 12:
                key = 13;
                break;
            case 104:
                key = 10;
        }
        Group group = this.sheet.getBook().getGroup();
        com.f1j.ss.pvt.Resources resources = com.f1j.ss.pvt.Resources.getResources(group);
        return resources.formatWithOneArg(key, Integer.toString(id));
    }

    /**
     * Maps a handle to the hitPart value. The default ignores handle and returns hitIndex, which
     * hitTestParts has just set to the same number.
     */
    short getHitIndex(ViewState view, int handle)
    {
        return this.hitIndex;
    }

    public short getPattern() throws F1Exception
    {
        return (short) requireBrush().getPattern();
    }

    public int getPatternBG() throws F1Exception
    {
        lock();
        try
        {
            return toPaletteColor(requireBrush().getBackground());
        } finally
        {
            unlock();
        }
    }

    public int getPatternFG() throws F1Exception
    {
        lock();
        try
        {
            return toPaletteColor(requireBrush().getForeground());
        } finally
        {
            unlock();
        }
    }

    /**
     * URL from the last writeBrush in import mode; writeObj writes it in its own record after the
     * header.
     */
    private String patternUrl;
    /**
     * Formula byte count from readHeader, skipped by skipFormula.
     */
    private int formulaLength;
    private SheetView formulaRef;
    /**
     * Size returned by writeFormulaRef during writeHeader. writeFormulaData passes it on, so the
     * header must be written first.
     */
    private int formulaSize;
    /**
     * Byte read after the formula length in readHeader. writeHeader stores the name length in that
     * position, and readNameRecord reads a name only when it is positive.
     */
    private int extraFlags;
    /**
     * Objects waiting for refreshNow, shared by every GRObject; queueUpdate fills it and
     * updateObjs drains it.
     */
    private static Vector pendingUpdates = null;

    public String getPatternURL() throws F1Exception
    {
        lock();
        try
        {
            // Returns the brush text only when the brush holds text; otherwise null.
            return requireBrush().isText() ? requireBrush().getText() : null;
        } finally
        {
            unlock();
        }
    }

    public ColorState getPen()
    {
        return null;
    }

    /**
     * Converts the anchor to a position object under the lock.
     */
    public GRObjectPos getPos()
    {
        lock();
        try
        {
            return this.m_pos.toPosition();
        } finally
        {
            unlock();
        }
    }

    public int getSelectionCount() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public int[] getSelections() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void getSelections(int[] selections) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public SheetImpl getSheet()
    {
        return this.sheet;
    }

    public String getText() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public Bounds2 getTwipsCoordinates()
    {
        return null;
    }

    public abstract short getType();

    public int getValue() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    private GroupBoxObject fillRef;

    public int getVerticalAlignment() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Grows the rectangle by three times the pane border on each side; borderX 2 adds 6 pixels
     * left and right.
     */
    void computeHandleBounds(SheetPainter pane, Bounds source, Bounds result)
    {
        result.copyFrom(source);
        result.inflate(pane.borderX * 3, pane.borderY * 3);
    }

    /**
     * Hit test with a 3-pixel tolerance around a width by height rectangle at 0,0. In outline mode
     * a point counts only near an edge: for 100 by 50, (50, 2) hits the top band but (50, 25) does
     * not. Otherwise any point from -3 up to width+2 and height+2 hits.
     */
    boolean overlaps(int x, int y, int width, int height, boolean outlineOnly)
    {
        boolean hit = false;
        int withinX = (x >= -3) && (x < width + 3) ? 1 : 0;
        int withinY = (y >= -3) && (y < height + 3) ? 1 : 0;
        if (outlineOnly)
        {
            if ((withinX != 0) && (((y >= -3) && (y <= 3)) || ((y >= height - 3) && (y <= height + 3))))
                hit = true;
            else if ((withinY != 0) && (((x >= -3) && (x <= 3)) || ((x >= width - 3) && (x <= width + 3))))
                hit = true;
        } else
            hit = (withinX & withinY) != 0;
        return hit;
    }

    /**
     * Sets hitPart to 8 for the body first. When testHandles is set and a handle is hit,
     * hitTestParts has replaced that value and true is returned. Otherwise the point must lie in
     * 0..width-1 by 0..height-1, so a zero or negative size never hits.
     */
    boolean hitTestCell(ViewState view, int width, int height, int x, int y, boolean testHandles, InputHandler handler)
    {
        this.hitPart = 8;
        if ((!testHandles) || (!hitTestParts(view, width, height, x, y, handler)))
            if ((x < 0) || (x >= width) || (y < 0) || (y >= height))
                return false;
        return true;
    }

    /**
     * Checks handles in index order, each box grown by one pixel to 7 by 7, and stops at the first
     * that contains the point. The handler, when given, receives the handle code from handleCodes,
     * and hitPart is set from getHitIndex.
     */
    boolean hitTestParts(ViewState view, int width, int height, int x, int y, InputHandler handler)
    {
        int count = handleCount(view);
        Bounds handleBounds = new Bounds();
        for (this.hitIndex = 0; this.hitIndex < count; this.hitIndex = ((short) (this.hitIndex + 1)))
        {
            computeHandle(view, width, height, this.hitIndex, handleBounds);
            handleBounds.inflate(1, 1);
            if (handleBounds.contains(x, y))
            {
                if (handler != null)
                    handler.setKind(handleCode(view, this.hitIndex));
                this.hitPart = getHitIndex(view, this.hitIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Tests a point against the ellipse filling a width by height box. The point is taken relative
     * to the center with y pointing up, and the ellipse point at the matching parametric angle is
     * found and truncated to whole pixels. Filled mode hits when that edge point lies at least as
     * far from the center as the point: for 100 by 50, (100, 25) gives offset (50, 0) and edge
     * (50, 0), a hit, while (101, 25) misses. Outline mode allows 3 pixels across and 9
     * vertically.
     */
    static boolean hitTestCircle(int width, int height, int x, int y, boolean outlineOnly)
    {
        double radiusX = width / 2.0D;
        double radiusY = height / 2.0D;
        double offsetX = x - radiusX;
        double offsetY = radiusY - y;
        double angle = Math.atan2(radiusX * offsetY, radiusY * offsetX);
        double edgeX = (int) (radiusX * Math.cos(angle));
        double edgeY = (int) (radiusY * Math.sin(angle));
        if (outlineOnly)
        {
            if ((Math.abs(edgeX - offsetX) <= 3.0D) && (Math.abs(edgeY - offsetY) <= 9.0D))
                return true;
            return false;
        }
        return edgeX * edgeX + edgeY * edgeY >= offsetX * offsetX + offsetY * offsetY;
    }

    int toPaletteColor(int colorIndex)
    {
        return this.sheet.book.getPalette().indexToColor(colorIndex);
    }

    public void insertItem(int index, String item) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Draws the rectangle with a negative width or height flipped so it starts that far before the
     * origin: width -11 draws from x -11 with width 11.
     */
    void setClipOffset(ViewState view, Canvas canvas, int width, int height)
    {
        int x = 0;
        int y = 0;
        if (width < 0)
        {
            x = width;
            width = -width;
        }
        if (height < 0)
        {
            y = height;
            height = -height;
        }
        canvas.drawRect(x, y, width, height);
    }

    protected boolean acceptsFormat(ObjectProperties format)
    {
        return format.isDefinedAndChangedFor(this);
    }

    public boolean isAutoSize() throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    protected boolean hasFormatItem(ObjectProperties format, short item)
    {
        return format.isDefinedAndSame(item, this);
    }

    /**
     * Charts, buttons, radio buttons, drop-downs, check boxes and list boxes count as controls.
     * They refuse beginDrag, dragBy and endDrag and never invert an outline while dragging.
     */
    boolean isControl()
    {
        switch (getType())
        {
            case 5:
            case 102:
            case 104:
            case 101:
            case 12:
            case 7:
                return true;
        }
        return false;
    }

    boolean isSuspended()
    {
        return this.suspended;
    }

    /**
     * These stream checks read only convertText and recordType. With convertText set, 11 selects
     * binary export and 13 import mode; record types 5 and 12, or import mode, give the
     * format-only layout.
     */
    protected boolean isExportingBinary(SheetContext stream)
    {
        return (!stream.convertText) || (stream.recordType != 11) ? false : true;
    }

    boolean supportsWrite()
    {
        return true;
    }

    protected boolean isFormatOnly(SheetContext stream)
    {
        return (isImportMode(stream)) || (stream.recordType == 5) || (stream.recordType == 12) ? true : false;
    }

    protected boolean isImportMode(SheetContext stream)
    {
        return (!stream.convertText) || (stream.recordType != 13) ? false : true;
    }

    /**
     * True when formulas are flagged or a fill reference is set.
     */
    boolean hasFillRef()
    {
        return (this.hasFormulas) || (this.fillRef != null) ? true : false;
    }

    public boolean isLineAuto() throws F1Exception
    {
        return requirePen().isSolid();
    }

    /**
     * Snapping follows the view's snap-to-grid setting; moveBy and selectAt use this as their snap
     * flag.
     */
    boolean shouldRedraw(ViewState view)
    {
        return view.isSnapToGrid();
    }

    public static boolean isValidObjectType(short type)
    {
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 101:
            case 102:
            case 104:
                return true;
        }
        return false;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    boolean movable;

    /**
     * Starts moving an existing object. It adds the object to the selection or replaces the
     * selection, depending on extend mode. The start rectangle is recorded with right and bottom
     * made inclusive by subtracting one, and the pointer becomes the origin.
     */
    void restoreRect(ViewState view, Bounds start, int x, int y)
    {
        this.dragging = false;
        if (view.isExtendSelection())
            view.getSelection().addObject(this);
        else
            view.getSelection().replaceWith(this);
        this.invalidRect.copyFrom(start);
        this.invalidRect.right -= 1;
        this.invalidRect.bottom -= 1;
        this.origin.setLocation(x, y);
        changed = false;
    }

    /**
     * Draws once with the old bounds, recomputes bounds from the delta, then draws again with the
     * new ones. When the view cannot invert, the new bounds are committed through updateBounds on
     * every step.
     */
    void moveBy(ViewState view, int dx, int dy)
    {
        drawDragged(view);
        this.changed = computeDragBounds(view, shouldRedraw(view), this.bounds, dx, dy);
        drawDragged(view);
        if (!canInvertOnDrag(view))
            updateBounds(view, this.bounds);
    }

    /**
     * Final move. If an outline is up it is drawn once more and cleared, and the bounds are
     * written to the anchor.
     */
    void dragAndCommit(ViewState view, int dx, int dy)
    {
        moveBy(view, dx, dy);
        if (changed)
        {
            drawDragged(view);
            this.changed = false;
            updateBounds(view, this.bounds);
        }
    }

    /**
     * Stores a pixel rectangle into the anchor. Negative sizes are flipped first: left 100 with
     * width -40 becomes left 60, width 40. An auto-sized drop-down with a live control takes its
     * height from the control's preferred size, and positive values from both getAutoSizeWidth and
     * getAutoSizeHeight replace both sizes. update(true) runs before and after the anchor changes,
     * as in setPos and setVisible.
     */
    void updateBounds(ViewState view, Bounds newBounds)
    {
        int left = newBounds.left;
        int width = newBounds.getWidth();
        int top = newBounds.top;
        int height = newBounds.getHeight();
        if (width < 0)
        {
            left += width;
            width = -width;
        }
        if (height < 0)
        {
            top += height;
            height = -height;
        }
        if ((this.autoSize) && (getType() == 101) && (this.entries != null) && (this.entries.control != null))
        {
            Dimension preferred = this.entries.control.getPreferredSize();
            height = preferred.height;
        }
        int autoWidth = getAutoSizeWidth();
        int autoHeight = getAutoSizeHeight();
        if ((autoWidth > 0) && (autoHeight > 0))
        {
            width = autoWidth;
            height = autoHeight;
        }
        update(true);
        view.getLayout().storeSpanBounds(this.m_pos, left, top, left + width, top + height);
        update(true);
    }

    void moveOrigin(int dx, int dy)
    {
        this.bounds.offset(dx, dy);
    }

    /**
     * Writes the formula length word: 0 when there is no formula or the stream is format-only,
     * otherwise the size from writeFormula plus 6. Returns that size, or 0 when none was written.
     */
    protected int writeFormulaRef(BiffWriter writer, SheetView formula) throws IOException
    {
        int size = 0;
        if ((formula != null) && (!isFormatOnly(writer)))
        {
            if (isFormatOnly(writer))
            {
                writer.writeShort((short) 4);
                size = 4;
            } else
            {
                size = writer.writeFormula(formula, 0, 0, 0);
                writer.writeShort((short) (size + 6));
            }
        } else
            writer.writeShort((short) 0);
        return size;
    }

    protected void writeFormulaInfo(BiffWriter writer) throws IOException
    {
        this.formulaSize = writeFormulaRef(writer, this.formulaRef);
    }

    /**
     * Reads the fields writeHeader writes and returns the formula length to skip. For binary
     * export during parsing, only the id, two flag bits, the formula flag, the anchor and the name
     * are read, and 0 is returned. Otherwise the flag bits follow writeHeader: 0x605, for example,
     * means selected, moves with cells, visible and movable.
     */
    int readHeader(RecordSource reader) throws IOException
    {
        this.objectId = reader.readUnsignedShort();
        int flags = reader.readUnsignedShort();
        if ((isExportingBinary(reader)) && (reader.parsing))
        {
            this.locked = ((flags & 0x1) != 0);
            this.movable = ((flags & 0x10) != 0);
            this.hasFormulas = reader.readBoolean();
            reader.applyBorder(this.m_pos);
            this.name = reader.readString();
            return 0;
        } else
        {
            this.selected = ((flags & 0x1) != 0);
            this.autoSize = ((flags & 0x2) != 0);
            this.movesWithCells = ((flags & 0x4) != 0);
            this.locked = ((flags & 0x10) != 0);
            this.hasFormulas = ((flags & 0x80) != 0);
            this.grouped = ((flags & 0x100) != 0);
            this.visible = ((flags & 0x200) != 0);
            this.movable = ((flags & 0x400) != 0);
            // Anchor corners: column, column offset, row, row offset.
            int col1 = reader.readUnsignedShort();
            short colOffset1 = reader.readShort();
            int row1 = reader.readUnsignedShort();
            short rowOffset1 = reader.readShort();
            int col2 = reader.readUnsignedShort();
            short colOffset2 = reader.readShort();
            int row2 = reader.readUnsignedShort();
            short rowOffset2 = reader.readShort();
            this.m_pos.setAll(row1, rowOffset1, col1, colOffset1, row2, rowOffset2, col2, colOffset2);
            // Formula length, two padding bytes, the name length byte and three padding bytes, in
            // the order writeHeader writes them.
            this.formulaLength = reader.readUnsignedShort();
            reader.skip(2);
            this.extraFlags = reader.readUnsignedByte();
            reader.skip(3);
        }
        return this.formulaLength;
    }

    /**
     * Reads background, foreground, pattern and a flags byte. Colors outside palette indexes 8 to
     * 63 fall back to 0 for background and 1 for foreground; a stored 5 becomes 0. Bit 0 of the
     * flags marks the brush empty, and the brush is normalized except in import mode.
     */
    protected void readBrush(RecordSource reader, CellValue brush) throws IOException
    {
        if ((isExportingBinary(reader)) && (reader.parsing))
        {
            reader.applyPaint(brush);
            return;
        }
        int value = reader.readUnsignedByte();
        if ((value < 8) || (value > 63))
            value = 0;
        brush.setBackground(value);
        value = reader.readUnsignedByte();
        if ((value < 8) || (value > 63))
            value = 1;
        brush.setForeground(value);
        value = reader.readUnsignedByte();
        brush.setPattern(value);
        int flags = reader.readUnsignedByte();
        brush.setEmpty((flags & 0x1) != 0);
        if (!isImportMode(reader))
            brush.normalize();
    }

    /**
     * Reads a color byte under the same 8 to 63 rule, falling back to 0, then style and weight.
     * Import mode takes style and weight raw. Otherwise style codes are mapped back from
     * writePen's codes, and weight codes 0 to 3 become 0, 20, 40 and 60; other weight codes leave
     * the weight unchanged. Bit 0 of the last byte sets solid.
     */
    protected void readPen(RecordSource reader, ColorState pen) throws IOException
    {
        if ((isExportingBinary(reader)) && (reader.parsing))
        {
            reader.applyLayout(pen);
            return;
        }
        int value = reader.readUnsignedByte();
        if ((value < 8) || (value > 63))
            value = 0;
        pen.setColor(value);
        if (isImportMode(reader))
        {
            pen.setStyle(reader.readUnsignedByte());
            pen.setWeight(reader.readShort());
        } else
        {
            value = reader.readUnsignedByte();
            // Style codes other than 0 to 8 and 255 become 0, which loads as style 1. For example,
            // a stored 2 becomes style 3 and 255 stays 255.
            if (((value < 0) || (value > 8)) && (value != 255))
                value = 0;
            switch (value)
            {
                default:
                    break;
                case 5:
                case 255:
                    pen.setStyle(255);
                    break;
                case 0:
                    pen.setStyle(1);
                    break;
                case 1:
                    pen.setStyle(4);
                    break;
                case 2:
                    pen.setStyle(3);
                    break;
                case 3:
                    pen.setStyle(5);
                    break;
                case 4:
                    pen.setStyle(9);
                    break;
                case 6:
                    pen.setStyle(6);
                    break;
                case 7:
                    pen.setStyle(7);
                    break;
                case 8:
                    pen.setStyle(8);
            }
            switch (reader.readUnsignedByte())
            {
                case 0:
                    pen.setWeight(0);
                    break;
                case 1:
                    pen.setWeight(20);
                    break;
                case 2:
                    pen.setWeight(40);
                    break;
                case 3:
                    pen.setWeight(60);
                    break;
            }
        }
        int flags = reader.readUnsignedByte();
        pen.setSolid((flags & 0x1) != 0);
    }

    void skipTrailer(RecordSource reader) throws IOException
    {
        skipFormula(reader);
    }

    public void readBrushURLName(RecordSource reader) throws IOException
    {
        if (getBrush() != null)
            getBrush().setText(reader.readString());
    }

    /**
     * Consumes whatever is left of the current record.
     */
    void skipPadding(RecordSource reader) throws IOException
    {
        reader.skip(reader.available());
    }

    void skipChildData(RecordSource reader) throws IOException
    {
        reader.skip(reader.available());
    }

    /**
     * Skips the formulaLength bytes that readHeader found, except in format-only streams.
     */
    protected void skipFormula(RecordSource reader) throws IOException
    {
        if (!isFormatOnly(reader))
            reader.skip(this.formulaLength);
    }

    /**
     * Reads the name only when the header's name length byte was positive and the stream is not
     * format-only.
     */
    protected void readNameRecord(RecordSource reader) throws IOException
    {
        if ((this.extraFlags <= 0) || (isFormatOnly(reader)))
            return;
        String value = reader.readString();
        setName(value);
        // Names are padded to an even length.
        if (reader.pos % 2 != 0)
            reader.skip(1);
    }

    /**
     * Reads the name, then the formula, the order writeNameAndFormula writes them.
     */
    protected void readNamedRecord(RecordSource reader) throws IOException
    {
        if (isFormatOnly(reader))
            return;
        readNameRecord(reader);
        skipFormula(reader);
    }

    /**
     * Record type 12 stores the name as a 16-bit length and text decoded with the book charset
     * converter, installed only for this read; other streams use readString.
     */
    public void readName(RecordSource reader) throws IOException
    {
        if (reader.recordType == 12)
        {
            TextConverter previous = prepareConverter(reader);
            try
            {
                String value = reader.readText(reader.readUnsignedShort());
                setName(value);
            } finally
            {
                restoreConverter(reader, previous);
            }
            return;
        }
        setName(reader.readString());
    }

    /**
     * A zero length yields null, not an empty string.
     */
    protected String readString(RecordSource reader) throws IOException
    {
        int length = reader.readUnsignedShort();
        return length > 0 ? reader.readText(length) : null;
    }

    void prepare() throws F1Exception
    {
    }

    /**
     * Puts a new object out of any interactive state: it is shown, and no drag is under way.
     */
    void reset()
    {
        this.suspended = false;
        this.dragging = false;
        this.changed = false;
    }

    /**
     * Redraws the object after the sheet dropped its cached state.
     */
    void invalidate()
    {
        update(false);
    }

    void unlock()
    {
        this.sheet.book.releaseLock();
    }

    public void removeAllObjects() throws F1Exception
    {
        removeAllObjects(null, true);
    }

    public void removeAllObjects(BorderSet borders, boolean redraw) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Walks to peer, keeping its predecessor, and links around it; when peer is the head, the head
     * moves to its successor. The removed binding's own nextEntry is left set.
     */
    void removeEntry(ControlBinding peer)
    {
        if ((this.entries == null) || (peer == null))
            return;
        ControlBinding previous = null;
        ControlBinding current;
        for (current = this.entries; (current != null) && (current != peer); current = current.nextEntry)
            previous = current;
        if (previous != null)
        {
            previous.nextEntry = peer.nextEntry;
            return;
        }
        if (current != null)
            this.entries = current.nextEntry;
    }

    /**
     * Ends the drawing and the frame that setClipRegion started.
     */
    void endDraw(Canvas canvas)
    {
        canvas.endDrawing();
        canvas.endFrame();
    }

    /**
     * The range is checked inside the lock before arrowSettings is reached; values outside 0 to 2
     * give code 2.
     */
    public void setArrowLength(short length) throws F1Exception
    {
        lock();
        try
        {
            if ((length < 0) || (length > 2))
                throw new F1Exception((short) 2);
            arrowSettings().setLength(length);
            update(true);
        } finally
        {
            unlock();
        }
    }

    public void setArrowStyle(short style) throws F1Exception
    {
        lock();
        try
        {
            if ((style < 0) || (style > 5))
                throw new F1Exception((short) 2);
            arrowSettings().setStyle(style);
            update(true);
        } finally
        {
            unlock();
        }
    }

    public void setArrowWidth(short width) throws F1Exception
    {
        lock();
        try
        {
            if ((width < 0) || (width > 2))
                throw new F1Exception((short) 2);
            arrowSettings().setWidth(width);
            update(true);
        } finally
        {
            unlock();
        }
    }

    public void setAutoSize(boolean autoSize) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setCell(short type, int row, int col) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setCellCol(int col) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setCellRow(int row) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setCellType(short type) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    void prepareUpdate()
    {
    }

    /**
     * Painter pane waiting for a binding; releaseLockFor clears it and creates the component when
     * a binding for that pane is added.
     */
    protected SheetPainter lockOwner;

    public void setFontBold(boolean bold) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontBold(boolean bold, int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontColor(int color) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontColor(int color, int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontItalic(boolean italic) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontItalic(boolean italic, int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontName(String fontName) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontName(String fontName, int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontSize(int size) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontSize(int size, int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontUnderline(boolean underline) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setFontUnderline(boolean underline, int start, int end) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    void finishLayout()
    {
    }

    /**
     * Applies a property snapshot. Nothing happens unless acceptsFormat agrees, and a failed
     * values2Indexes leaves every field unchanged. Each item, numbered 1000 to 1010, is copied
     * only when hasFormatItem reports it defined for this object, and the position item resets the
     * anchor from its two points.
     */
    protected void readFormat(ObjectProperties format)
    {
        if (!acceptsFormat(format))
            return;
        try
        {
            format.values2Indexes();
        } catch (F1Exception e)
        {
            return;
        }
        if (hasFormatItem(format, (short) 1000))
            this.objectId = format.getObjectId();
        if (hasFormatItem(format, (short) 1001))
            this.name = format.getName();
        if (hasFormatItem(format, (short) 1002))
            this.grouped = format.isGrouped();
        if (hasFormatItem(format, (short) 1003))
            this.visible = format.isVisible();
        if (hasFormatItem(format, (short) 1004))
            this.selected = format.isSelected();
        if (hasFormatItem(format, (short) 1005))
            this.autoSize = format.isAutoSize();
        if (hasFormatItem(format, (short) 1006))
            this.movesWithCells = format.getMovesWithCells();
        if (hasFormatItem(format, (short) 1007))
            this.locked = format.isLocked();
        if (hasFormatItem(format, (short) 1008))
            this.hasFormulas = format.hasFormulas();
        if (hasFormatItem(format, (short) 1009))
            this.movable = format.isMovable();
        if (hasFormatItem(format, (short) 1010))
        {
            GRObjectPos pos = format.getPos();
            this.m_pos.setFromPoints(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
        }
    }

    /**
     * Resets every formula, from the last index to the first.
     */
    void recalcFormulas()
    {
        int count = getFormulaCount();
        while (count-- > 0)
            getFormula(count).reset();
    }

    /**
     * Setting a reference also sets hasFormulas; clearing it with null clears the flag.
     */
    void setFillRef(GroupBoxObject fillRef)
    {
        this.fillRef = fillRef;
        this.hasFormulas = (fillRef != null);
    }

    public void setHorizontalAlignment(int alignment) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setImage(byte[] image) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setImageFileName(String fileName) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Uses type 8 when none is given.
     */
    public void setImageMetafile(byte[] data) throws F1Exception
    {
        setImageMetafile(data, 8);
    }

    public void setImageMetafile(byte[] data, int type) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setImageURL(String url) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setItem(int index, String item) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setItems(String items) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setLineAuto(boolean auto) throws F1Exception
    {
        lock();
        try
        {
            requirePen().setSolid(auto);
            update();
        } finally
        {
            unlock();
        }
    }

    /**
     * Stores the palette index of color, not the color itself; getLineColor converts it back.
     */
    public void setLineColor(int color) throws F1Exception
    {
        lock();
        try
        {
            requirePen().setColor(lookupColor(color, 0));
            update();
        } finally
        {
            unlock();
        }
    }

    /**
     * Accepts 0 to 9 or 255, else code 2. The value is kept as given and mapped to file codes only
     * by writePen.
     */
    public void setLineStyle(short style) throws F1Exception
    {
        lock();
        try
        {
            int value = style;
            if (((value < 0) || (value > 9)) && (value != 255))
                throw new F1Exception((short) 2);
            requirePen().setStyle(style);
            update();
        } finally
        {
            unlock();
        }
    }

    /**
     * Only negative weights are refused. This setter and the arrow setters call update(true),
     * while the other line and pattern setters call update().
     */
    public void setLineWeight(int weight) throws F1Exception
    {
        lock();
        try
        {
            if (weight < 0)
                throw new F1Exception((short) 2);
            requirePen().setWeight(weight);
            update(true);
        } finally
        {
            unlock();
        }
    }

    public void setMultipleSelections(boolean multiple) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setName(String name)
    {
        lock();
        try
        {
            this.name = name;
        } finally
        {
            unlock();
        }
    }

    /**
     * format must be an ObjectProperties; the cast fails otherwise.
     */
    public void setObjectFormat(ObjectFormat format) throws F1Exception
    {
        if (acceptsFormat((ObjectProperties) format))
        {
            ((ObjectProperties) format).values2Indexes();
            readFormat((ObjectProperties) format);
        }
    }

    public void setPattern(short pattern) throws F1Exception
    {
        lock();
        try
        {
            requireBrush().setPattern(pattern);
            update();
        } finally
        {
            unlock();
        }
    }

    public void setPatternBG(int color) throws F1Exception
    {
        lock();
        try
        {
            requireBrush().setBackground(lookupColor(color, 0));
            update();
        } finally
        {
            unlock();
        }
    }

    public void setPatternFG(int color) throws F1Exception
    {
        lock();
        try
        {
            requireBrush().setForeground(lookupColor(color, 1));
            update();
        } finally
        {
            unlock();
        }
    }

    public void setPatternURL(String url) throws F1Exception
    {
        lock();
        try
        {
            requireBrush().setText(url);
            update();
        } finally
        {
            unlock();
        }
    }

    public void setPoints(Point[] points, boolean closed) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * x values must lie from 0 to below 32768 and y values from 0 to below 2^30, else code 2.
     * update(true) runs with both the old and the new anchor.
     */
    public void setPos(double x1, double y1, double x2, double y2) throws F1Exception
    {
        lock();
        try
        {
            if ((x1 < 0.0D) || (x1 >= 32768.0D) || (x2 < 0.0D) || (x2 >= 32768.0D) || (y1 < 0.0D) || (y1 >= 1073741824.0D) || (y2 < 0.0D) || (y2 >= 1073741824.0D))
                throw new F1Exception((short) 2);
            update(true);
            this.m_pos.setFromPoints(x1, y1, x2, y2);
            update(true);
        } finally
        {
            unlock();
        }
    }

    public void setSelections(int[] selections) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setText(String text) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setValue(int value) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    public void setVerticalAlignment(int alignment) throws F1Exception
    {
        throw new F1Exception((short) 37);
    }

    /**
     * Does nothing when the value is unchanged; otherwise update(true) runs before and after the
     * change.
     */
    public void setVisible(boolean visible)
    {
        lock();
        try
        {
            if (this.visible != visible)
            {
                update(true);
                this.visible = visible;
                update(true);
            }
        } finally
        {
            unlock();
        }
    }

    /**
     * Starts a frame and sets drawing styles: a dragging object gets line style 1 with the default
     * fill, otherwise the default line with fill style 0. The clip starts one past each axis's
     * lastIndex and uses that axis's viewLimit as its size.
     */
    void setClipRegion(ViewState view, Canvas canvas)
    {
        int x = view.getLayout().colAxis.lastIndex + 1;
        int y = view.getLayout().rowAxis.lastIndex + 1;
        int width = view.getLayout().colAxis.viewLimit;
        int limit = view.getLayout().colAxis.viewLimit;
        width = width < limit ? width : limit;
        limit = view.getLayout().rowAxis.viewLimit;
        int height = view.getLayout().rowAxis.viewLimit;
        height = limit < height ? limit : height;
        canvas.startFrame();
        if (this.dragging)
        {
            canvas.setLineStyle(1);
            canvas.resetFillStyle();
        } else
        {
            canvas.resetLineStyle();
            canvas.setFillStyle(0);
        }
        canvas.setClip(x, y, width, height);
    }

    /**
     * Skips a block introduced by a 16-bit length; a length of 0 skips nothing.
     */
    protected void skipBlock(RecordSource reader) throws IOException
    {
        int length = reader.readUnsignedShort();
        if (length > 0)
            reader.skip(length);
    }

    public void update()
    {
        update(false);
    }

    /**
     * Passes the object to its sheet's updateObject with the redraw flag.
     */
    public void update(boolean redraw)
    {
        this.sheet.updateObject(this, redraw, false);
    }

    /**
     * Only objects with a bound control are queued. The object is appended, more than once if
     * queued repeatedly, and the adapter of the head binding's view is asked for a later GUI
     * update.
     */
    void queueUpdate()
    {
        if (this.entries != null)
        {
            if (pendingUpdates == null)
                pendingUpdates = new Vector();
            pendingUpdates.addElement(this);
            this.entries.view.getAdapter().updateGUILater();
        }
    }

    protected void refreshNow()
    {
        update();
    }

    /**
     * Drains the shared queue from the front, calling refreshNow before removing each entry, so an
     * object queued again during its refresh is appended and handled in the same pass.
     */
    public static void updateObjs()
    {
        if ((pendingUpdates == null) || (pendingUpdates.size() <= 0))
            return;
        while (pendingUpdates.size() > 0)
        {
            GRObject object = (GRObject) pendingUpdates.elementAt(0);
            object.refreshNow();
            pendingUpdates.removeElementAt(0);
        }
    }

    /**
     * During a drag only non-controls invert; outside a drag the adapter's invert-on-drag setting
     * decides.
     */
    boolean canInvertOnDrag(ViewState view)
    {
        if (this.dragging)
        {
            if (isControl())
                return false;
            return true;
        }
        return view.getAdapter().isInvertOnDrag();
    }

    /**
     * True only when both arguments are false.
     */
    boolean isNeitherSet(boolean first, boolean second)
    {
        return (first) || (second) ? false : true;
    }

    /**
     * Writes the object header in the order readHeader reads it. It returns false, writing
     * nothing, when the stream is not format-only and supportsWrite refuses. Format-only streams
     * use record 32496 and others 93, and each header takes the next phase number.
     */
    protected boolean writeHeader(BiffWriter writer) throws IOException
    {
        if ((!isFormatOnly(writer)) && (!supportsWrite()))
            return false;
        writer.beginRecord(isFormatOnly(writer) ? (short) 32496 : (short) 93);
        writer.writeInt(writer.phase++);
        writer.writeShort(getType());
        writer.writeShort((short) this.objectId);
        // Flag word; selected, visible and movable alone give 1 | 512 | 1024 = 1537.
        writer.writeShort((short) ((this.selected ? 1 : 0) | (this.autoSize ? 2 : 0) | (this.movesWithCells ? 4 : 0) | (this.locked ? 16 : 0) | (this.hasFormulas ? 128 : 0) | (this.grouped ? 256 : 0) | (this.visible ? 512 : 0) | (this.movable ? 1024 : 0)));
        // Anchor corners: column, column offset, row, row offset.
        writer.writeShort((short) this.m_pos.firstCol);
        writer.writeShort(this.m_pos.leftOffset);
        writer.writeShort((short) this.m_pos.firstRow);
        writer.writeShort(this.m_pos.topOffset);
        writer.writeShort((short) this.m_pos.lastCol);
        writer.writeShort(this.m_pos.rightOffset);
        writer.writeShort((short) this.m_pos.lastRow);
        writer.writeShort(this.m_pos.bottomOffset);
        writeFormulaInfo(writer);
        writer.writePadding(2);
        // Name length byte: 0 with no name or in format-only streams, otherwise the length
        // writeString returns.
        int nameLength = this.name == null ? 0 : isFormatOnly(writer) ? 0 : writer.writeString(this.name);
        writer.writeByte((byte) nameLength);
        writer.writePadding(3);
        return true;
    }

    /**
     * Writes background, foreground, pattern and empty flag, the order readBrush reads them.
     * Outside import mode a reference brush has its two colors swapped, and patterns above 18 are
     * written as 1. In import mode a text brush's URL is kept in patternUrl for writeObj.
     */
    protected void writeBrush(BiffWriter writer, CellValue brush) throws IOException
    {
        int foreground = writer.limitCapacity(brush.getForeground(), 65);
        int background = writer.limitCapacity(brush.getBackground(), 64);
        boolean importMode = isImportMode(writer);
        if ((!importMode) && (brush.isRef()))
        {
            int swap = foreground;
            foreground = background;
            background = swap;
        }
        writer.writeByte((byte) background);
        writer.writeByte((byte) foreground);
        int pattern = (byte) brush.getPattern();
        if ((!importMode) && (pattern > 18))
            pattern = 1;
        writer.writeByte((byte) pattern);
        writer.writeByte((byte) (brush.isEmpty() ? 1 : 0));
        this.patternUrl = ((importMode) && (brush.isText()) ? brush.getText() : null);
    }

    /**
     * Writes the color byte, then style and weight. Import mode writes them raw; otherwise they go
     * out as file codes that readPen maps back. Styles 0, 1 and unlisted values become code 0, and
     * 255 is written as byte -1, which reads back as 255.
     */
    protected void writePen(BiffWriter writer, ColorState pen) throws IOException
    {
        writer.writeByte((byte) writer.limitCapacity(pen.getColor(), 64));
        if (isImportMode(writer))
        {
            writer.writeByte((byte) pen.getStyle());
            writer.writeShort((short) pen.getWeight());
        } else
        {
            int code = 0;
            switch (pen.getStyle())
            {
                case 9:
                    code = 4;
                    break;
                case 4:
                    code = 1;
                    break;
                case 2:
                case 3:
                    code = 2;
                    break;
                case 5:
                    code = 3;
                    break;
                case 6:
                    code = 6;
                    break;
                case 7:
                    code = 7;
                    break;
                case 8:
                    code = 8;
                    break;
                case 255:
                    code = -1;
            }
            writer.writeByte((byte) code);
            // Weight is rounded to twentieths and capped at code 3. Weight 50 gives 2.5 + 0.5 = 3,
            // written as 3 and read back as 60; weight 25 gives 1.75, code 1, read back as 20.
            code = (int) (pen.getWeight() / 20.0D + 0.5D);
            if (code < 1)
                writer.writeByte((byte) 0);
            else if (code < 2)
                writer.writeByte((byte) 1);
            else if (code < 3)
                writer.writeByte((byte) 2);
            else
                writer.writeByte((byte) 3);
        }
        writer.writeByte((byte) (pen.isSolid() ? 1 : 0));
    }

    void skipWriteTrailer(BiffWriter writer) throws IOException
    {
        writer.writeTrailer();
    }

    /**
     * Writes nothing for a missing formula, a non-positive size or a format-only stream; otherwise
     * it writes the size, four padding bytes and the flushed formula result.
     */
    protected void writeFormula(BiffWriter writer, SheetView formula, int size) throws IOException
    {
        if ((formula == null) || (size <= 0) || (isFormatOnly(writer)))
            return;
        if (isFormatOnly(writer))
        {
            writer.writeFormula(formula);
            return;
        }
        writer.writeShort((short) size);
        writer.writePadding(4);
        writer.flushFormulaResult();
    }

    /**
     * Uses the size stored by writeFormulaInfo, so it is meaningful only after writeHeader in the
     * same write.
     */
    protected void writeFormulaData(BiffWriter writer) throws IOException
    {
        if (isFormatOnly(writer))
            return;
        writeFormula(writer, this.formulaRef, this.formulaSize);
    }

    /**
     * Uses getName, so an object with no stored name still writes its default name here.
     */
    protected void writeName(BiffWriter writer) throws IOException
    {
        String value = getName();
        if ((value == null) || (value.length() <= 0) || (isFormatOnly(writer)))
            return;
        writer.writeText(value);
        // Names are padded to an even length.
        if (((SheetContext) writer).pos % 2 != 0)
            writer.writeByte((byte) 0);
    }

    protected void writeNameAndFormula(BiffWriter writer) throws IOException
    {
        if (isFormatOnly(writer))
            return;
        writeName(writer);
        writeFormulaData(writer);
    }

    /**
     * Writes the header record, then a record 32309 holding the pattern URL when writeBrush kept
     * one. In format-only streams a record 32497 with the stored name follows. Returns false
     * without writing when writeHeader refuses.
     */
    public boolean writeObj(BiffWriter writer) throws IOException
    {
        String value;
        if (!writeHeader(writer))
            return false;
        writer.endRecord();
        if ((this.patternUrl != null) && (this.patternUrl.length() > 0))
        {
            writer.beginRecord((short) 32309);
            writer.writeText(this.patternUrl);
            writer.endRecord();
        }
        if ((isFormatOnly(writer)) && (this.name != null) && (this.name.length() > 0))
        {
            writer.beginRecord((short) 32497);
            // Record type 12 writes the name through the book charset converter, then its length
            // as a short, and flushes the text.
            if (((SheetContext) writer).recordType == 12)
            {
                TextConverter previous = prepareConverter(writer);
                try
                {
                    value = this.name;
                    int length = writer.writeString(value);
                    writer.writeShort((short) length);
                    writer.flushText();
                } finally
                {
                    restoreConverter(writer, previous);
                }
            } else
            {
                writer.writeText(this.name);
            }
            writer.endRecord();
        }
        return true;
    }
}
