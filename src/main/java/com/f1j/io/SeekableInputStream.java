package com.f1j.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that can also move its read position.
 */
public abstract class SeekableInputStream extends InputStream {

    /**
     *
     * @param index the position to move to
     * @exception IOException
     */
    public abstract void seek(long index) throws IOException;
}
