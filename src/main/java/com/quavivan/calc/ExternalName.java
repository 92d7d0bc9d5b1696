package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.Group;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;

/**
 * Externally defined names include evaluation functions and
 * remote named ranges.
 */
class ExternalName extends ListEntry {
    String text;
    boolean isLocal;
    /**
     * The defined name this name resolves to in a loaded book.
     */
    DefinedName externalRef;
    /**
     * The formula bound to this name; carried over through the copy context.
     */
    FormulaExpression binding;
    /**
     * The add-in function the name resolves to, if any.
     */
    FormulaFunction target;
    int sheetIndex = -1;

    public Obj clone(CopyInfo ctx) {
        ExternalName info = new ExternalName();
        info.copy(this, ctx);
        return info;
    }

    /**
     * See if two names should be considered the same.
     */
    public int compare(Obj obj) {
        ExternalName name = (ExternalName) obj;

        if (!text.equalsIgnoreCase(name.text) || isLocal != name.isLocal || sheetIndex != name.sheetIndex) {
            return 1;
        }
        return 0;
    }

    /**
     * Copy the internals of another name.
     */
    public void copy(Obj obj, CopyInfo ctx) {
        ExternalName name = (ExternalName) obj;

        isLocal = name.isLocal;
        externalRef = null;
        text = name.text;
        sheetIndex = name.sheetIndex;
        binding = name.binding == null ? null : (FormulaExpression) name.binding.copyFor((CopyContext) ctx);
    }

    void init(Group ctx, String text, boolean isExternal, ExternalBook book2) {
        this.text = text;
        isLocal = isExternal;
        resolve(ctx, book2);
    }

    /**
     * The external name is resolved differently depending on whether the
     * book is internal (add-in functions) or an external book (defined names).
     */
    void resolve(Group ctx, ExternalBook book2) {
        if (book2.isInternal) {
            for (int i = 1; i <= 2; i++) {
                if ((target = FormulaFunction.lookupFunction(FunctionNameIndex.get(ctx, ctx.getLcid()), text, ctx)) != null) {
                    return;
                }
                // Don't attempt to load more than once.
                //
                if (book2.loadAttempted) {
                    return;
                }
                try {
                    book2.loadAttempted = true;
                    // Making the add-in class lets it register its functions; a class that is
                    // not a function is neither initialised nor made.
                    Class c = Class.forName(text, false, ExternalName.class.getClassLoader());
                    if (FormulaFunction.class.isAssignableFrom(c)) {
                        c.newInstance();
                    }
                } catch (Throwable t) {
                    return;
                }
            }
            return;
        }
        externalRef = null;
        BookImpl book = book2.book;
        if (book != null) {
            SheetImpl sheet = null;
            if (sheetIndex >= 0) {
                sheet = book.sheets[sheetIndex];
            }
            externalRef = book2.book.lookupDefinedNameInSheet(text, sheet);
        }
    }
}
