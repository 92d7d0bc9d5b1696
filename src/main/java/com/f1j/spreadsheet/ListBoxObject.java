/*
 * A list-box drawing object that adds a multiple-selection mode on top of the single selectedIndex
 * kept by ListObject. While multipleSelections is set, the chosen items live in selectedIndices,
 * and setSelections, setValue, applyControl and selectCurrentItem work through that array;
 * otherwise they fall back to ListObject. The mode and the indices are carried in ObjectProperties
 * by readFormat and writeFormat, and in the record header by readHeader and writeHeader. The
 * public accessors take the object lock and release it in finally.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.quavivan.ui.Control;
import com.quavivan.ui.ListBox;
import com.quavivan.ui.ListControl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class ListBoxObject extends ListObject{

  private boolean multipleSelections=false;
  /**
   * Chosen item indices, in the order given, used in multiple-selection mode;
   * setMultipleSelections sets this to null when leaving that mode.
   */
  private int[] selectedIndices;

  public ListBoxObject(SheetImpl paramSheetImpl) {
    super(paramSheetImpl);
  }

  /**
   * Reads the user's choice back from the bound control: the whole index list in
   * multiple-selection mode, otherwise ListObject's single-index handling.
   */
  void applyControl(ControlBinding paramControlBinding) throws F1Exception{
    if (multipleSelections){
      setSelections(((ListBox)paramControlBinding.control).getSelectedIndices());
    }
    else
      super.applyControl(paramControlBinding);
  }

  /**
   * Reads the flag under the lock; any throwable, checked or not, is passed on unchanged through
   * rethrow.
   */
  public boolean allowsMultipleSelections()
    throws F1Exception{
    try{
      lock();
      boolean bool;
      try{
        bool = this.multipleSelections;

        return bool;
      }
      finally
      {
        unlock();
      }
    }
    catch (Throwable localThrowable) {
      throw rethrow(localThrowable);
    }
  }

  GRObject copyTo(SheetImpl paramSheetImpl, CopyInfo paramCopyInfo) throws F1Exception{
    GRObject localGRObject=new ListBoxObject(paramSheetImpl);
    localGRObject.copyFrom(this, paramCopyInfo);
    return localGRObject;
  }

  /**
   * Own fields are copied before super.copyFrom. The index array is copied element by element, so
   * the copy never shares it with the source.
   */
  void copyFrom(GRObject paramGRObject, CopyInfo paramCopyInfo)
    throws F1Exception{
    ListBoxObject localListBoxObject=(ListBoxObject)paramGRObject;
    this.multipleSelections=localListBoxObject.multipleSelections;
    if (localListBoxObject.selectedIndices!=null){
      this.selectedIndices=new int[localListBoxObject.selectedIndices.length];
      for (int i=0;i<this.selectedIndices.length;i++)
        this.selectedIndices[i]=localListBoxObject.selectedIndices[i];
    }
    else
      this.selectedIndices=null;
    super.copyFrom(paramGRObject, paramCopyInfo);
  }

  Control createControl(Adapter paramAdapter)
  {
    ListBox localListBox=paramAdapter.createListBox();

    // The mode is set on the new control before populateControl fills it.
    localListBox.setMultipleSelections(this.multipleSelections);

    populateControl(localListBox);

    return localListBox;
  }

  /**
   * Prints the list box with the text of the single selected item, or null text if getItem throws.
   * After setSelections with more than one item, selectedIndex is -1.
   */
  void drawShape(SheetPainter paramSheetPainter,
             ControlBinding paramControlBinding,
             int paramInt1,
             int paramInt2,
             Bounds paramBounds){
    String str=null;
    try{
      str=getItem(this.selectedIndex);
    }
    catch (Exception localException) {
    }
    paramSheetPainter.getAdapter().printListBox(paramSheetPainter.painter, paramInt1, paramInt2, str);
  }

  /**
   * Keeps an index only when it lies from 0 to countItems()-1, otherwise returns -1: with five
   * items, 4 stays 4 and 5 becomes -1.
   */
  short clampIndex(int index) {
    return (short)((index >= 0) && (index < countItems()) ? index : -1);
  }

  /**
   * Makes two passes with the same test: the first counts the values to keep so the result can be
   * sized exactly, and the second copies them. A value is kept when it is -1 or a valid item index
   * and no earlier entry equals it, so with five items [2, 2, 7, -1] gives [2, -1].
   */
  protected int[] sanitizeIndices(int[] indices){
    int m=0;
    for (int i=0;i<indices.length;i++){
      if ((indices[i]==-1)||((indices[i]>=0)&&(indices[i]<countItems()))){
        int j=0;
        for (;j<i;j++)
          if (indices[i]==indices[j])
            break;
        if ((j>=i))
          m++;

      }
    }
    int[] arrayOfInt=new int[m];
    int k=0;
    for (int i=0;i<indices.length;i++){
      if ((indices[i]==-1)||((indices[i]>=0)&&(indices[i]<countItems()))){
        int j=0;
        for (;j<i;j++)
          if (indices[i]==indices[j])
            break;
        if ((j>=i))
          arrayOfInt[(k++)]=indices[i];

      }
    }
    return arrayOfInt;
  }

  /**
   * The inverted property carries the multiple-selection flag, and the index list is written only
   * in that mode.
   */
  protected void writeFormat(ObjectProperties objProps){
    super.writeFormat(objProps);
    objProps.setInverted(this.multipleSelections);
    if (this.multipleSelections)
      objProps.setIndexes(this.selectedIndices);
  }

  /**
   * Multiple-selection mode counts the entries of selectedIndices; single mode counts 1 only when
   * selectedIndex is a valid item.
   */
  public int getSelectionCount()
    throws F1Exception{
    try{
      lock();
      try{
        if (this.multipleSelections){
          int i = this.selectedIndices == null ? 0 : this.selectedIndices.length;
          return i;
        }

        return ((this.selectedIndex >= 0) && (this.selectedIndex < countItems())) ? 1 : 0;
      }
      finally
      {
        unlock();
      }
    }
    catch (Throwable localThrowable) {
      throw rethrow(localThrowable);
    }
  }

  /**
   * Sizes an array by getSelectionCount and fills it; an F1Exception is swallowed and null is
   * returned instead.
   */
  public int[] getSelections()
    throws F1Exception{
    int[] arrayOfInt = null;
    lock();
    try{
      try
      {
        int i = getSelectionCount();

        int[] selections = new int[i];

        getSelections(selections);
        arrayOfInt = selections;
      }
      catch (F1Exception localF1Exception){
      }
    }
    finally  {
      unlock();
    }
    return arrayOfInt;
  }

  /**
   * Throws F1Exception code 2 when the array is shorter than the selection count. In single mode,
   * slot 0 receives selectedIndex whenever the array is not empty, even when the index is -1 and
   * the count is 0.
   */
  public void getSelections(int[] paramArrayOfInt)
    throws F1Exception{
    lock();
    try{
      if (paramArrayOfInt.length < getSelectionCount())
        throw new F1Exception((short)2);
      if (this.multipleSelections){
        for (int i = 0; i < paramArrayOfInt.length && i < this.selectedIndices.length; i++)
          paramArrayOfInt[i] = this.selectedIndices[i];
        return;
      }
      if (paramArrayOfInt.length > 0)
        paramArrayOfInt[0] = this.selectedIndex;
    }
    finally {
      unlock();
    }
  }

  public short getType()
  {
    return (short)104;
  }

  /**
   * During a selecting drag the input kind is set to 12; restoreRect, onDrag and dragAndCommit
   * below skip their ListObject behaviour in that same state.
   */
  boolean hitTestCell(ViewState paramViewState, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, InputHandler paramInputHandler){
    boolean bool = super.hitTestCell(paramViewState, paramInt1, paramInt2, paramInt3, paramInt4, paramBoolean, paramInputHandler);
    if ((paramViewState.isSelecting()) && (paramViewState.isDragging()))
      paramInputHandler.setKind((short)12);
    return bool;
  }

  void restoreRect(ViewState paramViewState,
                  Bounds paramBounds,
                  int paramInt1,
                  int paramInt2){
    if ((!paramViewState.isSelecting()) || (!paramViewState.isDragging()))
      super.restoreRect(paramViewState, paramBounds, paramInt1, paramInt2);
  }

  void onDrag(ViewState paramViewState, int paramInt1, int paramInt2){
    if ((!paramViewState.isSelecting()) || (!paramViewState.isDragging()))
      super.onDrag(paramViewState, paramInt1, paramInt2);
  }

  void dragAndCommit(ViewState paramViewState, int paramInt1, int paramInt2){
    if ((!paramViewState.isSelecting()) || (!paramViewState.isDragging()))
      super.dragAndCommit(paramViewState, paramInt1, paramInt2);
  }

  int readHeader(RecordSource paramRecordSource) throws IOException{
    // Nothing is read unless the source is in format-only mode; 0 is returned otherwise.
    if (!isFormatOnly((SheetContext)paramRecordSource))
      return 0;
    int index = super.readHeader(paramRecordSource, false);
    // an index equal to the item count marks a stored list of selected indices
    if (this.selectedIndex == countItems()){
      this.multipleSelections = true;
      this.selectedIndex = -1;
      // The stored list is a count followed by that many unsigned 16-bit indices, matching
      // writeHeader.
      this.selectedIndices = new int[paramRecordSource.readUnsignedShort()];
      for (int j = 0; j < this.selectedIndices.length; j++)
        this.selectedIndices[j] = paramRecordSource.readUnsignedShort();
    }
    else{
      // A stored single index that is out of range becomes -1.
      this.selectedIndex = clampIndex(this.selectedIndex);
    }
    return index;
  }

  void selectCurrentItem(ListControl paramListControl){
    if (this.multipleSelections)
      ((ListBox)paramListControl).setSelectedIndices(this.selectedIndices);
    else
      super.selectCurrentItem(paramListControl);
  }

  public void readFormat(ObjectProperties objProps){
    if (!acceptsFormat(objProps)) return;
    lock();
    try{
      // update(true) runs before and after the properties are applied. Format item 1022 sets the
      // mode, and in multiple-selection mode item 1021 replaces the indices with their sanitized
      // form. Any throwable is swallowed.
      update(true);
      super.readFormat(objProps);
      if (hasFormatItem(objProps, (short)1022))
        setMultipleSelections(objProps.isInverted());
      if ((this.multipleSelections) && (hasFormatItem(objProps, (short)1021)))
        this.selectedIndices = sanitizeIndices(objProps.getIndexes());
      update(true);
    }
    catch (Throwable localThrowable) {
    }
    finally{
    unlock();
    }
  }

  /**
   * Switching on carries a valid single selection over as a one-element list, or starts an empty
   * list; switching off drops the list. When the mode is unchanged nothing happens, and no update
   * is queued.
   */
  public void setMultipleSelections(boolean paramBoolean) throws F1Exception{
    lock();
    try{
      if (this.multipleSelections != paramBoolean){
        this.multipleSelections = paramBoolean;
        if (paramBoolean){
          if ((this.selectedIndex >= 0) && (this.selectedIndex < countItems())){
            this.selectedIndices = new int[1];
            this.selectedIndices[0] = this.selectedIndex;
          }
          else{
            this.selectedIndices = new int[0];
          }
        }
        else
          this.selectedIndices = null;
        queueUpdate();
      }
    }
    finally {
      unlock();
    }
  }

  public void setSelections(int[] selections)throws F1Exception{
    int i5 = 0;
    short i8 = -1;
    lock();
    try{
      // The switch to multiple-selection mode happens before validation, so it stays in effect
      // even if an F1Exception is thrown below.
      if (!this.multipleSelections)
        setMultipleSelections(true);
      if ((selections == null) || (selections.length == 0)){
        if ((this.selectedIndices != null) && (this.selectedIndices.length == 0))
          i5 = 1;
        else{
          i5 = this.selectedIndices == null ? 1 : 0;
          this.selectedIndices = new int[0];
          i8 = -1;
        }
      }
      else{
        // i5 stays 1 only when the request equals the current list element by element, in the same
        // order; then nothing else changes. Any index out of range, or repeated, throws
        // F1Exception code 2.
        i5 = (this.selectedIndices != null) &&
          (selections.length == this.selectedIndices.length) ? 1 : 0;
        int i6;
        for (i6 = 0; i6 < selections.length; i6++){
          if ((selections[i6] < 0) || (selections[i6] >= countItems()))
            throw new F1Exception((short)2);
          for (int i7 = 0; i7 < i6; i7++)
            if (selections[i6] == selections[i7])
              throw new F1Exception((short)2);
          if (i5 != 0)
            i5 = !(selections[i6] != this.selectedIndices[i6]) ? 1 : 0;
        }
        if (i5 == 0){
          if ((this.selectedIndices == null) || (this.selectedIndices.length != selections.length))
            this.selectedIndices = new int[selections.length];
          for (i6 = 0; i6 < selections.length; i6++)
            this.selectedIndices[i6] = selections[i6];
          // selectedIndex becomes the lone index of a one-element list, or -1 otherwise; then the
          // workbook is told of the change and an update is queued.
          i8 = (short)(selections.length <= 1 ? selections[0] : -1);
        }
      }
      if (i5 == 0){
        applyIndex(i8,false);
        this.selectedIndex = (short)i8;
        this.sheet.book.controlChanged(this);
        queueUpdate();
      }
    }
    finally {
      unlock();
    }
  }

  /**
   * In multiple-selection mode a valid index becomes a one-element selection and anything else
   * clears the selection. Single mode defers to ListObject, and only when the index changes.
   */
  public void setValue(int paramInt)
    throws F1Exception{
    lock();
    try{
      if ((this.multipleSelections) || (paramInt != this.selectedIndex)){
        if (this.multipleSelections){
          int[] arrayOfInt;
          if ((paramInt >= 0) && (paramInt < countItems())){
            arrayOfInt = new int[1];
            arrayOfInt[0] = paramInt;
          }
          else{
            arrayOfInt = new int[0];
          }
          setSelections(arrayOfInt);
        }
        else {
          super.setValue(paramInt);
        }
      }
    }
    finally {
      unlock();
    }
  }

  /**
   * Pushes the current mode into every bound list box before the ListObject refresh.
   */
  protected void refreshNow(){
    lock();
    try{
      for (ControlBinding cb = this.entries; cb != null; cb = cb.nextEntry)
        ((ListBox)cb.control).setMultipleSelections(this.multipleSelections);
      super.refreshNow();
    }
    finally {
      unlock();
    }
  }

  /**
   * Returns false without writing anything outside format-only mode. In multiple-selection mode
   * the index list follows the header as a count and then each index as a short.
   */
  protected boolean writeHeader(BiffWriter paramBiffWriter) throws IOException{
    if (isFormatOnly((SheetContext)paramBiffWriter)){
      // in multiple selection mode the item count is written in place of the index
      int i = this.multipleSelections ? countItems() : this.selectedIndex;
      if (super.writeHeader(paramBiffWriter, i)){
        if ((this.multipleSelections) && (this.selectedIndices != null)){
          paramBiffWriter.writeShort((short)this.selectedIndices.length);
          for (int j = 0; j < this.selectedIndices.length; j++)
            paramBiffWriter.writeShort((short)this.selectedIndices[j]);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Casting to the type variable lets any Throwable, checked ones included, leave a method that
   * declares only F1Exception. The RuntimeException return type is never produced; it only lets
   * callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
