/*
 * Keeps one formatted text buffer for an in-progress edit and moves it between text fields. When
 * the active field changes, setActiveField first commits the old field into the buffer, with its
 * selection, and then restoreText copies the buffer into the new field. Formatted fields exchange
 * the whole buffer, and plain fields exchange only its text. A multi-font area is created lazily
 * by ensureArea, kept in step with the cell field, and dropped by releaseArea.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.TextStyle;
import com.elrevia.paint.Font2;
import com.elrevia.paint.FormattedText;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.CellTextField;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

class CellEditor
   extends Obj
{
   TextComponent2 cellField;
   TextComponent2 activeField;
   private ViewState owner;
   /**
    * Holds the edit's text and formatting between fields: commit fills it from the active field,
    * and restoreText copies it out.
    */
   private FormattedText editBuffer;
   private CellTextField multiFontArea;
   boolean editing;
   private TextComponent2 previousField;
   boolean dirty;
   boolean committing;
   BorderSet textFormat;
   int selectionStart;
   int selectionEnd;
   int lastRow;
   int lastCol;
   boolean[] activeSheets;
   int editIndex;

   CellEditor(ViewState owner)
   {
      this.owner = owner;
      textFormat = new BorderSet(owner.getBookState());
      editBuffer = new FormattedText();
   }

   /**
    * Creates the area only on the first call. Later calls return the existing area and ignore both
    * arguments, so onActive is attached at most once. The owner listens to both the area and
    * onActive.
    */
   CellTextField ensureArea(TextComponent2 onActive, int cellFormat)
   {
      if (multiFontArea == null)
      {
         multiFontArea = createArea(null, cellFormat);
         multiFontArea.setWantsMouseEvents(false);
         multiFontArea.addListener(owner);
         if (onActive != null)
         {
            multiFontArea.addComponent(onActive);
            onActive.addListener(owner);
         }
      }
      return multiFontArea;
   }

   /**
    * Returns tf unchanged when one is given; only a null tf makes the view's adapter build a new
    * area with fmt.
    */
   CellTextField createArea(CellTextField tf, int fmt)
   {
      if (tf == null)
         tf = getView().getAdapter().createMultiFontTextArea(fmt);
      return tf;
   }

   /**
    * Clearing the field lets the next ensureArea build a fresh area.
    */
   void releaseArea()
   {
      if (multiFontArea != null)
      {
         multiFontArea.removeListener(owner);
         multiFontArea.release();
         multiFontArea = null;
      }
   }

   CellTextField getArea()
   {
      return multiFontArea;
   }

   TextBuffer getText()
   {
      return editBuffer.getText();
   }

   TextStyle getOptions()
   {
      return editBuffer.getParagraph();
   }

   View getView()
   {
      return owner.view;
   }

   /**
    * Needs both the editing flag and an active field.
    */
   boolean isEditing()
   {
      if (editing && activeField != null)
         return true;
      return false;
   }

   /**
    * The cell counts as being edited whether the in-cell field or the multi-font area is active.
    */
   boolean isEditingCell()
   {
      if (isEditing() &&
          (activeField == cellField || activeField == multiFontArea))
         return true;
      return false;
   }

   /**
    * Only the first character is checked, so "=A1" counts as a formula and " =A1" does not.
    */
   boolean isFormulaInput()
   {
      if (isEditingCell() && activeField.charAt(0) == '=')
         return true;
      return false;
   }

   /**
    * Compares the live field with the last committed buffer. A hidden or absent field has nothing
    * pending, and differing text is pending. Otherwise, when a multi-font area exists, differing
    * style runs are also pending.
    */
   boolean hasPendingEdit()
   {
      if (activeField == null || !activeField.isShowing())
         return false;
      if (!getText().contentEquals(activeField.getText()))
         return true;
      if (multiFontArea == null)
         return false;
      if (getOptions().isSameAs(multiFontArea.getRuns()))
         return false;
      return true;
   }

   /**
    * Returns false when nothing changes. The area's inner editor is mapped to the area itself, so
    * focusing either one counts as the same field. The old field is committed before the switch,
    * so its text and selection reach the buffer that restoreText then copies into the new field.
    */
   boolean setActiveField(TextComponent2 newActive)
   {
      if (multiFontArea != null &&
          newActive == multiFontArea.getEditor())
         newActive = multiFontArea;
      if (newActive == activeField)
         return false;
      if (activeField != null)
      {
         previousField = activeField;
         commit();
      }
      activeField = newActive;
      if (newActive != null)
      {
         restoreText(newActive);
         newActive.addListener(owner);
      }
      return true;
   }

   /**
    * Resets the buffer to empty text with the given font and style index 1, and sets the justified
    * flag through setEditable.
    */
   void startEdit(Font2 font)
   {
      setText("");
      setFormat(font);
      endUpdate(1);
      setEditable(true);
   }

   void setFormat(Font2 font)
   {
      editBuffer.setFont(font);
   }

   void endUpdate(int index)
   {
      editBuffer.setStyle(index);
   }

   void setOptions(TextStyle options)
   {
      if (options != null)
         editBuffer.setParagraph(options);
   }

   void setText(String text)
   {
      editBuffer.setPlainText(text);
   }

   void setAlignment(int align)
   {
      editBuffer.setSpacing(align);
   }

   void setEditable(boolean editable)
   {
      editBuffer.setJustified(editable);
   }

   /**
    * The cell's word-wrap flag (CellFormat2.useFont) wraps the edited text.
    */
   void setUseFont(boolean wrap)
   {
      editBuffer.setWordWrap(wrap);
   }

   public String toString()
   {
      return super.toString();
   }

   /**
    * Does nothing when the active field is absent or hidden, leaving the buffer and the saved
    * selection as they were. While the cell field is active and a multi-font area exists, the
    * buffer is taken from the area rather than from the plain cell text, so the style runs are
    * kept.
    */
   void commit()
   {
      if (activeField == null || !activeField.isShowing())
         return;
      if (activeField == cellField)
      {
         if (multiFontArea == null)
         {
            editBuffer.setPlainText(cellField.getText());
         }
         else
         {
            multiFontArea.populateRequest(editBuffer);
         }
      }
      else if (activeField == multiFontArea)
      {
         multiFontArea.populateRequest(editBuffer);
      }
      else if (activeField instanceof CellTextField)
      {
         CellTextField ctf = (CellTextField)activeField;
         ctf.populateRequest(editBuffer);
      }
      else
      {
         editBuffer.setPlainText(activeField.getText());
      }
      // The selection is saved so restoreText can put it back in the next field.
      selectionStart = activeField.getSelectionStart();
      selectionEnd = activeField.getSelectionEnd();
   }

   void restoreText(TextComponent2 toField)
   {
      if (toField instanceof CellTextField)
      {
         ((CellTextField)toField).applyRequest(editBuffer);
      }
      else
      {
         toField.setCheckedText(editBuffer.getPlainText());
      }
      // The selection saved by the last commit is reapplied, whatever field it came from.
      toField.select(selectionStart, selectionEnd);
      // Keeps the multi-font area in step when the plain cell field takes the text.
      if (toField == cellField && multiFontArea != null)
      {
         multiFontArea.applyRequest(editBuffer);
      }
   }

   /**
    * Once a field has been replaced, only the previous field decides; before any switch, the
    * active field must be the cell field.
    */
   boolean isPreviousCell()
   {
      if (previousField == null)
      {
         if (activeField == null || activeField != cellField)
            return false;
      }
      else
      {
         if (previousField != cellField)
            return false;
      }
      return true;
   }
}
