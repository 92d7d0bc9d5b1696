/*
 * Like FormulaNode, but with an explicit argument count. evaluate and render pass the count to the
 * function, and write places it between the type byte and the function code, making four bytes in
 * all.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

public class ParseToken extends FormulaToken {
   /**
    * Held as a byte, so counts above 127 read back as negative.
    */
   public byte argCount;
   public FormulaFunction function;

   public ParseToken(FormulaFunction function, int argCount, short type, int index) {
      super(type, index);
      this.function = function;
      this.argCount = (byte)argCount;
   }

   public FormulaToken copy(CopyContext context) {
      return new ParseToken(this.function, this.argCount, (short)super.type, super.index);
   }

   /**
    * Besides the base fields, requires both the same function object and the same argument count.
    */
   public boolean sameAs(FormulaToken token) {
      if (!super.sameAs(token)) {
         return false;
      } else {
         ParseToken other = (ParseToken)token;
         return this.function != other.function ? false : this.argCount == other.argCount;
      }
   }

   public FormulaToken evaluate(EvalContext context) {
      this.function.evaluate(context, this.argCount);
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
    * Folds in the function code and the count, the two fields that sameAs adds to the base
    * comparison.
    */
   public int hashCode() {
      int hash = super.hashCode();
      hash = hash * 31 + this.function.getFunctionCode();
      hash = hash * 31 + this.argCount;
      return hash;
   }

   public void render(FormulaText text) {
      text.bufferIndex = this.function.formatFormula(text, this.argCount, text.bufferIndex);
   }

   /**
    * When biff8 is clear, function code 70 with more than one argument sets writer.overflow; the
    * token is written in full anyway.
    */
   public void write(BiffWriter writer) {
      short functionCode = this.function.getFunctionCode();
      if (!writer.biff8) {
         switch(functionCode) {
         case 70:
            if (this.argCount > 1) {
               writer.overflow = true;
            }
         }
      }

      writer.writeUnsignedByte((short)super.type);
      writer.writeByte(this.argCount);
      writer.writeWord(functionCode);
   }
}
