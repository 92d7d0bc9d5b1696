/*
 * Groups child drawing objects into one unit whose position covers all of its children, and treats
 * the radio buttons among them (type 12) as one option group linked to a worksheet cell. Children
 * are kept in a Vector, and setFillRef points each one back to this group; addObject takes a child
 * off the sheet's top-level object list, and removeAllObjects puts children back on it. The
 * checked radio button is read and set either as an ordinal or as its text. commitCellValue and
 * restoreSelection move that choice to and from the cell at cellRow/cellCol, as a number when
 * cellType is 1 and as text when it is 2. Drawing, hit testing and dragging map each child's
 * position to a pixel rectangle and pass the work to the child under the point; drawing and hit
 * testing use coordinates relative to the group.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;

import java.io.IOException;
import java.util.Vector;

public class GroupBoxObject extends CellObject{
  /**
   * Children in insertion order. The ordinals used by getValue, setValue and restoreSelection
   * count only the type-12 children, starting from the end of this list, so the last radio button
   * added has ordinal 0.
   */
  private Vector objects = new Vector();
  /**
   * Pixel rectangle of the group itself; drawShape and hitTestCell refill it before they use it.
   */
  Bounds bounds = new Bounds();
  /**
   * Scratch rectangle for one child at a time. Each loop pass and each beginDrag overwrites it, so
   * it holds no value between calls.
   */
  Bounds tempBounds = new Bounds();
  /**
   * Child found by the last beginDrag hit. dragBy and endDrag forward to it and return false while
   * it is null; endDrag does not clear it.
   */
  private GRObject activeObject;

  public GroupBoxObject(SheetImpl paramSheetImpl)
  {
    super(paramSheetImpl);
  }

  /**
   * Adopts a child: points it back at this group, removes it from the sheet's top-level list so it
   * is reached only through the group, then grows the group's position to cover it.
   */
  public void addObject(GRObject grObject){
    this.objects.addElement(grObject);
    grObject.setFillRef(this);
    if (grObject.getType() == 12){
      try {
        RadioButtonObject localRadioButtonObject = (RadioButtonObject)grObject;
        // getCheckedIndex runs after the new button is already in the list, so the new button is
        // cleared if any radio button in the group, the new one included, is checked. An
        // F1Exception here is ignored.
        if (getCheckedIndex() >= 0)
          localRadioButtonObject.setChecked(false);
      }
      catch (F1Exception localF1Exception) {
      }
    }
    if (this.sheet.grObjects.containsObject(grObject) != null)
      this.sheet.grObjects.unlink(grObject);
    updateBounds();
  }

  /**
   * True when at least one child is a radio button; commitCellValue does nothing otherwise.
   */
  public boolean canDoCellUpdate(){
    for (int i = 0; i < this.objects.size(); i++)
      if (getObject(i).getType() == 12)
        return true;
    return false;
  }

  /**
   * Tests the children in list order against their pixel rectangles in layout coordinates, edges
   * included, and starts a drag on the first child that contains the point. When no child contains
   * it, this returns false and activeObject keeps its old value.
   */
  boolean beginDrag(ViewState paramViewState,
                    Bounds paramBounds,
                    int paramInt1,
                    int paramInt2)
  {
    for (int i = 0; i < this.objects.size(); i++){
      GRObject localGRObject = getObject(i);
      setPosFromBounds(paramViewState.view.getLayout(), localGRObject.getPos(), this.tempBounds);
      if ((paramInt1 >= this.tempBounds.left) && (paramInt1 <= this.tempBounds.right) && (paramInt2 >= this.tempBounds.top) && (paramInt2 <= this.tempBounds.bottom)){
        this.activeObject = localGRObject;
        return localGRObject.beginDrag(paramViewState, this.tempBounds, paramInt1, paramInt2);
      }
    }
    return false;
  }

  boolean dragBy(ViewState paramViewState, int paramInt1, int paramInt2)
  {
    if (this.activeObject == null)
      return false;

    return this.activeObject.dragBy(paramViewState, paramInt1, paramInt2);
  }

  boolean endDrag(ViewState paramViewState, int paramInt1, int paramInt2)
  {
    if (this.activeObject == null)
      return false;

    return this.activeObject.endDrag(paramViewState, paramInt1, paramInt2);
  }

  GRObject copyTo(SheetImpl paramSheetImpl, CopyInfo paramCopyInfo) throws F1Exception
  {
    GroupBoxObject localGroupBoxObject = new GroupBoxObject(paramSheetImpl);
    localGroupBoxObject.copyFrom(this, paramCopyInfo);
    return localGroupBoxObject;
  }

  /**
   * Deep copy: each child is copied into this group's sheet with the same CopyInfo and given this
   * group as its parent, so source and copy share no children.
   */
  void copyFrom(GRObject grObject, CopyInfo paramCopyInfo) throws F1Exception
  {
    super.copyFrom(grObject, paramCopyInfo);
    GroupBoxObject localGroupBoxObject = (GroupBoxObject)grObject;
    for (int j = 0; j < localGroupBoxObject.objects.size(); j++){
      GRObject localGRObject = localGroupBoxObject.getObject(j).copyTo(this.sheet, paramCopyInfo);
      this.objects.addElement(localGRObject);
      localGRObject.setFillRef(this);
    }
  }

  /**
   * Works in two passes. The first pulls any child that sticks out back inside the group's
   * rectangle; the second, which runs only when sp.isFrozen() is true, paints each child at its
   * offset inside the group.
   */
  void drawShape(SheetPainter sp,
             ControlBinding cb,
             int x,
             int y,
             Bounds b)
  {
    int changed;
    int i11;
    int i12;
    sp.mapSpanToRect(m_pos, this.bounds);
    changed = 0;
    // The loop stops at the first child whose rectangle extends past the group on any side.
    for (i11 = 0; (i11 < this.objects.size()) && (changed == 0); i11++)
      {
              sp.mapSpanToRect(getObject(i11).m_pos, this.tempBounds);
              if (this.tempBounds.left < this.bounds.left){
                changed = 1;
              }
              else if (this.tempBounds.right > this.bounds.right){
                changed = 1;
              }
              else if (this.tempBounds.top < this.bounds.top){
                changed = 1;
              }
              else if (this.tempBounds.bottom > this.bounds.bottom){
                changed = 1;
              }
    }

    int i;
    int j;

    // a child lies outside the group: scale all children into the group's bounds
    if (changed != 0){
      Bounds localBounds = new Bounds();

      // changed can only be set inside the child loop, so the list is not empty here and child 0
      // can seed the union of all child rectangles.
      sp.mapSpanToRect(getObject(0).m_pos, localBounds);
      for (int i10 = 1; i10 < this.objects.size(); i10++)
        {
                  sp.mapSpanToRect(getObject(i10).m_pos, this.tempBounds);
                  if (this.tempBounds.left < localBounds.left)
                    localBounds.left = this.tempBounds.left;
                  if (this.tempBounds.right > localBounds.right)
                    localBounds.right = this.tempBounds.right;
                  if (this.tempBounds.top < localBounds.top)
                    localBounds.top = this.tempBounds.top;
                  if (this.tempBounds.bottom > localBounds.bottom){
                    localBounds.bottom = this.tempBounds.bottom;
                  }
      }
      // k and m are the group's width and height; i and j are the union's. Each child edge is
      // mapped linearly from the union into the group and rounded. With group left 0 and width
      // 100, and union left 0 and width 200, a child edge at 100 becomes (int)(0 + 100*100/200.0 +
      // 0.5) = 50.
      int k = this.bounds.right - this.bounds.left;
      int m = this.bounds.bottom - this.bounds.top;
      i = localBounds.right - localBounds.left;
      j = localBounds.bottom - localBounds.top;
      for (int i1 = 0; i1 < this.objects.size(); i1++){
              sp.mapSpanToRect(getObject(i1).m_pos, this.tempBounds);

              this.tempBounds.left = (int)(this.bounds.left + (double)((this.tempBounds.left - localBounds.left) * k) / i + 0.5D);
              this.tempBounds.top = (int)(this.bounds.top + (double)((this.tempBounds.top - localBounds.top) * m) / j + 0.5D);
              this.tempBounds.right = (int)(this.bounds.left + (double)((this.tempBounds.right - localBounds.left) * k) / i + 0.5D);
              this.tempBounds.bottom = (int)(this.bounds.top + (double)((this.tempBounds.bottom - localBounds.top) * m) / j + 0.5D);

              // Stores the scaled rectangle back into the child's position. When the painter is
              // not frozen, every control binding of that child is moved to the same rectangle.
              sp.storeSpanRect(getObject(i1).m_pos, this.tempBounds);
              if (!sp.isFrozen()){
                for (ControlBinding cb2 = getObject(i1).entries; cb2 != null; cb2 = cb2.nextEntry){
                          cb2.updateBounds(this.tempBounds.left, this.tempBounds.top, this.tempBounds.right, this.tempBounds.bottom);
                }
              }
      }
    }
    if (sp.isFrozen()){
      setPosFromBounds(sp, getPos(), this.bounds);
      for (i12 = 0; i12 < this.objects.size(); i12++){
              GRObject gro = getObject(i12);

              setPosFromBounds(sp, gro.getPos(), this.tempBounds);

              // The child rectangle is made relative to the group's top-left corner. The painter
              // and the clip bounds b are shifted by that offset for the child's drawShape, then
              // shifted back so the next child starts from the same origin.
              this.tempBounds.translate(-this.bounds.left, -this.bounds.top);

              sp.painter.translate(-this.tempBounds.left, -this.tempBounds.top);
              b.translate(-this.tempBounds.left, -this.tempBounds.top);

              gro.drawShape(sp, cb, this.tempBounds.right - this.tempBounds.left, this.tempBounds.bottom - this.tempBounds.top, b);

              sp.painter.translate(this.tempBounds.left, this.tempBounds.top);
              b.translate(this.tempBounds.left, this.tempBounds.top);
      }
    }
  }

  /**
   * Returns the cell value truncated to an int, or -79 when the cell is missing or has type 0.
   * getCheckedIndex never returns -79, so with cellType 1 commitCellValue always writes to such a
   * cell.
   */
  private int getCellNumber(){
    FormatSample localFormatSample = this.sheet.getCell(this.cellRow, this.cellCol);
    if ((localFormatSample == null) || (localFormatSample.type == 0))
      return -79;
    double d = this.sheet.getNumber(this.cellRow, this.cellCol, false);
    return (int)d;
  }

  /**
   * Returns the cell text, or an empty string when the cell is missing, has type 0, or reading it
   * throws anything.
   */
  private String getCellText(){
    try{
      FormatSample localFormatSample = this.sheet.getCell(this.cellRow, this.cellCol);
      if ((localFormatSample == null) || (localFormatSample.type == 0))
        return "";
      return this.sheet.getText(this.cellRow, this.cellCol, false);
    }
    catch (Throwable localThrowable) {
    }
    return "";
  }

  /**
   * Only the first child writes its format; each later child's format is then passed to
   * props.copyFrom in list order. With no children, props is left untouched.
   */
  protected void writeFormat(ObjectProperties paramObjectProperties) {
    if (this.objects.size() <= 0)
      return;
    getObject(0).writeFormat(paramObjectProperties);
    for (int i = 1; i < this.objects.size(); i++)
      paramObjectProperties.copyFrom((ObjectProperties)getObject(i).getObjectFormat());
  }

  public int getNumObjects()
  {
    return this.objects.size();
  }

  /**
   * Returns the child's position. A nested group (type 0) first recomputes its own bounds, so
   * updateBounds recurses through nested groups.
   */
  private GRObjectPos getChildPos(int i){
    GRObject localGRObject = getObject(i);
    if (localGRObject.getType() == 0)
      ((GroupBoxObject)localGRObject).updateBounds();
    return localGRObject.getPos();
  }

  /**
   * The control binding for this group on a painter is an ObjectGroup that covers the given
   * rectangle.
   */
  ControlBinding newEntry(SheetPainter sp,
                              int x,
                              int y,
                              int w,
                              int h)
  {
    return new ObjectGroup(sp, this, x, y, w, h);
  }

  public GRObject getObject(int index){
    return (GRObject)this.objects.elementAt(index);
  }

  /**
   * Ordinal of the checked radio button, counting radio buttons only and starting from the end of
   * the list. With children [radioA, another child, radioB, radioC] and radioB checked, radioC is
   * 0 and radioB is 1, so 1 is returned. Returns -1 when none is checked or anything throws.
   */
  private int getCheckedIndex(){
    try{
      int i = -1;
      for (int j = this.objects.size() - 1; j >= 0; j--)
        if (getObject(j).getType() == 12){
          i++;
          if (((RadioButtonObject)getObject(j)).isChecked())
            return i;
        }
      return -1;
    }
    catch (Throwable localThrowable) {
    }
    return -1;
  }

  /**
   * Returns the text of the first checked radio button in list order, or an empty string when none
   * is checked or anything throws.
   */
  private String getCheckedText(){
    try{
      for (int i = 0; i < this.objects.size(); i++){
        if ((getObject(i).getType() == 12) && (((RadioButtonObject)getObject(i)).isChecked()))
          return ((RadioButtonObject)getObject(i)).getText();
      }
      return "";
    }
    catch (Throwable localThrowable) {
    }
    return "";
  }

  public String getText()
    throws F1Exception{
    return getCheckedText();
  }

  /**
   * Type code 0 is what getChildPos tests to recognise a nested group.
   */
  public short getType(){
    return 0;
  }

  public int getValue()
    throws F1Exception{
    return getCheckedIndex();
  }

  /**
   * hitPart is reset to 8 first, and with p set the handles are tried before anything else. A
   * point inside the w by h area goes to the first child whose rectangle, taken relative to the
   * group's top-left, contains it and whose own hitTestCell accepts it in that child's local
   * coordinates. The loop stops at the first success.
   */
  boolean hitTestCell(ViewState vs, int w, int h, int x, int y, boolean p, InputHandler i)
  {
    boolean k = false;
    SheetPainter localPainter;
    GRObject gro;

    this.hitPart = 8;
    if ((p) && (hitTestParts(vs, w, h, x, y, i)))
      return true;
    if ((x >= 0) && (x < w) && (y >= 0) && (y < h)) {
      localPainter = vs.view.getLayout();

      setPosFromBounds(localPainter, getPos(), this.bounds);

      for (int ni = 0; (ni < this.objects.size()) && (!k); ni++) {
        gro = getObject(ni);
        setPosFromBounds(localPainter, gro.getPos(), this.tempBounds);
        this.tempBounds.translate(-this.bounds.left, -this.bounds.top);

        k = (x >= this.tempBounds.left) && (x <= this.tempBounds.right) && (y >= this.tempBounds.top) && (y <= this.tempBounds.bottom)
          && gro.hitTestCell(vs, this.tempBounds.right - this.tempBounds.left, this.tempBounds.bottom - this.tempBounds.top, x - this.tempBounds.left, y - this.tempBounds.top, p, i);
      }
    }
    else{
      return false;
    }
    return k;
  }

  /**
   * Converts a pixel rectangle into an anchor through the painter and copies the resulting
   * position into pos; setPosFromBounds does the reverse mapping.
   */
  static void setPosFromRect(SheetPainter sp,
                             GRObjectPos pos,
                             int x1,
                             int y1,
                             int x2,
                             int y2){

    ObjectAnchor anchor = new ObjectAnchor();
    sp.storeSpanBounds(anchor, x1, y1, x2, y2);
    pos.copyFrom(anchor.toPosition());
  }

  /**
   * Fills b with the pixel rectangle that the painter lays out for pos.
   */
  static void setPosFromBounds(SheetPainter sp, GRObjectPos pos, Bounds b)
  {
    ObjectAnchor anchor = new ObjectAnchor();
    anchor.setFromPoints(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
    sp.mapSpanToRect(anchor, b);
  }

  /**
   * The 22 skipped bytes match what writeHeader emits: 4 padding bytes, the 2-byte next-object id
   * and 16 padding bytes. Then come cellType (2 bytes), cellRow (4) and cellCol (4). Outside
   * import mode, or with fewer than 32 bytes left, the cell link is dropped by setting cellType to
   * 0.
   */
  int readHeader(RecordSource paramRecordSource)
    throws IOException{
    int i = super.readHeader(paramRecordSource);
    if ((!isImportMode((SheetContext)paramRecordSource)) || (paramRecordSource.available() < 32)){
      this.cellType = 0;
    }
    else{
      paramRecordSource.skip(22);
      this.cellType = (short)paramRecordSource.readUnsignedShort();
      this.cellRow = paramRecordSource.readInt();
      this.cellCol = paramRecordSource.readInt();
    }
    return i;
  }

  /**
   * Pulls the linked cell's value into the radio buttons. A cellType of 0, or an empty cell,
   * leaves the buttons unchanged.
   */
  void restoreSelection() throws F1Exception{
    if (this.cellType == 0)
      return;
    FormatSample localFormatSample = this.sheet.getCell(this.cellRow, this.cellCol);
    if ((localFormatSample == null) || (localFormatSample.type == 0))
    {
      return;
    }
    int i;
    // Text link: checks the first radio button in list order whose text equals the cell text; if
    // none matches, nothing is checked.
    if (this.cellType == 2){
      String str = getCellText();
      for (i = 0; i < this.objects.size(); i++){
        if (getObject(i).getType() != 12)
          continue;
        RadioButtonObject localRadioButtonObject = (RadioButtonObject)getObject(i);
        if (str.equals(localRadioButtonObject.getText())){
          localRadioButtonObject.setChecked(true);
          return;
        }
      }
    }
    else{
      // Number link: counts radio buttons from the end, as getCheckedIndex does. A cell value of 1
      // checks the second radio button from the end; a negative or too large value checks nothing.
      int j = getCellNumber();

      for (i = this.objects.size() - 1; i >= 0; i--){
        if (getObject(i).getType() != 12)
          continue;
        if (j == 0){
          ((RadioButtonObject)getObject(i)).setChecked(true);
          return;
        }
        j--;
      }
    }
  }

  void finishLayout(){
    for (int i = 0; i < this.objects.size(); i++)
      getObject(i).finishLayout();
  }

  /**
   * Sets the group's position to the union of its children's positions, or to all zeros when it
   * has none. setPos runs only when the union is not almostEquals the current position, and an
   * F1Exception from it is swallowed.
   */
  void updateBounds(){
    try
    {
      if (this.objects.isEmpty()){
        setPos(0.0D, 0.0D, 0.0D, 0.0D);
        return;
      }
      GRObjectPos localGRObjectPos = new GRObjectPos(0.0D, 0.0D, 0.0D, 0.0D);
      localGRObjectPos.copyFrom(getChildPos(0));
      for (int i = 1; i < this.objects.size(); i++)
        localGRObjectPos.expandTo(getChildPos(i));
      if (!localGRObjectPos.almostEquals(getPos()))
        setPos(localGRObjectPos.getX1(), localGRObjectPos.getY1(), localGRObjectPos.getX2(), localGRObjectPos.getY2());
    }
    catch (F1Exception localF1Exception) {
    }
  }

  /**
   * Hands every child back to the sheet's top-level list, last child first, and also to borderSet
   * when one is given. Only with removeFromSheet is the child list emptied, the group removed and
   * the views refreshed; otherwise the children stay in this list as well as on the sheet.
   */
  public void removeAllObjects(BorderSet borderSet,
              boolean removeFromSheet
             ) throws F1Exception
  {
    for (int i = this.objects.size() - 1; i >= 0; i--){
      GRObject gro = getObject(i);

      gro.setFillRef((GroupBoxObject)null);
      this.sheet.grObjects.append(gro);

      if (borderSet != null)
        borderSet.addObject(gro);
    }
    if (removeFromSheet){
      this.objects.removeAllElements();
      this.sheet.removeGRObject(this);
      this.sheet.book.refreshViews();
    }
  }

  /**
   * Applies the same properties to every child.
   */
  protected void readFormat(ObjectProperties props){
    for (int i = 0; i < this.objects.size(); i++)
      getObject(i).readFormat(props);
  }

  /**
   * Does nothing when the text already matches the checked button. Empty text unchecks every radio
   * button. Otherwise the first radio button with equal text is checked, and F1Exception code 2 is
   * thrown when none matches.
   */
  public void setText(String paramString)
    throws F1Exception{
    RadioButtonObject localRadioButtonObject;
    int i;
    if (paramString.equals(getCheckedText()))
      return;
    if (paramString.length() < 1){
      for (int m = 0; m < this.objects.size(); m++)
        if (getObject(m).getType() == 12){
          localRadioButtonObject = (RadioButtonObject)getObject(m);
          localRadioButtonObject.setChecked(false);
        }

      return;
    }
    for (i = 0; i < this.objects.size(); i++)
      if ((getObject(i).getType() == 12) && (paramString.equals(((RadioButtonObject)getObject(i)).getText()))){
        ((RadioButtonObject)getObject(i)).setChecked(true);
        return;
      }
    throw new F1Exception((short)2);
  }

  /**
   * Uses the same end-first ordinal as getValue. A negative index unchecks every radio button, and
   * an index at or past the number of radio buttons throws F1Exception code 2. With three radio
   * buttons, setValue(2) checks the first one in the list.
   */
  public void setValue(int index) throws F1Exception
  {
    if (getCheckedIndex() == index) return;
    int counter;
    if (index < 0){
      for (counter = 0; counter < this.objects.size(); counter++)
        if (getObject(counter).getType() == 12)
          ((RadioButtonObject)getObject(counter)).setChecked(false);
      return;
    }
    for (counter = this.objects.size() - 1; counter >= 0; counter--)
      if (getObject(counter).getType() == 12){
        if (index == 0){
          ((RadioButtonObject)getObject(counter)).setChecked(true);
          return;
        }
        index--;
      }
    throw new F1Exception((short)2);
  }

  /**
   * Pushes the current choice into the linked cell under the object lock. cellType 1 writes the
   * checked ordinal as a number and 2 writes the checked text, each only when the cell differs;
   * any other cellType writes nothing. Every throwable is swallowed, and unlock still runs in
   * finally.
   */
  public void commitCellValue()
  {
    if (!canDoCellUpdate())
      return;
    lock();
    try
    {
      String str;
      switch (this.cellType)
      {
      case 1:
        int i = getCheckedIndex();
        if (getCellNumber() != i)
          this.sheet.setNumber(this.cellRow, this.cellCol, i);
        break;
      case 2:
        str = getCheckedText();
        if (getCellText().equals(str))
          break;
        this.sheet.setText(this.cellRow, this.cellCol, str);
      }
      return;
    }
    catch (Throwable localThrowable)
    {
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Drag inversion is refused while this object is being dragged; otherwise the view's adapter
   * decides.
   */
  boolean allowsDragInvert(ViewState paramViewState){
    if (this.dragging)
      return false;
    return paramViewState.getAdapter().isInvertOnDrag();
  }

  /**
   * Writes the group record, then each child's own record in list order, returning false at the
   * first child that fails. The next object's id, or 0 when there is none, sits between the
   * padding blocks. The cell link is written only in import mode, matching readHeader.
   */
  protected boolean writeHeader(BiffWriter bw) throws IOException
  {
    if (!super.writeHeader(bw))
      return false;
    bw.writePadding(4);
    GRObject gro = getNextObject();
    bw.writeShort((short)(gro == null ? 0 : gro.objectId));
    bw.writePadding(16);
    if (isImportMode((SheetContext)bw)){
      bw.writeShort(this.cellType);
      bw.writeInt(this.cellRow);
      bw.writeInt(this.cellCol);
    }
    bw.flushRecord();
    for (int i = 0; i < this.objects.size(); i++)
      if (!getObject(i).writeObj(bw))
        return false;
    return true;
  }
}
