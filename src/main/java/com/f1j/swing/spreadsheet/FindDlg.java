package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.swing.JBook;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Finds the next cell in the selection that holds the text and makes it the active cell; the
 * check boxes stand for the search flags match case, entire cells, by columns and in formulas.
 */
public class FindDlg extends BaseDialog {
    /**
     * Order matches flagBoxes: box i sets flags[i].
     */
    private static final int[] flags = { FindReplaceInfo.kMatchCase, FindReplaceInfo.kMatchEntireCells,
            FindReplaceInfo.kByColumns, FindReplaceInfo.kInFormulas };
    JTextField findField;
    JCheckBox[] flagBoxes;
    /**
     * Kept between searches, so each OK goes on from the last match.
     */
    static String lastText = "";

    public FindDlg(JBook book) {
        this(book, 242);
    }

    /**
     * Package-private so ReplaceDlg can pass its own command id.
     */
    FindDlg(JBook book, int commandId) {
        super(book, true, commandId);
    }

    protected void initOnce() {
        createControls();
        layoutControls(242, new String[] { null, null, null, null, null },
                new JComponent[] { findField, flagBoxes[0], flagBoxes[1], flagBoxes[2], flagBoxes[3] });
    }

    /**
     * Kept apart from initOnce, so ReplaceDlg builds the same controls and lays them out its own
     * way.
     */
    void createControls() {
        // Starts from the last searched text, which find and replace dialogs share.
        findField = new JTextField(lastText, 20);
        flagBoxes = new JCheckBox[flags.length];
        for (int i = 0; i < flags.length; i++)
            flagBoxes[i] = new JCheckBox();
    }

    protected JComponent getInputComponent() {
        return findField;
    }

    /**
     * ORs in the flag of each checked box; none checked gives 0.
     */
    int getFlags() {
        int result = 0;
        for (int i = 0; i < flags.length; i++)
            if (flagBoxes[i].isSelected())
                result |= flags[i];
        return result;
    }

    /**
     * No match leaves the active cell where it is and beeps.
     */
    protected void onOk() throws Throwable {
        // Saved before searching, so the next dialog offers it even when nothing matches.
        lastText = findField.getText();
        FindReplaceInfo info = bookModel.findNext(lastText, getFlags());
        if (info == null)
            playBeep();
        else {
            bookModel.setSheet(info.getSheet());
            bookModel.setActiveCell(info.getRow(), info.getCol());
        }
    }
}
