/*
 * Holds the properties of a GRObject as an attribute set layered on CellFormat2, with each
 * property under an id from 1000 to 1030 numbered after the base class's own attributes. Setters
 * store a value and mark its id defined, and some of them also record through updateChanged
 * whether the value differed. Most getters return fields as stored. bitFor, attributeCount and
 * attributeAt extend the base numbering, and attributeEquals compares two objects one id at a
 * time. The read and write helpers move offsets, extents and labels between this object and
 * ArrowHead or ItemList values.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.AnchorPoint;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.ArrowHead;
import com.elrevia.util.CellFormat2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;

public class ObjectProperties extends CellFormat2 implements ObjectFormat
{
    private String name;
    private ObjectAnchor anchor;
    private int pattern2;
    private int startStyle;
    private int endStyle;
    /**
     * Boolean properties packed as bits, using the masks listed above isAutoSize; each boolean
     * setter goes through setFlag.
     */
    private int flags;
    private int layer;
    private int alignment;
    private int angle;
    private int rows;
    private String description;
    private int cols;
    /**
     * Kept by reference from setData together with rows and cols; all three are compared as the
     * single id 1023.
     */
    private byte[] bytes;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int extentX;
    private int extentY;
    private int extentZ;
    private String[] labels;
    /**
     * An array owned by this object, filled by setIndex or setIndexes.
     */
    private int[] indexes;
    private int weight;
    /**
     * Parallel to ys: point i is (xs[i], ys[i]), as written by setPoints.
     */
    private int[] xs;
    private int[] ys;
    /**
     * group and palette are read from the owner's book when the object is built.
     */
    private Group group;
    private GridMetrics palette;
    /**
     * Ids of this class's own attributes; they must stay contiguous and ascending, because the
     * range tests use only the first and last entries and a bit is found as id minus the first id.
     */
    private static final short[] propertyIds;
    
    public int getStartStyle() {
        return this.startStyle;
    }
    
    @Override
    protected int bitFor(final short id) {
        // Maps an id of this class to a bit after the base class's attributes: if the base class
        // has N attributes, id 1005 gets bit N + 5. Other ids go to the base class.
        if (id >= ObjectProperties.propertyIds[0] && id <= ObjectProperties.propertyIds[ObjectProperties.propertyIds.length - 1]) {
            return super.attributeCount() + (id - ObjectProperties.propertyIds[0]);
        }
        return super.bitFor(id);
    }
    
    public int getEndStyle() {
        return this.endStyle;
    }
    
    public int getCellCol() {
        return this.layer;
    }
    
    @Override
    protected int attributeCount() {
        // The base class count plus the 31 ids of this class.
        return super.attributeCount() + ObjectProperties.propertyIds.length;
    }
    
    public int getCellRow() {
        return this.weight;
    }
    
    public int getCellType() {
        return this.alignment;
    }
    
    public Group getGroup() {
        return this.group;
    }
    
    public int getObjectId() {
        return this.pattern2;
    }
    
    public int getRows() {
        return this.rows;
    }
    
    public int getCols() {
        return this.cols;
    }
    
    public byte[] getBytes() {
        return this.bytes;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void writeExtent(final ArrowHead point) {
        // Copies only the defined components into the point, each narrowed to short, so only the
        // low 16 bits are kept; undefined components leave the point unchanged.
        if (this.isDefined((short)1027)) {
            point.setX((short)this.getExtentX());
        }
        if (this.isDefined((short)1028)) {
            point.setY((short)this.getExtentY());
        }
        if (this.isDefined((short)1029)) {
            point.setZ((short)this.getExtentZ());
        }
    }
    
    public int getExtentZ() {
        return this.extentZ;
    }
    
    public int getExtentX() {
        return this.extentX;
    }
    
    public int getExtentY() {
        return this.extentY;
    }
    
    public void writeOffset(final ArrowHead point) {
        // Same pattern as writeExtent, for ids 1024 to 1026.
        if (this.isDefined((short)1024)) {
            point.setX((short)this.getOffsetX());
        }
        if (this.isDefined((short)1025)) {
            point.setY((short)this.getOffsetY());
        }
        if (this.isDefined((short)1026)) {
            point.setZ((short)this.getOffsetZ());
        }
    }
    
    @Override
    protected boolean attributeEquals(final CellFormat2 cellFormat2, final short id) {
        // Ids outside 1000 to 1030 are compared by the base class.
        if (id < ObjectProperties.propertyIds[0] || id > ObjectProperties.propertyIds[ObjectProperties.propertyIds.length - 1]) {
            return super.attributeEquals(cellFormat2, id);
        }
        // The other format must be an ObjectProperties, or the cast fails.
        final ObjectProperties objectProperties = (ObjectProperties)cellFormat2;
        switch (id) {
            case 1023: {
                // Id 1023 covers rows, cols and bytes together: equal when the sizes match and the
                // byte arrays are either the same array or both non-null with the same contents.
                if (this.rows == objectProperties.rows && this.cols == objectProperties.cols) {
                    if (this.bytes == objectProperties.bytes) {
                        return true;
                    }
                    if (this.bytes != null && objectProperties.bytes != null && this.bytes.length == objectProperties.bytes.length) {
                        for (int i = 0; i < this.bytes.length; ++i) {
                            if (this.bytes[i] != objectProperties.bytes[i]) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }
                else {
                    return false;
                }
            }
            case 1009: {
                // Each flag id compares only its own bit, so two objects can match on id 1009 and
                // still differ on other flags.
                return this.isMovable() == objectProperties.isMovable();
            }
            case 1019: {
                return this.angle == objectProperties.angle;
            }
            case 1020: {
                // Labels are equal when they are the same array, or both non-null with equal
                // strings in the same order.
                if (this.labels == objectProperties.labels) {
                    return true;
                }
                if (this.labels == null || objectProperties.labels == null || this.labels.length != objectProperties.labels.length) {
                    return false;
                }
                for (int j = 0; j < this.labels.length; ++j) {
                    if (!this.labels[j].equals(objectProperties.labels[j])) {
                        return false;
                    }
                }
                return true;
            }
            case 1021: {
                if (this.indexes == objectProperties.indexes) {
                    return true;
                }
                if (this.indexes == null || objectProperties.indexes == null || this.indexes.length != objectProperties.indexes.length) {
                    return false;
                }
                for (int k = 0; k < this.indexes.length; ++k) {
                    if (this.indexes[k] != objectProperties.indexes[k]) {
                        return false;
                    }
                }
                return true;
            }
            case 1002: {
                return this.isGrouped() == objectProperties.isGrouped();
            }
            case 1022: {
                return this.isInverted() == objectProperties.isInverted();
            }
            case 1007: {
                return this.isLocked() == objectProperties.isLocked();
            }
            case 1006: {
                return this.getMovesWithCells() == objectProperties.getMovesWithCells();
            }
            case 1003: {
                return this.isVisible() == objectProperties.isVisible();
            }
            case 1000: {
                return this.pattern2 == objectProperties.pattern2;
            }
            case 1004: {
                return this.isSelected() == objectProperties.isSelected();
            }
            case 1024: {
                return this.offsetX == objectProperties.offsetX;
            }
            case 1026: {
                return this.offsetZ == objectProperties.offsetZ;
            }
            case 1025: {
                return this.offsetY == objectProperties.offsetY;
            }
            case 1010: {
                return this.anchor.sameAnchor(objectProperties.anchor);
            }
            case 1017: {
                return this.layer == objectProperties.layer;
            }
            case 1001: {
                return this.name == objectProperties.name || this.name.equals(objectProperties.name);
            }
            case 1011: {
                return this.description == objectProperties.description || this.description.equals(objectProperties.description);
            }
            case 1018: {
                return this.alignment == objectProperties.alignment;
            }
            case 1030: {
                // Points are equal when both coordinate arrays are the same arrays, or when every
                // pair (xs[l], ys[l]) matches.
                if (this.xs == objectProperties.xs && this.ys == objectProperties.ys) {
                    return true;
                }
                if (this.xs == null || objectProperties.xs == null || this.ys == null || objectProperties.ys == null || this.xs.length != objectProperties.xs.length) {
                    return false;
                }
                for (int l = 0; l < this.xs.length; ++l) {
                    if (this.xs[l] != objectProperties.xs[l] || this.ys[l] != objectProperties.ys[l]) {
                        return false;
                    }
                }
                return true;
            }
            case 1012: {
                return this.startStyle == objectProperties.startStyle;
            }
            case 1005: {
                return this.isAutoSize() == objectProperties.isAutoSize();
            }
            case 1013: {
                return this.endStyle == objectProperties.endStyle;
            }
            case 1016: {
                return this.weight == objectProperties.weight;
            }
            case 1027: {
                return this.extentX == objectProperties.extentX;
            }
            case 1029: {
                return this.extentZ == objectProperties.extentZ;
            }
            case 1028: {
                return this.extentY == objectProperties.extentY;
            }
            case 1008: {
                return this.hasFormulas() == objectProperties.hasFormulas();
            }
            case 1014: {
                return this.isOutlined() == objectProperties.isOutlined();
            }
            case 1015: {
                return this.isHighlighted() == objectProperties.isHighlighted();
            }
            default: {
                return super.attributeEquals(cellFormat2, id);
            }
        }
    }
    
    public GridMetrics getPalette() {
        return this.palette;
    }
    
    public int[] getXs() {
        return this.xs;
    }
    
    public int[] getYs() {
        return this.ys;
    }
    
    public GRObjectPos getPos() {
        // The position is derived from the anchor, so setAnchor must have been called first.
        return this.anchor.toPosition();
    }
    
    /**
     * Sets the owner first, then reads group and palette through owner.sheet.book, so the owner
     * must already be attached to a sheet of a book.
     */
    public ObjectProperties(final GRObject owner) {
        super();
        this.setOwner(owner);
        this.group = owner.sheet.book.getGroup();
        this.palette = owner.sheet.book.getPalette();
    }
    
    public int getOffsetZ() {
        return this.offsetZ;
    }
    
    public int getCheckValue() {
        return this.angle;
    }
    
    public int getOffsetX() {
        return this.offsetX;
    }
    
    public int getOffsetY() {
        return this.offsetY;
    }
    
    public void writeLabels(final ItemList list) {
        if (this.isDefined((short)1020)) {
            // The list is replaced only when id 1020 is defined; an F1Exception ends the copy
            // without being reported, and items already inserted stay in the list.
            try {
                list.clear();
                for (int i = 0; i < this.labels.length; ++i) {
                    list.insert(i, this.labels[i]);
                }
            }
            catch (F1Exception ex) {}
        }
    }
    
    public int getIndex() {
        // Gives -1 unless exactly one index is held; with several indexes, use getIndexes.
        return (this.indexes != null && this.indexes.length == 1) ? this.indexes[0] : -1;
    }
    
    public int[] getIndexes() {
        return this.indexes;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Flag bits: grouped 0x1, visible 0x2, selected 0x4, auto size 0x8, moves with cells 0x10,
     * locked 0x20, has formulas 0x40, movable 0x80, outlined 0x100, highlighted 0x200, inverted 0x400.
     */
    public boolean isAutoSize() {
        return (this.flags & 0x8) != 0x0;
    }
    
    public boolean isOutlined() {
        return (this.flags & 0x100) != 0x0;
    }
    
    public boolean isHighlighted() {
        return (this.flags & 0x200) != 0x0;
    }
    
    public boolean hasFormulas() {
        return (this.flags & 0x40) != 0x0;
    }
    
    public boolean isGrouped() {
        return (this.flags & 0x1) != 0x0;
    }
    
    public boolean isInverted() {
        return (this.flags & 0x400) != 0x0;
    }
    
    public boolean isLocked() {
        return (this.flags & 0x20) != 0x0;
    }
    
    public boolean getMovesWithCells() {
        return (this.flags & 0x10) != 0x0;
    }
    
    public boolean isMovable() {
        return (this.flags & 0x80) != 0x0;
    }
    
    public boolean isSelected() {
        return (this.flags & 0x4) != 0x0;
    }
    
    public boolean isVisible() {
        return (this.flags & 0x2) != 0x0;
    }
    
    @Override
    protected short attributeAt(final int index) {
        // Reverse of bitFor: positions from the base class count up to the full count map back to
        // ids, so N + 5 gives 1005.
        if (index >= super.attributeCount() && index < this.attributeCount()) {
            return ObjectProperties.propertyIds[index - super.attributeCount()];
        }
        return super.attributeAt(index);
    }
    
    public void setAutoSize(final boolean value) {
        this.setFlag(value, 8, (short)1005);
    }
    
    public void setOutlined(final boolean value) {
        this.setFlag(value, 256, (short)1014);
    }
    
    public void setStartStyle(final int style) throws F1Exception {
        // Start and end styles accept 1 to 4; any other value throws F1Exception(2) and leaves the
        // old value and its defined state as they were.
        if (style < 1 || style > 4) {
            throw new F1Exception((short)2);
        }
        this.startStyle = style;
        // The range-checked setters mark their id defined but do not call updateChanged.
        this.markDefined((short)1012, true);
    }
    
    public void setHighlighted(final boolean value) {
        this.setFlag(value, 512, (short)1015);
    }
    
    public void setEndStyle(final int style) throws F1Exception {
        if (style < 1 || style > 4) {
            throw new F1Exception((short)2);
        }
        this.endStyle = style;
        this.markDefined((short)1013, true);
    }
    
    public void setCellCol(final int layer) throws F1Exception {
        // Accepts 0 to 32767 only.
        if (layer < 0 || layer > 32767) {
            throw new F1Exception((short)2);
        }
        this.layer = layer;
        this.markDefined((short)1017, true);
    }
    
    public void setCellRow(final int weight) throws F1Exception {
        // Accepts 0 to 1073741823, which is 2^30 - 1.
        if (weight < 0 || weight > 1073741823) {
            throw new F1Exception((short)2);
        }
        this.weight = weight;
        this.markDefined((short)1016, true);
    }
    
    public void setCellType(final int alignment) throws F1Exception {
        // Accepts only 0, 1 or 2.
        if (alignment < 0 || alignment > 2) {
            throw new F1Exception((short)2);
        }
        this.alignment = alignment;
        this.markDefined((short)1018, true);
    }
    
    private void setFlag(final boolean value, final int mask, final short id) {
        // The change is recorded before the bits are updated because the test needs the old bit:
        // it is true only when the stored bit differs from value.
        this.updateChanged(id, ((this.flags & mask) != 0x0) != value);
        if (value) {
            this.flags |= mask;
        }
        else {
            this.flags &= ~mask;
        }
        this.markDefined(id, true);
    }
    
    public void setHasFormulas(final boolean value) {
        this.setFlag(value, 64, (short)1008);
    }
    
    public void setGrouped(final boolean value) {
        this.setFlag(value, 1, (short)1002);
    }
    
    public void setObjectId(final int pattern2) {
        // Records a change only when the new id differs from the stored one.
        this.updateChanged((short)1000, pattern2 != this.pattern2);
        this.pattern2 = pattern2;
        this.markDefined((short)1000, true);
    }
    
    public void setData(final int rows, final int cols, final byte[] bytes) {
        // Keeps the caller's array itself, so later writes to that array show up here and in
        // comparisons.
        this.rows = rows;
        this.cols = cols;
        this.bytes = bytes;
        this.markDefined((short)1023, true);
    }
    
    public void setDescription(final String description) {
        // Null is stored as an empty string.
        this.description = ((description == null) ? "" : description);
        this.markDefined((short)1011, true);
    }
    
    public void readExtent(final ArrowHead point) {
        // A null point clears the used state of all three extent ids; otherwise all three are set
        // and marked defined.
        if (point == null) {
            this.setUsed((short)1027, false);
            this.setUsed((short)1028, false);
            this.setUsed((short)1029, false);
        }
        else {
            this.setExtentX(point.getX());
            this.setExtentY(point.getY());
            this.setExtentZ(point.getZ());
        }
    }
    
    public void setExtentZ(final int extentZ) {
        this.extentZ = extentZ;
        this.markDefined((short)1029, true);
    }
    
    public void setExtentX(final int extentX) {
        this.extentX = extentX;
        this.markDefined((short)1027, true);
    }
    
    public void setExtentY(final int extentY) {
        this.extentY = extentY;
        this.markDefined((short)1028, true);
    }
    
    public void readOffset(final ArrowHead point) {
        // Same as readExtent, for the offset ids 1024 to 1026.
        if (point == null) {
            this.setUsed((short)1024, false);
            this.setUsed((short)1025, false);
            this.setUsed((short)1026, false);
        }
        else {
            this.setOffsetX(point.getX());
            this.setOffsetY(point.getY());
            this.setOffsetZ(point.getZ());
        }
    }
    
    public void setOffsetZ(final int offsetZ) {
        this.offsetZ = offsetZ;
        this.markDefined((short)1026, true);
    }
    
    public void setOffsetX(final int offsetX) {
        this.offsetX = offsetX;
        this.markDefined((short)1024, true);
    }
    
    public void setOffsetY(final int offsetY) {
        this.offsetY = offsetY;
        this.markDefined((short)1025, true);
    }
    
    public void readLabels(final ItemList list) {
        try {
            // The array is sized from list.count() before any item is read; id 1020 is marked
            // defined only when every item was read, and a failure leaves the partly filled array
            // in place.
            this.labels = new String[list.count()];
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = list.getItem(i);
            }
            this.markDefined((short)1020, true);
        }
        catch (F1Exception ex) {}
    }
    
    public void setInverted(final boolean value) {
        this.setFlag(value, 1024, (short)1022);
    }
    
    public void setIndex(final int index) {
        // Reuses a one-element array or replaces the current one, then puts the index in slot 0.
        if (this.indexes == null || this.indexes.length != 1) {
            this.indexes = new int[1];
        }
        this.indexes[0] = index;
        this.markDefined((short)1021, true);
    }
    
    public void setIndexes(final int[] array) {
        // Copies the values, so the caller's array is not kept; the stored array is replaced only
        // when the length changes.
        if (this.indexes == null || this.indexes.length != array.length) {
            this.indexes = new int[array.length];
        }
        for (int i = 0; i < this.indexes.length; ++i) {
            this.indexes[i] = array[i];
        }
        this.markDefined((short)1021, true);
    }
    
    public void setLocked(final boolean value) {
        this.setFlag(value, 32, (short)1007);
    }
    
    public void setMovesWithCells(final boolean value) {
        this.setFlag(value, 16, (short)1006);
    }
    
    public void setName(final String name) {
        // The change test compares against the previous name before it is replaced; a null
        // argument is then stored as an empty string.
        this.updateChanged((short)1001, (this.name == null && name != null) || (this.name != name && !this.name.equals(name)));
        this.name = ((name == null) ? "" : name);
        this.markDefined((short)1001, true);
    }
    
    public void setPoints(final AnchorPoint[] array) {
        // Both coordinate arrays are replaced together when the point count changes, so they have
        // equal length after this call.
        if (this.xs == null || this.xs.length != array.length) {
            this.xs = new int[array.length];
            this.ys = new int[array.length];
        }
        for (int i = 0; i < array.length; ++i) {
            this.xs[i] = array[i].x;
            this.ys[i] = array[i].y;
        }
        this.markDefined((short)1030, true);
    }
    
    public void setAnchor(final ObjectAnchor objectAnchor) {
        // The anchor is created on first use and then overwritten by copyFrom, so the caller's
        // anchor object is not kept.
        if (this.anchor == null) {
            this.anchor = new ObjectAnchor();
        }
        this.anchor.copyFrom(objectAnchor);
        this.markDefined((short)1010, true);
    }
    
    public void setMovable(final boolean value) {
        this.setFlag(value, 128, (short)1009);
    }
    
    public void setSelected(final boolean value) {
        this.setFlag(value, 4, (short)1004);
    }
    
    public void setCheckValue(final int angle) {
        this.angle = angle;
        this.markDefined((short)1019, true);
    }
    
    public void setVisible(final boolean value) {
        this.setFlag(value, 2, (short)1003);
    }
    
    static {
        propertyIds = new short[] { 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 1030 };
    }
}
