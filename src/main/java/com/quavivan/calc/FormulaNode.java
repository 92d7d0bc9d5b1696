/*
 * A formula token tied to a FormulaFunction, with no argument count of its own. Evaluation,
 * rendering and the class and flag queries all defer to the function, and write emits three bytes:
 * the type byte and the function's two-byte code.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

public class FormulaNode extends FormulaToken {
   public FormulaFunction function;

   public FormulaNode(FormulaFunction function, short type, int index) {
      super(type, index);
      this.function = function;
   }

   public FormulaToken copy(CopyContext context) {
      return new FormulaNode(this.function, (short)super.type, super.index);
   }

   /**
    * Equal only when the base fields match and both tokens point to the same function object.
    */
   public boolean sameAs(FormulaToken token) {
      if (!super.sameAs(token)) {
         return false;
      } else {
         FormulaNode other = (FormulaNode)token;
         return this.function == other.function;
      }
   }

   public FormulaToken evaluate(EvalContext context) {
      this.function.evaluate(context);
      return this.next;
   }

   public short getPtgClass() {
      return this.function.getOptionFlags();
   }

   public int getXti() {
      return this.function.getExtraFlags();
   }

   public int getSheet() {
      return this.function.getFlags();
   }

   /**
    * Folds in the function code, so tokens that sameAs treats as equal also get the same hash from
    * this part.
    */
   public int hashCode() {
      int hash = super.hashCode();
      hash = hash * 31 + this.function.getFunctionCode();
      return hash;
   }

   /**
    * With no count of its own, the node renders using the function's minArgs as its argument
    * count.
    */
   public void render(FormulaText text) {
      text.bufferIndex = this.function.formatFormula(text, (this.function).minArgs, text.bufferIndex);
   }

   public void write(BiffWriter writer) {
      writer.writeUnsignedByte((short)super.type);
      writer.writeWord(this.function.getFunctionCode());
   }
}
