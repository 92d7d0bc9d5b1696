package com.f1j.io;

import java.io.IOException;

/**
*
* The CharSource of an input reader
*
*/
   
public abstract class CharSource {
    
    /**
    *
    * Returns the next character, or 0 at the end
    */
    public abstract char read();

    /**
    *
    * @exception IOException
    */
    public abstract void reset() throws java.io.IOException;
}
