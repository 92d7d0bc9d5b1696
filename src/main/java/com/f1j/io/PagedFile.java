/*
 * Presents one compound-document stream as bytes over a chain of sectors, or mini sectors when
 * mini is set, through a one-block buffer. The position is baseOffset + bufferPos, seekBlock walks
 * the FAT or mini FAT to a block, and sector -2 means none. ensureCapacity grows size and pads
 * blocks, but sectors are allocated only when flushBuffer writes a dirty block. A mini stream
 * reaching miniCutoff moves to regular sectors, and close stores size and start sector in the
 * entry.
 */
package com.f1j.io;

import java.io.EOFException;
import java.io.IOException;

public class PagedFile {
    BiffFile storage;
    CellText entry;
    PagedFile nextStream;
    boolean mini;
    /**
     * Byte length, or -1 for no limit, where only the chain marks the end.
     */
    int size;
    int blockSize;
    int blockShift;
    int startSector;
    /**
     * currentSector belongs to block blockIndex, prevSector is the last one allocated here,
     * loadedSector the one whose bytes are in buffer.
     */
    int currentSector;
    int prevSector;
    int blockIndex;
    int baseOffset;
    boolean dirty;
    int bufferPos;
    int bufferLimit;
    int loadedSector;
    byte fillByte;
    byte[] buffer;
    byte[] scratch;

    PagedFile(BiffFile storage, CellText entry, int startSector, int size, boolean mini, int fillByte)
            throws java.io.IOException {
        this.storage=storage;
        this.entry=entry;
        this.mini=mini;
        this.fillByte=(byte)fillByte;
        // buffer is sector-sized even for mini blocks, since relocate reuses it for regular ones.
        buffer=new byte[blockSize=storage.sectorSize];
        blockShift=storage.sectorShift;

        if(mini){
            blockSize=storage.miniSectorSize;
            blockShift=storage.miniSectorShift;
        }

        this.size=size;
        this.startSector=currentSector=startSector;
        prevSector=loadedSector=-2;
        scratch=new byte[4];
        seek(0);
    }

    /**
     * Unlinking happens even if writing fails, and nulling storage makes a second close do
     * nothing.
     */
    public void close() throws java.io.IOException {

        if(storage != null){

            try{
                flushBuffer();

                if(entry != null)
                    entry.saveWithIndices(storage, size, startSector);
            }finally{
                storage.unlinkStream(this);
                storage=null;
                entry=null;
            }
        }
    }

    /**
     * Reads the whole content, frees the mini chain and writes it back as regular sectors.
     */
    void relocate() throws java.io.IOException {
        getPosition();
        byte[] oldBuffer=new byte[size];
        seek(0);
        read2(oldBuffer, 0, oldBuffer.length);
        reset();
        mini=false;
        blockSize=storage.sectorSize;
        blockShift=storage.sectorShift;
        write2(oldBuffer, 0, oldBuffer.length);
    }

    public void reset() throws java.io.IOException {
        storage.freeChain(mini, startSector);
        prevSector=loadedSector=currentSector=startSector=-2;
        mini=true;
        bufferLimit=bufferPos=baseOffset=blockIndex=size=0;
        dirty=false;
    }

    /**
     * A regular block without a sector gets one chained after prevSector, or as the first; a new
     * mini block is appended and linked by appendData.
     */
    public void flushBuffer() throws java.io.IOException {

        if(dirty){

            if(!mini){

                if(loadedSector == -2){
                    int sector=storage.allocateChain(this, prevSector);
                    loadedSector=currentSector=prevSector=sector;
                }

                storage.writeSector(loadedSector, buffer);
            }else if(loadedSector == -2)
                loadedSector=currentSector=storage.appendData(this, buffer);
            else
                storage.writeMiniSector(loadedSector, buffer);

            dirty=false;
        }
    }

    public SeekableInputStream asInputStream() {
        return new SeekableInputStream() {
            private final PagedFile owner=PagedFile.this;

            public int read() throws java.io.IOException {
                return owner.readByte();
            }

            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return owner.read2(b, off, len);
            }

            public void seek(long offset) throws java.io.IOException {
                if(!owner.seek(offset))
                    throw new EOFException();
            }
        };
    }

    public SeekableOutputStream asOutputStream() {
        return new SeekableOutputStream() {
            private final PagedFile owner=PagedFile.this;

            public long position() {
                return owner.getPosition();
            }

            public void seek(long offset) throws java.io.IOException {
                if(!owner.seek(offset))
                    throw new EOFException();
            }

            public void write(int b) throws java.io.IOException {
                owner.writeByte(b);
            }

            public void write(byte[] b, int off, int len) throws java.io.IOException {
                owner.write2(b, off, len);
            }
        };
    }

    public long getPosition() {
        return baseOffset + bufferPos;
    }

    /**
     * Past the end, size grows only to the end of the bytes written in this block, padded with
     * fillByte; an unbounded stream pads the whole block. Example: size 100, position 100, 50
     * bytes in a 512-byte block makes size 150.
     */
    void ensureCapacity(int bytesToWrite) throws java.io.IOException {
        int position;

        if(bytesToWrite > 0){
            position=(int)getPosition();
            int newPosition=position + bytesToWrite;

            // a mini stream reaching the cutoff moves to regular sectors
            if(mini && newPosition >= storage.miniCutoff){
                // relocate leaves the position at the end, so the old one is restored.
                relocate();
                seek(position);
            }

            if(bufferPos == blockSize)
                nextBlock();

            if(currentSector == -2 && newPosition > baseOffset + bufferLimit ||
                    size >= 0 && newPosition > size){
                int limit=bufferLimit;

                if(size >= 0){
                    if(limit - bufferPos < bytesToWrite)
                        if((limit=bufferPos + bytesToWrite) > blockSize)
                            limit=blockSize;

                    size=baseOffset + limit;
                }else
                    limit=blockSize;

                while(bufferLimit < limit)
                    buffer[bufferLimit++]=(byte)fillByte;

                storage.headerDirty=true;
            }

            dirty=true;
        }
    }

    public int readByte() throws java.io.IOException {

        if(bufferPos < bufferLimit)
            return buffer[bufferPos++] & 0xff;

        nextBlock();

        if(bufferPos < bufferLimit)
            return buffer[bufferPos++] & 0xff;

        return -1;
    }

    public int read2(byte[] b, int off, int max) throws java.io.IOException {
        int pos=0;

        while(pos < max){

            if(bufferPos == bufferLimit){
                nextBlock();

                if(bufferPos == bufferLimit)
                    break;
            }

            int bytesAvailable=bufferLimit - bufferPos;

            if(bytesAvailable < 0)
                throw new IOException("Invalid OLE Storage");

            if(bytesAvailable > max - pos)
                bytesAvailable=max - pos;

            System.arraycopy(buffer, bufferPos, b, off, bytesAvailable);
            bufferPos+=bytesAvailable;
            pos+=bytesAvailable;
            off+=bytesAvailable;
        }

        return (pos == 0) && (max > 0) ? -1 : pos;
    }

    /**
     * bufferLimit 0 means the current block is not loaded, so it is loaded instead of skipped.
     */
    void nextBlock() throws java.io.IOException {
        seekBlock(bufferLimit == 0 ? blockIndex : blockIndex + 1);
    }

    /**
     * Chains run forward only, so a backward seek restarts at startSector. The walk stops at the
     * block, the chain end or when baseOffset reaches size, leaving bufferLimit 0 there.
     */
    void seekBlock(int block) throws java.io.IOException {

        if(block != blockIndex){

            if(dirty){
                flushBuffer();
            }

            bufferLimit=0;
        }

        bufferPos=0;

        if(block < blockIndex){
            blockIndex=baseOffset=0;
            currentSector=startSector;
        }

        while(currentSector != -2){

            // A chain can't hold more blocks than its storage: the sectors of the file, or for a
            // mini stream the mini sectors of the root entry's stream.
            if(blockIndex >= (mini ? storage.miniStream.size >> blockShift
                    : (long)storage.sectorCount << (storage.sectorShift - blockShift)))
                throw new IOException("Invalid OLE Storage");

            if(blockIndex >= block){
                bufferLimit=blockSize;

                if(bufferLimit > size - baseOffset && size >= 0)
                    bufferLimit=size - baseOffset;

                if(loadedSector != currentSector){
                    if(!mini)
                        storage.readSector(currentSector, buffer);
                    else
                        storage.readMiniSector(currentSector, buffer);
                }

                break;
            }

            if(mini)
                currentSector=storage.getMiniFatEntry(currentSector);
            else
                currentSector=storage.getFatEntry(currentSector);

            blockIndex++;
            baseOffset+=blockSize;

            if(baseOffset >= size && size >= 0)
                break;
        }

        loadedSector=currentSector;
    }

    /**
     * false means the chain ended first. Example with 512-byte blocks: position 1000 is block 1,
     * bufferPos 488.
     */
    public boolean seek(long position) throws java.io.IOException {

        if((int)position >= 0 && (size < 0 || (int)position <= size)){
            seekBlock((int)position >> blockShift);
            bufferPos+=(int)position - getPosition();

            if(bufferPos > bufferLimit)
                bufferPos=bufferLimit;

            if(getPosition() != (int)position)
                return false;

            return true;
        }else
            throw new EOFException();
    }

    boolean seekTo(int position) throws java.io.IOException {
        return seek(position);
    }

    int readBlock(byte[] b, int off, int max) throws java.io.IOException {
        return read2(b, off, max);
    }

    void writeBlock(byte[] b, int off, int len) throws java.io.IOException {
        write2(b, off, len);
    }

    public void writeByte(int b) throws java.io.IOException {
        ensureCapacity(1);
        buffer[bufferPos++]=(byte)b;
    }

    public void write3(byte[] b) throws java.io.IOException {
        write2(b, 0, b.length);
    }

    /**
     * Each round ensures room for the rest, copies up to bufferLimit and moves on if bytes remain.
     */
    public void write2(byte[] b, int off, int len) throws java.io.IOException {
        int pos=0;

        if(len > 0){

            do{
                ensureCapacity(len - pos);
                int toCopy=(len - pos < bufferLimit - bufferPos ? len - pos : bufferLimit - bufferPos);
                System.arraycopy(b, off, buffer, bufferPos, toCopy);
                bufferPos+=toCopy;
                off+=toCopy;
                pos+=toCopy;

                if(pos < len)
                    nextBlock();
            }while(pos < len);
        }
    }

    public void writeLeInt(int value) throws java.io.IOException {
        BiffFile.writeLeInt(scratch, 0, value);
        write2(scratch, 0, 4);
    }
}
