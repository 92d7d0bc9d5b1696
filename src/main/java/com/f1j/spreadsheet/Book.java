/*
 * Declares the contract for a workbook. It covers the workbook's sheets (count, insertion and
 * deletion), defined names, default format and font, reading from a stream, a path or a byte blob,
 * writing a chosen sheet, recalculation and iteration settings, and ChangeTracker listeners. As an
 * interface extending Model, Constants and ParseConstants, it holds no state of its own.
 * Implementations supply all behavior, and every constant from the two constant interfaces is
 * visible to them.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.grid.mvc.Model;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Font2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ParseConstants;
import com.elrevia.util.BorderFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The top level Book object. This class maintains a list of
 *  child Sheet objects.
 *
 */
public interface Book extends Model, Constants, ParseConstants
{
    /**
     * Paired with removeBookListener further down, which takes the same ChangeTracker type.
     */
    public abstract void addBookListener(ChangeTracker listener);

    public abstract CellFormat2 getDefaultFormat();

    public abstract DataSourceCollection getDataSourceCollection();

    public abstract void setGroupName(String name)
        throws F1Exception;

    public abstract WorkbookSheets getViewInfo();

    public abstract GridMetrics getPalette();

    /**
     * Sheet count query. setNumSheets sets a total, while insertSheets and deleteSheets work from
     * a start index and a count, and all three may throw F1Exception.
     */
    public abstract int getSheetCount();

    public abstract void setNumSheets(int count)
        throws F1Exception;

    public abstract void insertSheets(int index, int count)
        throws F1Exception;

    public abstract void deleteSheets(int index, int count)
        throws F1Exception;

    public abstract String getDefinedName(String name, int row, int col)
        throws F1Exception;

    public abstract void setViewInfo(WorkbookSheets viewInfo);

    public abstract String getName();

    public abstract void setName(String name);

    /**
     * There are four read entry points: an InputStream, a path String, a byte blob, and an
     * InputStream with an explicit short fileType. Each returns a short and declares both
     * IOException and F1Exception.
     */
    public abstract short read(InputStream in)
        throws IOException, F1Exception;

    public abstract short read(String path)
        throws IOException, F1Exception;

    public abstract short readFromBlob(byte blob[])
        throws IOException, F1Exception;

    public abstract short read(InputStream in, short fileType)
        throws IOException, F1Exception;

    public abstract void setAutoRecalc(boolean autoRecalc);

    public abstract void setIgnoreRefresh(boolean ignore);

    /**
     * writeToBlob is the counterpart of readFromBlob and declares only F1Exception. The write
     * overloads take a target Sheet and a fileType, optionally flags, and return a boolean.
     */
    public abstract byte[] writeToBlob()
        throws F1Exception;

    public abstract boolean write(Sheet sheet, OutputStream out, short fileType, short flags)
        throws IOException, F1Exception;

    public abstract boolean write(Sheet sheet, OutputStream out, short fileType)
        throws IOException, F1Exception;

    public abstract boolean write(Sheet sheet, String path, short fileType)
        throws IOException, F1Exception;

    public abstract Font2 getDefaultFont();

    public abstract WorkbookSheets getBookViewInfo();

    /**
     * Iteration settings come as setter and getter pairs: an enabled flag, a maximum count as int,
     * and a maximum change as double.
     */
    public abstract void setIterationEnabled(boolean enabled);

    public abstract void setIterationMax(int max);

    public abstract void setIterationMaxChange(double maxChange);

    public abstract boolean isIterationEnabled();

    public abstract int getIterationMax();

    public abstract double getIterationMaxChange();

    public abstract String getVersionString();

    public abstract int getVersion();

    public abstract boolean isAutoRecalc();

    public abstract short getColWidthUnits();

    public abstract boolean isColWidthInTwips();

    public abstract void initBook();

    /**
     * The second setDefinedName overload adds a Sheet alongside row and column. getDefinedName,
     * deleteDefinedName and getDefinedNameCount complete the defined-name operations.
     */
    public abstract void setDefinedName(String name, String formula, int row, int col)
        throws F1Exception;

    public abstract void setDefinedName(String name, String formula, Sheet sheet, int row, int col)
        throws F1Exception;

    public abstract RangeList getRegion(String ref, int sheet, int row, int col, BorderFormat nullError)
        throws F1Exception;

    public abstract String getGroupName();

    /**
     * recalc declares F1Exception, while checkRecalc and setAutoRecalc declare none.
     */
    public abstract void recalc()
        throws F1Exception;

    public abstract void checkRecalc();

    public abstract void deleteDefinedName(String name)
        throws F1Exception;

    public abstract long getModifiedCount();

    public abstract Sheet getSheet(int index);

    public abstract int getDefinedNameCount();

    public abstract boolean isPrecisionAsDisplayed();

    public abstract void setPrecisionAsDisplayed(boolean enabled);

    /**
     * Copies from another Book given as the source and may fail with F1Exception.
     */
    public abstract void copyAll(Book source)
        throws F1Exception;

    public abstract Book findBook(String name);

    public abstract void removeBookListener(ChangeTracker listener);

    public abstract CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
        throws F1Exception;

    public abstract String formatRCNr(int row, int col, boolean rowAbsolute, boolean colAbsolute);

    public abstract CustomFillLists getAutoFiller();

    public abstract String[] getValueFormats(int index, BorderFormat nullError);

    public abstract void gc(boolean all, boolean compact);
}
