/*
 * Carries a short error code with the exception and turns a code into text by looking it up in
 * errorCodes, then reading that message id from Resources. The one-argument constructor reads the
 * text once from a fixed resource set. getLocalizedMessage repeats the lookup with the default
 * lcid on every call, and the static getMessage does it for any group and lcid without an
 * instance. The two-argument constructor stores the given message, but getLocalizedMessage still
 * ignores it and returns the resource text for the code.
 */
package com.elrevia.util;

public class F1Exception extends Exception
{
    /**
     * Codes run from 1 to 64 without gaps, so each is also a valid index into errorCodes; index 0
     * exists but no constant names it.
     */
    public static final short GENERAL = 1;
    public static final short BAD_ARGUMENT = 2;
    public static final short NO_MEMORY = 3;
    public static final short BAD_FORMULA = 4;
    public static final short BUF_TOO_SHORT = 5;
    public static final short NOT_FOUND = 6;
    public static final short BAD_RC = 7;
    public static final short BAD_HSS = 8;
    public static final short TOO_MANY_HSS = 9;
    public static final short NO_WORKBOOK = 10;
    public static final short UNABLE_TO_OPEN_FILE = 11;
    public static final short INVALID_FILE = 12;
    public static final short INSERT_SHIFT_OFF_WORKBOOK = 13;
    public static final short ONLY_ONE_RANGE = 14;
    public static final short NOTHING_TO_PASTE = 15;
    public static final short BAD_NUMBER_FORMAT = 16;
    public static final short TOO_MANY_FONTS = 17;
    public static final short TOO_MANY_SELECTED_RANGES = 18;
    public static final short UNABLE_TO_WRITE_FILE = 19;
    public static final short NO_TRANSACTION = 20;
    public static final short NOTHING_TO_PRINT = 21;
    public static final short PRINT_MARGINS_DONT_FIT = 22;
    public static final short CANCEL = 23;
    public static final short UNABLE_TO_INITIALIZE_PRINTER = 24;
    public static final short STRING_TOO_LONG = 25;
    public static final short FORMULA_TOO_LONG = 26;
    public static final short UNABLE_TO_OPEN_CLIPBOARD = 27;
    public static final short PASTE_WOULD_OVERFLOW_SHEET = 28;
    public static final short LOCKED_CELLS_CANNOT_BE_MODIFIED = 29;
    public static final short LOCKED_DOCUMENT_CANNOT_BE_MODIFIED = 30;
    public static final short INVALID_NAME = 31;
    public static final short CANT_DELETE_NAME_IN_USE = 32;
    public static final short UNABLE_TO_FIND_NAME = 33;
    public static final short NO_WINDOW = 34;
    public static final short SELECTION = 35;
    public static final short TOO_MANY_OBJECTS = 36;
    public static final short INVALID_OBJECT_TYPE = 37;
    public static final short OBJECT_NOT_FOUND = 38;
    public static final short INVALID_REQUEST = 39;
    public static final short BAD_VALIDATIONRULE = 40;
    public static final short BAD_INPUTMASK = 41;
    public static final short VALIDATION_FAILED = 42;
    public static final short NO_ODBC_CONNECTION = 43;
    public static final short UNABLE_TO_LOAD_ODBC = 44;
    public static final short UNSUPPORTED_FEATURE = 45;
    public static final short ARRAY_OVERFLOW = 46;
    public static final short MUST_HAVE_LOCK = 47;
    public static final short UNSUPPORTED_SQL_TYPE = 48;
    public static final short PARTIAL_ARRAY_FORMULA_CANNOT_BE_MODIFIED = 49;
    public static final short DUPLICATE_SHEET_NAME = 50;
    public static final short CANNOT_UNDO = 51;
    public static final short CANNOT_REDO = 52;
    public static final short PARTIAL_MERGED_CELL_CANNOT_BE_MODIFIED = 53;
    public static final short CANNOT_UPDATE_REGISTRY = 54;
    public static final short CANNOT_DELETE_LAST_VISIBLE_SHEET = 55;
    public static final short CANNOT_HIDE_LAST_VISIBLE_SHEET = 56;
    public static final short DUPLICATE_NAME = 57;
    public static final short DP_XSLTProcessorNotFound = 58;
    public static final short DP_DataTypeNotSupport = 59;
    public static final short DP_BadCellFormattingMode = 60;
    public static final short DP_XSLTDocumentInvalid = 61;
    public static final short CANNOT_PERFORM_OPERATION_ON_MERGED_CELLS = 62;
    public static final short CANNOT_PERFORM_OPERATION_ON_ARRAY_ENTERED_CELLS = 63;
    public static final short TOO_MANY_COLORS_TO_ENCODE_GIF = 64;
    /**
     * Equal to the highest code; a new code needs a matching errorCodes entry or its lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final short LAST = 64;
    /**
     * Set by both constructors and never changed afterwards.
     */
    private short error;
    // maps each error code to the id of its message in the resources
    private static final int errorCodes[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 
        30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 
        40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 
        50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 
        60, 61, 62, 63, 150
    };

    /**
     * word0 indexes errorCodes directly, so only 0 to 64 are accepted. For example, code 23 reads
     * message id 23 and code 64 reads message id 150. Any other value throws
     * ArrayIndexOutOfBoundsException before the exception is built.
     */
    public F1Exception(short word0)
    {
        // The number passed here sits in the argument slot that getLocalizedMessage fills with the
        // default lcid.
        super(Resources.getResources((Group)null, 1415342).getString(errorCodes[word0]));
        error = word0;
    }

    public F1Exception(short word0, String s)
    {
        super(s);
        error = word0;
    }

    public short getError()
    {
        return error;
    }

    /**
     * Builds the text fresh on each call, so a change to the default lcid is picked up by
     * exceptions that already exist.
     */
    public String getLocalizedMessage()
    {
        int i = LocaleUtil.factory.defaultLcid();
        Resources resources = Resources.getResources((Group)null, i);
        return resources.getString(errorCodes[error]);
    }

    /**
     * Static lookup for callers holding only a code, a group and an lcid; the same 0 to 64 range
     * applies to word0.
     */
    public static String getMessage(short word0, Group g, int i)
    {
        Resources resources = Resources.getResources(g, i);
        return resources.getString(errorCodes[word0]);
    }

}
