package com.grid.mvc;

import com.elrevia.util.Group;
import com.elrevia.util.TextBuffer;

public interface Model {
   
    public abstract Group getGroup ();
   
    public abstract boolean hasLock ();
   
    public abstract void getLock ();

    public abstract void releaseLock ();


    public abstract int unwindLock ();

    public abstract void rewindLock (int count);

    /**
     * Flags for each character of the text, for line breaking (TextLayout asks its model).
     */
    public abstract int[] charFlags (TextBuffer text);
   
}
