package com.f1j.io;

import java.io.IOException;
import java.text.Collator;

/**
*
* A 128-byte record holding a UTF-16 name and several index fields,
* stored at a fixed slot of a paged file.
*/
class CellText {
    StringBuffer text;
    byte type;
    byte flag;
    int fontIndex;
    int formatIndex;
    int styleIndex;
    int lastRow;
    int lastCol;
    int recordIndex;

    byte buffer[];
    boolean dirty;

    static final Collator collator;

    CellText() {
        buffer = new byte[128];
        text = new StringBuffer(32);
    }
    
    /**
    *
    * Compare record text to indicated string, shorter text first
    *
    */
    int compareText(String s) {
      
         // Shorter text always sorts first; the collator only breaks ties between texts of equal
         // length.
         int result = text.length() - s.length();
         if (result == 0) {
            result = collator.compare(text.toString(), s);
         }
         return result;
   }
    
    /**
    *
    * Reset all values and mark record to be saved
    *
    */
    void init(int recordIndex, int recordType) {
        // Clears the whole 128-byte record so a reused slot keeps no bytes from an earlier record.
        for (int i = 0; i < buffer.length; i++) { buffer[i] = 0;  }
        text.setLength(0);
        type = (byte)recordType;
        flag = 1;
        fontIndex = -1;
        formatIndex = -1;
        styleIndex = -1;
        // A new record starts with lastRow -2 and lastCol 0, so the first saveWithIndices call
        // with any real row marks it dirty.
        lastRow = -2;
        lastCol = 0;
        dirty = true;
    }
   
    /**
    *
    * Load values from specified record of file specified into internal fields
    *
    */
    boolean load(BiffFile file, int index) throws IOException {
        PagedFile pagedFile = file.directoryStream;

        boolean loaded = false;
        recordIndex = index;
        // Record n starts at byte n * 128, so index 3 is read from offset 384; a short read leaves
        // loaded false and the fields unchanged.
        if (pagedFile.seekTo((index * 128)) &&
            pagedFile.readBlock(buffer, 0, 128) == 128) {
            // Bytes 64-65 hold a little-endian 16-bit count, as written by save.
            int len = (buffer[64] & 0xff) | ((buffer[65] & 0xff) << 8);
            text.setLength(0);
            for (int i = 0; i < len; i++) {
                // Each character is two bytes, low byte first; a zero character ends the text
                // before len is reached.
                char c = (char)(((buffer[i * 2] & 0xff)) | ((buffer[i * 2 + 1] & 0xff) << 8));
                if (c != 0) {
                    text.append(c);
                } else {
                    break;
                }
            }
            type = buffer[66];
            flag = buffer[67];
            fontIndex = BiffFile.getInt(buffer, 68);
            formatIndex = BiffFile.getInt(buffer, 72);
            styleIndex = BiffFile.getInt(buffer, 76);
            lastRow = BiffFile.getInt(buffer, 116);
            lastCol = BiffFile.getInt(buffer, 120);
            dirty = false;
            loaded = true;
        }
        return loaded;
    }
    
    
    /**
    *
    * Set text to be saved
    *
    */
    void setText(String s) {
        text.setLength(0);
        text.append(s);
        dirty = true;
    }
    
    /**
    *
    * Save record to file, if it is dirty
    *
    */
    void save(BiffFile file) throws IOException {
        if (dirty) {
            int len = Math.min(text.length(), 31);
            // The stored length is the byte count plus two, so the text "ab" stores 6, which load
            // then reads back as a character count bounded by the first zero character.
            buffer[64] = (byte)(len * 2 + 2);
            buffer[65] = (byte)((len * 2 + 2) >> 8);
            for (int i = 0; i < 32; i++) {
                // Slots past the text are zeroed so no earlier characters remain.
                char c = (i < len ? text.charAt(i) : 0);
                // Only the first 31 characters are stored, ended by a zero in bytes 0-63, below the
                // length and index fields written below.
                buffer[i * 2] = (byte)(c);
                buffer[i * 2 + 1] = (byte)(c >> 8);
            }
            buffer[66] = type;
            buffer[67] = (byte)flag;
            BiffFile.putInt(buffer, 68, fontIndex);
            BiffFile.putInt(buffer, 72, formatIndex);
            BiffFile.putInt(buffer, 76, styleIndex);
            BiffFile.putInt(buffer, 116, lastRow);
            BiffFile.putInt(buffer, 120, lastCol);
            file.directoryStream.seekTo((recordIndex * 128));
            file.directoryStream.writeBlock(buffer, 0, 128);
            dirty = false;
            // Marks the owning file modified only when bytes were actually written.
            file.headerDirty = true;
        }
    }
    
    /**
    *
    * Updates the lastRow and lastCol indices, marking the record
    * dirty when either changes, and saves it.
    */
    void saveWithIndices(BiffFile file, int col, int row) throws IOException {
         // Only a real change to the indices marks the record dirty; save is called either way and
         // writes nothing for a clean record.
         if (lastCol != col) {
            lastCol = col;
            dirty = true;
         }
         if (lastRow != row) {
            lastRow = row;
            dirty = true;
         }
         save(file);

    }
    static {
      collator = Collator.getInstance();
    }
}
