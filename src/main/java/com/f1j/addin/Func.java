/*
 * Connects add-in functions to the formula engine. The constructor passes fixed registration
 * settings to FormulaFunction. evaluate(EvalContext, int) records the argument count, runs the
 * add-in's own evaluate, and turns any Throwable into error code 7 on the context's result.
 */
package com.f1j.addin;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaFunction;

public abstract class Func extends FormulaFunction {
    protected Func(String str, int i, int j) {
        super(str, -1, true, 255, i, j);
    }

    protected abstract void evaluate(FuncContext funccontext) throws Throwable;

    public void evaluate(EvalContext evalcontext, int i) {
        try {
            evalcontext.argumentCount = i;
            // The cast picks the add-in's evaluate(FuncContext) over FormulaFunction's
            // evaluate(EvalContext); EvalContext is a FuncContext.
            evaluate((FuncContext) evalcontext);
        }catch(Throwable throwable) {
            evalcontext.top.setError((short)7);
        }
    }

    public void setReferenceArgument(int i) {
        // Add-in argument indexes are shifted by one here, so index 0 marks position 1.
        setArgumentType(i + 1, (short) 32);
    }
}
