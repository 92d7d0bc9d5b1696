/*
 * Radio-button graphical object of type 12. It builds a native radio control, or paints one, from
 * its label and selected state, and copies itself to another sheet. It reads its label and state
 * from a record. Checking it unchecks the other radio buttons in the group returned by getFillRef.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.elrevia.paint.Bounds;
import com.quavivan.ui.Control;
import com.quavivan.ui.CheckableControl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class RadioButtonObject
   extends CheckBoxCell
{
   public RadioButtonObject(SheetImpl sheet)
   {
      super(sheet);

   }

   /**
    * A new object on the target sheet receives this one's fields through copyFrom with the given
    * copy info.
    */
   GRObject copyTo(SheetImpl sheet, CopyInfo copyInfo)
      throws F1Exception
   {
      GRObject obj = new RadioButtonObject(sheet);
      obj.copyFrom(this, copyInfo);
      return obj;
   }
   Control createControl(Adapter adapter)
   {
      CheckableControl control = adapter.createRadioButton();
      control.setLabel(this.label);
      control.setSelected(this.selected);
      return control;
   }
   void drawShape(SheetPainter ctx, ControlBinding binding, int top, int left, Bounds clip)
   {
      Adapter adp = ctx.getAdapter();
      adp.printRadioButton(ctx.painter, top, left, this.label, this.selected);
   }
   
   /**
    * Returns the type of this object
    * 
    * @return the short corresponding to the object's type
    */
   public short getType()
   {
      return 12;
   }
   
   /**
    * Returns 0 without reading when exporting binary while parsing; in format-only mode it reads
    * only the record fields. Otherwise it reads the parent header, skips 0x2C bytes, reads a named
    * record and skips two blocks. It then reads the label and a 16-bit flag, where any nonzero
    * value means selected.
    */
   int readHeader(RecordSource source)
      throws IOException
   {
      if (isExportingBinary((SheetContext)source) && source.parsing)
         return 0;
      if (isFormatOnly((SheetContext)source))
         return readRecordFields(source);

      int units = super.readHeader(source);
      source.skip(0x2C);
      readNamedRecord(source);

      skipBlock(source);
      skipBlock(source);
      label = readString(source);
      selected = (source.readUnsignedShort() != 0);
      return units;
   }
   
   /**
    * Runs under the object lock, which is released in finally even if a call throws. Unchecking
    * leaves the rest of the group untouched. Checking first clears every other type-12 member, and
    * each of those nested calls also commits the group value. It then sets this button and commits
    * the group's cell value.
    */
   public void setChecked(boolean setit) throws F1Exception
   {
      lock();
      try 
      {
         GroupBoxObject grp = (GroupBoxObject) getFillRef();
         // checking this button unchecks the other radio buttons of its group
         if (setit && grp!= null) 
         {
            for (int i=0;i<grp.getNumObjects();i++)
            {
               GRObject anobj = grp.getObject(i);
               if (anobj.getType()==12)
               {
                  if (anobj != this)
                  {
                     RadioButtonObject rbo = (RadioButtonObject)anobj;
                     rbo.setChecked(false);
                  }
               }
            }
         }
         super.setChecked(setit);
         if (grp != null)
            grp.commitCellValue();
      }
      finally 
      {
         
         unlock();
      }
   }
   
}
