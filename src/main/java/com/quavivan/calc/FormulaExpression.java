package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetView;

public class FormulaExpression extends Base implements SheetView {
    public FormulaToken head;
    // bit 0: volatile, bit 2: holds SUBTOTAL (an array formula is one with an anchor head)
    public short flags;

    /**
     * Returns this same expression when there is no target book, or when copying is optional and
     * no token is volatile for the input; otherwise returns a copy interned by the target book's
     * engine.
     */
    public SheetView copyFor(CopyContext input) {
        if (input.fromBook == null) {
            return this;
        }
        // When copying is optional, only a token that is volatile for this input forces a copy;
        // the loop assumes head is not null.
        if (!input.isDifferentCalcEngine()) {
            FormulaToken node = head;
            do {
                if (node.isVolatile(input)) {
                    return ((CalcEngine) input.fromBook.calcEngine()).internFormula(copyTokens(input));
                }
            } while ((node = node.next) != null);
            return this;
        }
        return ((CalcEngine) input.fromBook.calcEngine()).internFormula(copyTokens(input));
    }

    /**
     * Copies every token against ctx; the result keeps the source flags and is not interned.
     */
    FormulaExpression copyTokens(CopyContext ctx) {
        FormulaExpression out = new FormulaExpression();
        out.copyFrom(this, ctx);
        return out;
    }

    void copyFrom(FormulaExpression src, CopyContext ctx) {
        FormulaToken head = src.head;
        FormulaToken result = this.head = head.copy(ctx);
        // Builds the copied chain in source order, so each new token is linked behind the last one
        // copied.
        for (FormulaToken cur = head; (cur = cur.next) != null; ) {
            FormulaToken dup = cur.copy(ctx);
            // tokens already copied may still point at the original; redirect them to the copy
            for (FormulaToken prev = this.head; prev != null; prev = prev.next) {
                prev.replaceNext(cur, dup);
            }
            result.next = dup;
            result = dup;
        }
        this.flags = src.flags;
    }

    /**
     * Compares the low 15 bits of flags, then the tokens pairwise; chains of different length are
     * never equal.
     */
    final boolean sameAs(FormulaExpression that) {
        if ((this.flags & 32767) != (that.flags & 32767)) {
            return false;
        }
        FormulaToken n2 = that.head;
        FormulaToken n1 = this.head;
        while (n1 != null) {
            if (n2 == null) return false;
            if (!n1.sameAs(n2)) {
                return false;
            }
            n1 = n1.next;
            n2 = n2.next;
        }
        return n2 == null;
    }

    /**
     * Throws ClassCastException for any object that is not a FormulaExpression.
     */
    public boolean equals(Object obj) {
        return this.sameAs((FormulaExpression) obj);
    }

    public int getFirstCol() {
        return head.getCol1();
    }

    public int getLastCol() {
        return head.getCol2();
    }

    public int getFirstRow() {
        return head.getRow1();
    }

    public int getLastRow() {
        return head.getRow2();
    }

    /**
     * Recomputes flags as the OR of every token's class bits; an empty chain gives 0.
     */
    void updateFlags() {
        short acc = 0;
        FormulaToken tok = this.head;
        while (tok != null) {
            acc |= tok.getPtgClass();
            tok = tok.next;
        }
        this.flags = acc;
    }

    public boolean isLocked() {
        return isSimpleRef();
    }

    /**
     * Folds token hashes with multiplier 31, so three tokens give ((h1*31)+h2)*31+h3; needs a
     * non-null head.
     */
    public int hashCode() {
        FormulaToken tok = this.head;
        int hash = tok.hashCode();
        while ((tok = tok.next) != null) {
            hash = hash * 31 + tok.hashCode();
        }
        return hash;
    }

    public int getType() {
        return this.flags;
    }

    public boolean isEmpty() {
        return this.head == null;
    }

    public boolean isVolatile() {
        return ((this.flags & 1) != 0);
    }

    public boolean isSimpleRef() {
        return ((this.head).type == 1);
    }

    /**
     * Only valid when head is an CellRef (the anchor token); columns are narrowed to short.
     */
    public void evaluate(com.f1j.spreadsheet.CalcEngine engine, int r1, int c1, int r2, int c2) {
        CellRef ref = (CellRef) this.head;
        CalcEngine eng = (CalcEngine) engine;
        // the table is keyed by this formula, so re-insert it after its contents change
        boolean tracked = eng.formulaTable.remove(this) != null;
        ref.rowIndex = r1;
        ref.colIndex = (short) c1;
        ref.lastRow = r2;
        ref.sheetIndex = (short) c2;
        if (tracked) {
            eng.formulaTable.put(this, this);
        }
    }

    /**
     * The book marks the formulas it holds in use through this hook of ListEntry.
     */
    public void updateMoved() {
        reset();
    }

    /**
     * Token state is cleared only when this expression itself reports state: a formula still
     * marked deleted by the engine's sweep is marked in use, and so are the names its tokens use.
     */
    public void reset() {
        if (this.isDeleted()) {
            super.markMoved();
            FormulaToken tok = this.head;
            while (tok != null) {
                tok.clearState();
                tok = tok.next;
            }
        }
    }

    /**
     * Braces mark a simple reference and brackets anything else, for example "{...}" against
     * "[a,b]".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(isSimpleRef() ? '{' : '[');
        FormulaToken tok = this.head;
        while (tok != null) {
            if (tok != this.head) {
                sb.append(',');
            }
            sb.append(Base.getPtgName((short) tok.type));
            tok = tok.next;
        }
        sb.append(isSimpleRef() ? '}' : ']');
        return sb.toString();
    }
}
