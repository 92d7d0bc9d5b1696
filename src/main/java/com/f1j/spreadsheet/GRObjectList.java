/*
 * Keeps a sheet's GRObjects in a doubly linked list through their previousObject and nextObject
 * links, with first, last and count updated together by append and unlink. moveToFront and
 * moveToEnd unlink an object and link it again, and lookups walk from first. allocateId hands out
 * 16-bit ids from nextId, skipping ones in use.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;

public class GRObjectList
{
    SheetImpl sheet;
    GRObject first;
    GRObject last;
    int count;
    /**
     * Next id to try; starts at 1 and stays within 1..65535.
     */
    int nextId;

    GRObjectList(final SheetImpl sheet) {
        this.sheet = sheet;
        this.nextId = 1;
    }

    /**
     * Links the object after last; its nextObject is left as it is, so the object should come
     * unlinked, as unlink leaves it.
     */
    public void append(final GRObject grObject) {
        if ((grObject.previousObject = this.last) != null) {
            this.last.nextObject = grObject;
        }
        else {
            this.first = grObject;
        }
        this.last = grObject;
        ++this.count;
    }

    void moveToEnd(final GRObject grObject) {
        if (this.last != grObject) {
            this.unlink(grObject);
            this.append(grObject);
        }
    }

    void removeAll() {
        while (this.first != null) {
            this.unlink(this.first);
        }
    }

    /**
     * Replaces the contents with copies made by copyTo for this sheet, in the same order, keeping
     * each object id and the source's nextId.
     */
    void copyFrom(final GRObjectList list, final CopyContext copyContext) throws F1Exception {
        this.removeAll();
        for (GRObject nextObject = list.first; nextObject != null; nextObject = nextObject.nextObject) {
            final GRObject copyTo = nextObject.copyTo(this.sheet, copyContext);
            this.append(copyTo);
            copyTo.objectId = nextObject.objectId;
        }
        this.nextId = list.nextId;
    }

    /**
     * Only flags the object; it stays linked and counted.
     */
    void markDeleted(final GRObject grObject) {
        grObject.m_bDeleted = true;
    }

    GRObject findById(final int id) {
        GRObject nextObject;
        for (nextObject = this.first; nextObject != null && nextObject.objectId != id; nextObject = nextObject.nextObject) {}
        return nextObject;
    }

    /**
     * Returns grObject when it is linked here, else null.
     */
    GRObject containsObject(final GRObject grObject) {
        GRObject nextObject;
        for (nextObject = this.first; nextObject != grObject && nextObject != null; nextObject = nextObject.nextObject) {}
        return nextObject;
    }

    GRObject findByName(final String name) {
        GRObject nextObject;
        // Objects without a name never match; returns null when none matches.
        for (nextObject = this.first; nextObject != null && (nextObject.name == null || !nextObject.name.equals(name)); nextObject = nextObject.nextObject) {}
        return nextObject;
    }

    void computeBounds(final CellRange cellRange) {
        // Minima start high and maxima at -1 so the first object sets all four; with no objects
        // the check below sets every bound to -1.
        cellRange.setBounds(1073741824, 32768, -1, -1);
        // The anchors keep rows in firstRow/lastRow; the result, like every CellRange, keeps them in
        // firstCol/lastCol.
        for (GRObject nextObject = this.first; nextObject != null; nextObject = nextObject.nextObject) {
            if (((CellRange) nextObject.m_pos).firstRow < cellRange.firstCol) {
                cellRange.setFirstCol(((CellRange) nextObject.m_pos).firstRow);
            }
            if (((CellRange) nextObject.m_pos).lastRow > cellRange.lastCol) {
                cellRange.setLastCol(((CellRange) nextObject.m_pos).lastRow);
            }
            if (((CellRange) nextObject.m_pos).firstCol < cellRange.firstRow) {
                cellRange.setFirstRow(((CellRange) nextObject.m_pos).firstCol);
            }
            if (((CellRange) nextObject.m_pos).lastCol > cellRange.lastRow) {
                cellRange.setLastRow(((CellRange) nextObject.m_pos).lastCol);
            }
        }
        if (cellRange.firstRow > cellRange.lastRow) {
            cellRange.setBounds(-1, -1, -1, -1);
        }
    }

    int allocateId() {
        // Returns nextId once no object has it, without advancing nextId, so the same id comes
        // back until an object with it is added. E.g. 65535 in use steps to 65536, which has bits
        // above 16 and wraps to 1.
        while (this.findById(this.nextId) != null) {
            // Ids stay within 16 bits; wrap around to 1.
            if ((++this.nextId & ~0xffff) != 0) {
                this.nextId = 1;
            }
        }
        return this.nextId;
    }

    /**
     * 65535 is the number of ids 1..65535 that allocateId can give.
     */
    boolean isFull() {
        return this.count >= 65535;
    }

    /**
     * The object must be in this list: count drops regardless, and both of its links are cleared.
     */
    public void unlink(final GRObject grObject) {
        --this.count;
        final GRObject previousObject = grObject.previousObject;
        final GRObject nextObject = grObject.nextObject;
        grObject.previousObject = null;
        grObject.nextObject = null;
        if (nextObject != null) {
            nextObject.previousObject = previousObject;
        }
        else {
            this.last = previousObject;
        }
        if (previousObject != null) {
            previousObject.nextObject = nextObject;
        }
        else {
            this.first = nextObject;
        }
    }

    /**
     * unlink lowered count, so it is raised again; first is not null after unlink, because another
     * object was first.
     */
    void moveToFront(final GRObject grObject) {
        if (this.first != grObject) {
            this.unlink(grObject);
            grObject.nextObject = this.first;
            this.first.previousObject = grObject;
            this.first = grObject;
            ++this.count;
        }
    }

    /**
     * Resets index to 0 on every object.
     */
    void clearDrawnFlags() {
        for (GRObject nextObject = this.first; nextObject != null; nextObject = nextObject.nextObject) {
            nextObject.index = 0;
        }
    }
}
