/*
 * Reads and writes an OLE compound document, either on a RandomAccessFile or in a growable byte
 * array that close writes to an OutputStream. The header keeps the first 109 FAT sector numbers,
 * and later ones live in a chain of DIFAT sectors. One FAT sector at a time is cached in
 * sectorBuffer. Named entries form a tree in the directory PagedFile. Streams below miniCutoff
 * bytes live as mini sectors inside the root entry's stream, indexed by a mini FAT that is itself
 * a PagedFile. Every PagedFile joins openStreams, so flush and close write stream buffers before
 * the FAT, header, root entry and DIFAT.
 */
package com.f1j.io;

import com.elrevia.util.Obj;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class BiffFile extends Obj {

    private static final byte[][] signatures={
            {(byte)0xd0, (byte)0xcf, (byte)0x11, (byte)0xe0 , (byte)0xa1, (byte)0xb1, (byte)0x1a, (byte)0xe1}, // OLE Compound Doc
            {(byte)0x0e, (byte)0x11, (byte)0xfc, (byte)0x0d , (byte)0xd0, (byte)0xcf, (byte)0x11, (byte)0xe0}, // Beta COM Storage Doc
    };

    /**
     * file is null for an in-memory image; output then receives that image in close.
     */
    RandomAccessFile file;
    OutputStream output;

    byte[] header = new byte[512];
    int sectorShift;
    int sectorSize;
    int miniSectorShift;
    int miniSectorSize;
    /**
     * Index of the FAT block held in sectorBuffer; -1 makes the first loadBlock read, and
     * sectorDirty marks it for write-back.
     */
    int currentBlock;
    byte[] sectorBuffer;
    int fatSectorCount;
    int rootStart;
    int miniCutoff;
    int miniFatStart;
    int miniFatSectorCount;
    int difatStart;
    int difatSectorCount;
    /**
     * allocateFreeSector starts its scan here; freeChain lowers it to the lowest freed sector.
     */
    int nextFreeSector;
    boolean headerDirty;
    boolean sectorDirty;
    boolean difatDirty;
    CellText rootEntry;
    PagedFile directoryStream;
    PagedFile miniFatStream;
    PagedFile miniStream;
    PagedFile openStreams;
    byte[] scratchBlock;

    int sectorCount;
    /**
     * difatIndex is the chain position of the sector in difatBuffer (-1 for none),
     * currentDifatSector its sector number.
     */
    int currentDifatSector;
    int difatIndex;
    byte[] difatBuffer;

    /**
     * memoryLength bytes of memoryBuffer are valid; memoryPos is the cursor shared by readRaw,
     * writeRaw and seekRaw.
     */
    byte[] memoryBuffer;
    int memoryPos;
    int memoryLength;

    /**
     * A reader backed by a file is used directly; any other reader is copied into memory as the
     * input.
     */
    public BiffFile(BufferedByteReader source) throws java.io.IOException {
        this(source.fileSource, source.fileSource!=null ? null : source, null);
    }

    public BiffFile(RandomAccessFile file, InputStream input, OutputStream output) throws java.io.IOException {
        this.file=file;
        this.output=output;

        // Without a file the whole input is copied into memory, with header serving only as a
        // 512-byte transfer buffer until readHeader or initNew fills it.
        if(file==null){
            memoryBuffer=new byte[0x2000];
            if(input != null){
                for (; ;) {
                    int bytesRead=input.read(header);

                    if(bytesRead < 0)
                        break;

                    writeRaw(header, 0, bytesRead);
                }
            }
        }

        long fileLength=length();

        if(fileLength > 0){
            readHeader();
            // Example: a 2048-byte file with 512-byte sectors holds (2048 - 512) / 512 = 3
            // sectors.
            sectorCount=(int)((fileLength - 512) / sectorSize);
        }else
            initNew();

        // These buffers depend on sectorSize, so they can only be made after readHeader or
        // initNew.
        sectorBuffer=new byte[sectorSize];
        scratchBlock=new byte[sectorSize];
        currentBlock=-1;
        // Size -1 leaves the directory unbounded, ending only with its chain; the mini FAT pads
        // with 255 so new entries read as -1, free.
        registerStream(directoryStream=new PagedFile(this, null, rootStart, -1, false, 0));
        registerStream(miniFatStream=new PagedFile(this, null, miniFatStart, miniFatSectorCount * sectorSize, false, 255));
        rootEntry=new CellText();

        // A new document has no directory yet, so record 0 is created as the root entry.
        if(rootStart == -2){
            rootEntry.init(0, 5);
            rootEntry.setText("Root Entry");
            rootEntry.save(this);
        }else
            rootEntry.load(this, 0);

        // openStream keeps this stream on regular sectors because the root's recordIndex is 0.
        miniStream=openStream(rootEntry);

        if(fileLength <= 0)
            writeHeader();
    }

    public void registerStream(PagedFile stream){
        stream.nextStream=openStreams;
        openStreams=stream;
    }

    /**
     * The new sector is filled with 0xff so all its entries read as -1. Its DIFAT slot must be set
     * before writeFatEntry, since that lookup goes through fatSectorAt.
     */
    void growFat() throws java.io.IOException {
        int sector=endUpdate(0xff);
        fatSectorCount++;
        setDifatEntry(fatSectorCount - 1, sector);
        writeFatEntry(sector, -3);
    }

    /**
     * Appends the first miniSectorSize bytes of data as a new mini sector at the end of the mini
     * stream, then links it after the last entry of the stream's mini chain, or makes it the
     * start. Example: a 640-byte mini stream with 64-byte mini sectors gives sector 10.
     */
    int appendData(PagedFile stream, byte[] data) throws java.io.IOException {
        int pos2=miniStream.size;
        int sector=pos2 / miniSectorSize;
        miniStream.seek(pos2);
        miniStream.write2(data, 0, miniSectorSize);

        if(stream.startSector != -2){
            int current=stream.startSector;

            for (; ;) {
                int aux=getMiniFatEntry(current);

                if(aux==-2)
                    break;

                current=aux;
            }

            setMiniFatEntry(current, sector);
        }else
            stream.startSector=sector;

        setMiniFatEntry(sector, -2);

        return sector;
    }

    /**
     * Returns a new sector chained after the chain containing sector; -2 means the stream has
     * none, so it becomes startSector. More than sectorCount steps means a cycle, which raises an
     * error instead of looping.
     */
    int allocateChain(PagedFile stream, int sector) throws java.io.IOException {

        if(sector == -2){
            sector=allocateFreeSector(-2);
            stream.startSector=sector;

            return sector;
        }

        for (int steps=0; ; steps++) {
            if(steps > sectorCount)
                throw new IOException("Invalid OLE Storage");

            int current=sector;
            sector=getFatEntry(current);

            if(sector == -2){
                int aux=allocateFreeSector(-2);
                writeFatEntry(current, aux);

                return aux;
            }
        }
    }

    /**
     * Pads the store with fill bytes until it covers sector sectorCount, then returns that index
     * and counts it. Example: with 3 sectors of 512 bytes the target is 2560 bytes, so a 2048-byte
     * store gets 512 fill bytes and 3 is returned.
     */
    int endUpdate(int fill) throws java.io.IOException {

        long pos=length();
        long size=512 + (long)(sectorCount + 1) * sectorSize;

        while(pos < size){
            seekRaw(pos);
            int len=(int)(size - pos);

            if(len > sectorSize)
                len=sectorSize;

            for(int i=0; i < sectorSize; i++)
                scratchBlock[i]=(byte)fill;

            writeRaw(scratchBlock, 0, len);
            pos+=len;
        }

        return sectorCount++;
    }

    /**
     * Scans for a FAT entry of -1 and marks it with type. max is the entry count of the FAT
     * sectors present, e.g. 128 for one 512-byte sector, and reaching it adds a FAT sector. A
     * sector past the end is created by zero padding.
     */
    int allocateFreeSector(int type) throws java.io.IOException {
        int max=fatSectorCount * (sectorSize / 4);
        int sector=nextFreeSector;

        do{

            if(sector == max)
                growFat();

            if(getFatEntry(sector) == -1)
                break;

            sector++;
        }while(true);

        nextFreeSector=sector + 1;

        while(sector >= sectorCount)
            endUpdate(0);

        writeFatEntry(sector, type);

        return sector;
    }

    /**
     * Each PagedFile.close unlinks itself, so this loop empties openStreams.
     */
    public void close() throws java.io.IOException {

        while(openStreams != null)
            openStreams.close();

        if(file != null){
            flush();
            file=null;
        }else if(output != null){
            flush();
            output.write(memoryBuffer, 0, memoryLength);
            output=null;
        }
    }

    /**
     * Follows fontIndex when compareText is positive, formatIndex otherwise, and stops at a match
     * or when the direction differs from the previous step. A match has its data chain freed and
     * is reused; otherwise createEntry supplies a record linked under parent, or under the root
     * when the tree is empty.
     */
    public CellText getOrCreateEntry(String name) throws java.io.IOException {
        CellText record=new CellText();
        CellText typedRecord=null;
        int current=rootEntry.styleIndex;
        int compare=0;
        int parent=0;

        // descend the directory tree until a match or a change of direction
        while(current > 0){
            record.load(this, current);
            int result=record.compareText(name);

            if(result == 0){
                typedRecord=record;
                saveEntry(record);

                break;
            }

            if(result > 0){
                current=record.fontIndex;

                if(compare < 0)
                    break;
            }else{
                current=record.formatIndex;

                if(compare > 0)
                    break;
            }

            parent=record.recordIndex;
            compare=result;
        }

        if(typedRecord == null){
            typedRecord=createEntry();
            int newRecord=typedRecord.recordIndex;

            if(parent == 0){
                rootEntry.styleIndex=newRecord;
                rootEntry.dirty=true;
            }else{
                record.load(this, parent);

                if(compare > 0)
                    record.fontIndex=newRecord;
                else
                    record.formatIndex=newRecord;

                record.dirty=true;
                record.save(this);
            }

            if(current > 0){
                record.load(this, current);

                if(compare > 0)
                    record.fontIndex=newRecord;
                else
                    record.formatIndex=newRecord;

                record.dirty=true;
                record.save(this);
            }
        }

        typedRecord.init(typedRecord.recordIndex, 2);
        typedRecord.setText(name);
        return typedRecord;
    }

    public PagedFile openOrCreateStream(String name) throws java.io.IOException {
        return openStream(getOrCreateEntry(name));
    }

    /**
     * lastRow is the entry's start sector and lastCol its size, which selects the mini FAT below
     * miniCutoff, as in openStream.
     */
    public void saveEntry(CellText entry) throws java.io.IOException {
        freeChain(entry.lastCol < miniCutoff, entry.lastRow);
    }

    /**
     * Each next link is read before freeing, since freeing overwrites it; freed regular sectors
     * also pull nextFreeSector back.
     */
    public void freeChain(boolean mini, int startSector) throws java.io.IOException {

        while(startSector != -2)
            if(mini){
                int aux=getMiniFatEntry(startSector);
                markFree(startSector);
                startSector=aux;
            }else{
                int aux=getFatEntry(startSector);
                writeFatEntry(startSector, -1);

                if(startSector < nextFreeSector)
                    nextFreeSector=startSector;

                startSector=aux;
            }
    }

    /**
     * Stream buffers go first because writing them can allocate sectors and change the FAT block,
     * header counts and root entry written next.
     */
    public void flush() throws java.io.IOException {

        for(PagedFile stream=openStreams; stream != null; stream=stream.nextStream)
            stream.flushBuffer();

        if(sectorDirty){
            writeSector(fatSectorAt(currentBlock), sectorBuffer);
            sectorDirty=false;
        }

        if(headerDirty)
            writeHeader();

        if(rootEntry.dirty)
            rootEntry.save(this);

        flushDifat();
    }

    void flushDifat() throws java.io.IOException {

        if(difatDirty){
            writeSector(currentDifatSector, difatBuffer);
            difatDirty=false;
        }
    }

    void markFree(int sector) throws java.io.IOException {
        setMiniFatEntry(sector, -1);
    }

    /**
     * Same descent as getOrCreateEntry without the direction stop; null when a link of 0 or below
     * is reached.
     */
    public CellText findEntry(String name) throws java.io.IOException {
        CellText record=new CellText();
        CellText typedRecord=null;
        int current=rootEntry.styleIndex;
        int compare=0;

        for(; current > 0; current=compare > 0 ? record.fontIndex : record.formatIndex){
            record.load(this, current);
            compare=record.compareText(name);

            if(compare == 0){
                typedRecord=record;

                break;
            }
        }

        return typedRecord;
    }

    /**
     * Scans from record 1, after the root entry, and reuses the first record of type 0. When
     * advance finds no further record, a zeroed sector is appended to the directory and the index
     * reached is returned.
     */
    public CellText createEntry() throws java.io.IOException {
        int index=0;
        CellText record=new CellText();

        // reuse the first unused entry, or append a zeroed directory sector
        do{
            index++;

            if(!advance(record)){
                for(int i=0; i < sectorSize; i++)
                    scratchBlock[i]=0;

                directoryStream.write3(scratchBlock);
                record.recordIndex=index;

                return record;
            }
        }while(record.type != 0);

        return record;
    }

    /**
     * position is a byte offset into the FAT, so position >> sectorShift picks the FAT block; a
     * dirty block is written back before another is read.
     */
    void loadBlock(int position) throws java.io.IOException {
        int block=position >> sectorShift;

        if(block != currentBlock){
            if(sectorDirty){
                writeSector(fatSectorAt(currentBlock), sectorBuffer);
                sectorDirty=false;
            }

            readSector(fatSectorAt(block), sectorBuffer);
            currentBlock=block;
        }
    }

    static int getInt(byte[] buffer, int pos) {
        return readLeInt(buffer, pos);
    }

    static void putInt(byte[] buffer, int pos, int value) {
        writeLeInt(buffer, pos, value);
    }

    /**
     * Little-endian; the top byte needs no mask because shifting by 24 drops its sign bits.
     * Example: fe ff ff ff gives -2.
     */
    static int readLeInt(byte[] buffer, int pos) {
        return (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16) |
                (buffer[pos + 3] << 24);
    }

    public boolean advance(CellText record) throws java.io.IOException {
        return record.load(this, record.recordIndex + 1);
    }

    /**
     * Sets header bytes 24 to 29, with 28 and 29 the marker readHeader checks, all 109 header
     * DIFAT slots to -1, and every chain start to -2.
     */
    void initNew() throws java.io.IOException {

        System.arraycopy(BiffFile.signatures[0], 0, header, 0, BiffFile.signatures[0].length);
        header[24]=0x3e;
        header[25]=0x00;
        header[26]=0x03;
        header[27]=0x00;
        header[28]=((byte)0xfe);
        header[29]=((byte)0xff);

        for(int i=0; i < 109; i++)
            setDifatEntry(i, -1);

        sectorSize=512;
        sectorShift=9;
        miniSectorSize=64;
        miniSectorShift=6;
        fatSectorCount=0;
        miniCutoff=4096;
        rootStart=-2;
        miniFatStart=-2;
        difatStart=-2;
        difatSectorCount=0;
        miniFatSectorCount=0;
    }

    /**
     * index++ <= 0 runs the body for rows 0 and 1, so either signature row matches.
     */
    public static boolean hasSignature(byte[] o, int length) {
        int index=0;

        do{

            for(int i=0; ; i++){

                if(i == length)
                    return true;

                if(BiffFile.signatures[index][i] != o[i])
                    break;
            }

        }while(index++ <= 0);

        return false;
    }

    long length() throws java.io.IOException {

        if(file != null)
            return file.length();
        else
            return memoryLength;
    }

    /**
     * Mini only when the entry is not the root and its size is under miniCutoff.
     */
    public PagedFile openStream(CellText entry) throws java.io.IOException {
        PagedFile stream=new PagedFile(this, entry, entry.lastRow, entry.lastCol,
                entry.recordIndex > 0 && entry.lastCol < miniCutoff, 0);
        registerStream(stream);
        return stream;
    }

    public PagedFile openExistingStream(String name) throws java.io.IOException {
        CellText result=findEntry(name);

        if(result != null)
            return openStream(result);

        return null;
    }

    static void writeLeInt(byte[] buffer, int pos, int value) {
        buffer[pos]=(byte)value;
        buffer[pos + 1]=(byte)(value >> 8);
        buffer[pos + 2]=(byte)(value >> 16);
        buffer[pos + 3]=(byte)(value >> 24);
    }

    /**
     * Blocks below 109 come from the header at offset 76; later ones from DIFAT sectors of
     * sectorSize / 4 - 1 entries, the last int being the link. Example with 512-byte sectors:
     * block 300 is entry 64 of DIFAT sector 1.
     */
    int fatSectorAt(int sector) throws java.io.IOException {

        if(sector < 0)
            throw new IOException("Invalid OLE Storage");
        else if(sector < 109)
            return readLeInt(header, 76 + sector * 4);

        extendDifat(sector, false, 0);

        return readLeInt(difatBuffer, ((sector - 109) % (sectorSize / 4 - 1)) * 4);
    }

    /**
     * Example: sector 200 with 512-byte sectors is FAT byte 800, block 1 at offset 288.
     */
    int getFatEntry(int sector) throws java.io.IOException {
        int position=sector * 4;
        loadBlock(position);
        return readLeInt(sectorBuffer, position % sectorSize);
    }

    /**
     * Shifts of 9 to 12 allow sectors of 512 to 4096 bytes; a mini sector may not exceed a sector.
     */
    void readHeader() throws java.io.IOException {
        seekRaw(0);
        readRaw(header, 0, 512);

        if(hasSignature(header, 8) && ((header[28] & 0xff) | ((header[29] & 0xff) << 8)) == 0xfffe){
            sectorShift=(header[30] & 0xff) | ((header[31] & 0xff) << 8);
            miniSectorShift=(header[32] & 0xff) | ((header[33] & 0xff) << 8);

            if(sectorShift < 9 || sectorShift > 12 || miniSectorShift < 0 || miniSectorShift > sectorShift)
                throw new IOException("Invalid OLE Storage");

            sectorSize=1 << sectorShift;
            miniSectorSize=1 << miniSectorShift;
            fatSectorCount=readLeInt(header, 44);
            rootStart=readLeInt(header, 48);
            miniCutoff=readLeInt(header, 56);
            miniFatStart=readLeInt(header, 60);
            miniFatSectorCount=readLeInt(header, 64);
            difatStart=readLeInt(header, 68);
            difatSectorCount=readLeInt(header, 72);
        }else
            throw new IOException("File " + file + " is not an OLE compound document file");
    }

    /**
     * Entries are 4-byte aligned and blocks are multiples of 4, so an entry never spans two blocks
     * of the buffer.
     */
    int getMiniFatEntry(int sector) throws java.io.IOException {
        miniFatStream.seek(sector * 4);
        return readLeInt(miniFatStream.buffer, miniFatStream.bufferPos);
    }

    void readMiniSector(int sector, byte[] buffer) throws java.io.IOException {
        miniStream.seek(sector * miniSectorSize);
        miniStream.read2(buffer, 0, miniSectorSize);
    }

    void readRaw(byte[] buffer, int pos, int length) throws java.io.IOException {
        if(file != null)
            file.readFully(buffer, pos, length);
        else if(memoryPos + length > memoryLength)
            throw new EOFException();
        else{
            System.arraycopy(memoryBuffer, memoryPos, buffer, pos, length);
            memoryPos+=length;
        }
    }

    void readSector(int sector, byte[] buffer) throws java.io.IOException {

        if(sector < 0)
            throw new IOException("Invalid OLE Storage");

        seekRaw((long)(512 + (sector << sectorShift)));
        readRaw(buffer, 0, sectorSize);
    }

    void unlinkStream(PagedFile stream) {
        if(openStreams != stream)
            for(PagedFile list=openStreams; ; list=list.nextStream)
                if(list.nextStream == stream){
                    list.nextStream=stream.nextStream;
                    break;
                }
                else ;
        else
            openStreams=stream.nextStream;

        stream.nextStream=null;
    }

    /**
     * Loads the DIFAT sector holding slot sector, restarting from the chain start when the target
     * lies behind. Reads need target below difatSectorCount; writes may reach one past the end,
     * where a new 0xff-filled sector ending in -2 is appended, linked, given value, marked -4 and
     * the walk resumed.
     */
    void extendDifat(int sector, boolean dirty, int value) throws java.io.IOException {

        if(difatBuffer == null){
            difatBuffer=new byte[sectorSize];
            difatIndex=-1;
        }

        int target=(sector - 109) / (sectorSize / 4 - 1);

        if(target != difatIndex){
            int index;
            byte[] buf;
            flushDifat();

            if(target < difatIndex)
                difatIndex=-1;
            else if(target - (dirty ? 0 : -1) > difatSectorCount)
                throw new IOException("Invalid OLE Storage");

            for(; difatIndex < target; difatIndex++){

                if(difatIndex + 1 == difatSectorCount){
                    int newSector=endUpdate(0xff);
                    difatSectorCount++;

                    if(difatIndex < 0)
                        difatStart=newSector;
                    else{
                        writeLeInt(difatBuffer, sectorSize - 4, newSector);
                        difatDirty=true;
                        flushDifat();
                    }

                    buf=difatBuffer;

                    for(index=difatBuffer.length; index-- > 0; )
                        buf[index]=((byte)255);

                    writeLeInt(difatBuffer, sectorSize - 4, -2);
                    currentDifatSector=newSector;
                    difatIndex++;
                    difatDirty=true;
                    setDifatEntry(sector, value);
                    writeFatEntry(newSector, -4);
                    extendDifat(sector, false, 0);
                    return;
                }

                currentDifatSector=difatIndex == -1 ? difatStart : readLeInt(difatBuffer, sectorSize - 4);
                readSector(currentDifatSector, difatBuffer);
            }
        }
    }

    void seekRaw(long pos) throws java.io.IOException {

        if(file != null)
            file.seek(pos);
        else if(pos < 0 || pos > memoryLength)
            throw new EOFException("OLEStg.seekRaw() with invalid pos");
        else
            memoryPos=(int)pos;
    }

    void setDifatEntry(int sector, int value) throws java.io.IOException {

        if(sector < 0)
            throw new IOException("Invalid OLE Storage");

        if(sector < 109){
            writeLeInt(header, 76 + sector * 4, value);
            headerDirty=true;
        }else{
            extendDifat(sector, true, value);
            writeLeInt(difatBuffer, ((sector - 109) % (sectorSize / 4 - 1)) * 4, value);
            difatDirty=true;
        }
    }

    /**
     * The change stays in the cached FAT block until loadBlock switches blocks or flush runs.
     */
    void writeFatEntry(int sector, int value) throws java.io.IOException {
        int position=sector * 4;
        loadBlock(position);
        writeLeInt(sectorBuffer, position % sectorSize, value);
        sectorDirty=true;
    }

    /**
     * Chain starts and counts come from the streams first; the mini FAT count rounds up, so 700
     * bytes with 512-byte sectors gives 2.
     */
    void writeHeader() throws java.io.IOException {
        header[30]=(byte)sectorShift;
        header[31]=(byte)(sectorShift >> 8);
        header[32]=(byte)miniSectorShift;
        header[33]=(byte)(miniSectorShift >> 8);
        writeLeInt(header, 44, fatSectorCount);
        writeLeInt(header, 48, rootStart=directoryStream.startSector);
        writeLeInt(header, 56, miniCutoff);
        writeLeInt(header, 60, miniFatStart=miniFatStream.startSector);
        writeLeInt(header, 64, miniFatSectorCount=(miniFatStream.size + (sectorSize - 1)) / sectorSize);
        writeLeInt(header, 68, difatStart);
        writeLeInt(header, 72, difatSectorCount);
        seekRaw(0);
        writeRaw(header, 0, 512);
        headerDirty=false;
    }

    void setMiniFatEntry(int sector, int value) throws java.io.IOException {
        miniFatStream.seek(sector * 4);
        miniFatStream.writeLeInt(value);
    }

    void writeMiniSector(int entry, byte[] buffer) throws java.io.IOException {
        miniStream.seek(entry * miniSectorSize);
        miniStream.write2(buffer, 0, miniSectorSize);
    }

    /**
     * The memory image grows to the larger of the needed length and double its capacity, e.g. 8192
     * to 16384 for 9000 bytes.
     */
    void writeRaw(byte[] buffer, int pos, int length) throws java.io.IOException {

        if(pos >= 0 && length >= 0 && pos + length <= buffer.length){
            if(file != null)
                file.write(buffer, pos, length);
            else{
                int newLength=memoryPos + length;

                if(newLength > memoryLength){

                    if(newLength > memoryBuffer.length){
                        byte[] newBuffer=new byte[Math.max(newLength, 2 * memoryBuffer.length)];
                        System.arraycopy(memoryBuffer, 0, newBuffer, 0, memoryLength);
                        memoryBuffer=newBuffer;
                    }

                    memoryLength=newLength;
                }

                System.arraycopy(buffer, pos, memoryBuffer, memoryPos, length);
                memoryPos+=length;
            }
        }else
            throw new IOException("Invalid OLE Storage");
    }

    void writeSector(int entry, byte[] buffer) throws java.io.IOException {
        seekRaw((long)(512 + (entry << sectorShift)));
        writeRaw(buffer, 0, sectorSize);
    }
}
