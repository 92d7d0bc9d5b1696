/*
 * Declares what an add-in function sees while it runs: indexed argument access, the argument
 * count, and return-value setters for short, double, String, StringBuffer and boolean results.
 */
package com.f1j.addin;

public interface FuncContext {
    public abstract void setReturnValue(short word0);

    public abstract void setReturnValue(double d);

    public abstract void setReturnValue(String s);

    public abstract void setReturnValue(StringBuffer stringbuffer);

    public abstract void setReturnValue(boolean flag);

    public abstract Value getArgument(int i);

    public abstract int getArgumentCount();
}
