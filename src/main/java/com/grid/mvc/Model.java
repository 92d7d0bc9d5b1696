package com.grid.mvc;

import com.elrevia.util.Group;

public interface Model {
   
    public abstract Group getGroup ();
   
    public abstract boolean hasLock ();
   
    public abstract void getLock ();

    public abstract void releaseLock ();


    public abstract int unwindLock ();

    public abstract void rewindLock (int count);
   
}
