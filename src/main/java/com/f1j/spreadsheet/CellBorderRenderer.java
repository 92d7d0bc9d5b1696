package com.f1j.spreadsheet;

import com.elrevia.paint.CellBorder;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Canvas;

class CellBorderRenderer {
    int rowCount;
    int colCount;
    int[] rowHeights;
    int[] colWidths;
    byte[][] vertColors;
    byte[][] vertStyles;
    byte[][] horzColors;
    byte[][] horzStyles;
    CellBorder cellBorder;
    GridMetrics metrics;
    int unitWidth;
    int unitHeight;

    CellBorderRenderer() {
        this.cellBorder = new CellBorder();
    }

    void ensureCapacity(final int cols, final int rows) {
        int cur_rows = (this.rowHeights == null) ? 0 : this.rowHeights.length;
        if (cur_rows < rows) {
            if (cur_rows < rows) {
                final byte[][] rows_colorB = new byte[rows][];
                final byte[][] rows_styleB = new byte[rows][];
                final byte[][] rows_colorR = new byte[rows][];
                final byte[][] rows_styleR = new byte[rows][];
                final int[] newRows = new int[rows];
                if (cur_rows > 0) {
                    System.arraycopy(this.vertColors, 0, rows_colorB, 0, cur_rows);
                    System.arraycopy(this.vertStyles, 0, rows_styleB, 0, cur_rows);
                    System.arraycopy(this.horzColors, 0, rows_colorR, 0, cur_rows);
                    System.arraycopy(this.horzStyles, 0, rows_styleR, 0, cur_rows);
                }
                this.vertColors = rows_colorB;
                this.vertStyles = rows_styleB;
                this.horzColors = rows_colorR;
                this.horzStyles = rows_styleR;
                this.rowHeights = newRows;
            }
        }
        if (this.colWidths == null || this.colWidths.length < cols) {
            this.colWidths = new int[cols];
        }
        for (int r = 0; r < rows; ++r) {
            if (this.horzStyles[r] == null || this.horzStyles[r].length < cols) {
                this.vertColors[r] = new byte[cols];
                this.vertStyles[r] = new byte[cols];
                this.horzColors[r] = new byte[cols];
                this.horzStyles[r] = new byte[cols];
            }
        }
        this.rowCount = rows;
        this.colCount = cols;
    }

    public void drawHorizontalEdge(final Canvas canvas, final int y, final int x1, final int x2, int st, final int cB, int stB1, final int cB1, int stB2, final int cB2, int stR1, final int cR1, int stR2, final int cR2, int stA, final int cA1, int stA2, final int cA2) {
        this.drawEdgeGlyph(canvas, st, cB, false);
        final int uw = this.unitWidth;
        final int uh = this.unitHeight;
        // Negated color rank; a missing border ranks lowest
        final int rcB = (st == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cB));
        final int rcB2 = (stB1 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cB1));
        final int rcB3 = (stB2 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cB2));
        final int rcR1 = (stR1 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cR1));
        final int rcR2 = (stR2 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cR2));
        final int rcA1 = (stA == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cA1));
        final int rcA2 = (stA2 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cA2));
        final int rgB = styleWeight(st);
        final int rgBleft = styleWeight(stB1);
        final int rgR2 = styleWeight(stR2);
        if (st == 6) {
            // Double line: two outer strokes and a cleared middle
            int xA1 = x1;
            int xB1 = x1;
            int x2_a = x1;
            int xB2 = x2;
            int xB3 = x2;
            int xA2 = x2;
            if (stB1 == 6) {
                if (stB2 == 6) {
                    if (rcB3 > rcB) {
                        xA1 += uw;
                    }
                }
                else if (rcB > rcB2) {
                    xA1 -= uw * 2;
                }
                else {
                    xA1 += uw;
                }
                if (stR1 == 6) {
                    if (rcR1 > rcB) {
                        x2_a += uw;
                    }
                }
                else if (rcB > rcB2) {
                    x2_a -= uw * 2;
                }
                else {
                    x2_a += uw;
                }
            }
            else if ((stB2 == 5 || stB2 == 6 || stR1 == 5 || stR1 == 6)) {
                final boolean thickB2 = stB2 == 6;
                final boolean ThickR1 = stR1 == 6;
                if ((thickB2 | ThickR1)) {
                    if (!thickB2) {
                        xA1 -= uw;
                        if (rcB > rcR1) {
                            xA1 -= uw;
                        }
                    }
                    else if (!ThickR1) {
                        x2_a -= uw;
                        if (rcB > rcB3) {
                            x2_a -= uw;
                        }
                    }
                    else {
                        if (rcB < rcB3) {
                            xA1 += uw;
                        }
                        if (rcB < rcR1) {
                            x2_a += uw;
                        }
                    }
                }
                else {
                    xA1 += uw;
                    x2_a += uw;
                    xB1 += uw;
                }
            }
            if (stR2 == 6) {
                if (stA == 6) {
                    xB2 -= uw;
                    if (rcA1 > rcB) {
                        xB2 -= uw;
                    }
                }
                else if (rcB >= rcR2) {
                    xB2 += uw;
                }
                else {
                    xB2 -= uw * 2;
                }
                if (stA2 == 6) {
                    xA2 -= uw;
                    if (rcA2 > rcB) {
                        xA2 -= uw;
                    }
                }
                else if (rcB >= rcR2) {
                    xA2 += uw;
                }
                else {
                    xA2 -= uw * 2;
                }
            }
            else if ((stA == 5 || stA == 6 || stA2 == 5 || stA2 == 6)) {
                final boolean thickA1 = stA == 6;
                final boolean thickA2 = stA2 == 6;
                if ((thickA1 | thickA2)) {
                    if (!thickA1) {
                        xA2 -= uw * 2;
                        if (rcB > rcA2) {
                            xB2 += uw;
                            xA2 += uw;
                        }
                    }
                    else if (!thickA2) {
                        xB2 -= uw * 2;
                        if (rcB > rcA1) {
                            xB2 += uw;
                            xA2 += uw;
                        }
                    }
                    else {
                        xB2 -= uw;
                        xA2 -= uw;
                        if (rcB < rcA1) {
                            xB2 -= uw;
                        }
                        if (rcB < rcA2) {
                            xA2 -= uw;
                        }
                    }
                }
                else {
                    xB2 -= uw * 2;
                    xA2 -= uw * 2;
                    xB3 -= uw * 2;
                }
            }
            canvas.fillRect(xA1, y - uh, xB2 - xA1 + 1, uh);
            canvas.fillRect(x2_a, y + uh, xA2 - x2_a + 1, uh);
            canvas.clearRect(xB1, y, xB3 - xB1 + 1, uh);
        }
        else {
            int leftOuter = x1 - uw;
            if (stB2 == 2 || stB2 == 5 || stB2 == 6 || stB2 == 8 || stB2 == 10 || stB2 == 12 || stR1 == 2 || stR1 == 5 || stR1 == 6 || stR1 == 8 || stR1 == 10 || stR1 == 12) {
                leftOuter -= uw;
            }
            int leftInner = x1;
            if (stB2 == 5 || stB2 == 6 || stR1 == 2 || stR1 == 5 || stR1 == 6 || stR1 == 8 || stR1 == 10 || stR1 == 12) {
                leftInner += uw;
            }
            int rightInner = x2 - uw;
            if (stA == 2 || stA == 5 || stA == 6 || stA == 8 || stA == 10 || stA == 12 || stA2 == 2 || stA2 == 5 || stA2 == 6 || stA2 == 8 || stA2 == 10 || stA2 == 12) {
                rightInner -= uw;
            }
            int rightOuter = x2;
            if (stA == 5 || stA == 6 || stA2 == 5 || stA2 == 6) {
                rightOuter += uw;
            }
            // Stop short of a joint owned by a stronger border
            int left = leftOuter;
            if (rgBleft > rgB || rgBleft == rgB && rcB2 > rcB || stB2 == 6 && stR1 == 6 || stB2 != 6 && rcB3 > rcB || stR1 != 6 && rcR1 > rcB) {
                left = leftInner;
            }
            int right = rightOuter;
            if (rgR2 > rgB || rgR2 == rgB && rcR2 > rcB || stA == 6 && stA2 == 6 || stA != 6 && rcA1 > rcB || stA2 != 6 && rcA2 > rcB) {
                right = rightInner;
            }
            int width = right - left + 1;
            switch (st) {
                case 1:
                case 3:
                case 4:
                case 9:
                case 11:
                case 13: {
                    canvas.fillRect(left, y, width, uh);
                    break;
                }
                case 2:
                case 8:
                case 10:
                case 12: {
                    canvas.fillRect(left, y - uh, width, uh * 2);
                    break;
                }
                case 5: {
                    canvas.fillRect(left, y - uh, width, uh * 3);
                    break;
                }
                case 7: {
                    final int rule = (uh > 2) ? (uh / 2) : 1;
                    canvas.fillRect(left, y, width, rule);
                    break;
                }
            }
        }
    }

    public void drawEdgeGlyph(final Canvas canvas, final int border, final int color, final boolean inY) {
        int ch = 1;
        switch (border) {
            case 3:
            case 8: {
                ch = (inY ? '\u0005' : '\u0006');
                break;
            }
            case 4: {
                ch = (inY ? '\u001f' : '\u001e');
                break;
            }
            case 7: {
                if (canvas.getScaledWidth() <= 120) {
                    ch = 2;
                    break;
                }
                break;
            }
            case 13: {
                ch = (inY ? '\u0007' : '\b');
                break;
            }
        }
        canvas.setPen(ch, color, 1);
    }

    public void drawVerticalEdge(final Canvas canvas, final int x, final int y1, final int y2, int st, final int cB, int stB1, final int cB1, int stB2, final int cB2, int stR1, final int cR1, int stR2, final int cR2, int stA, final int cA1, int stA2, final int cA2) {
        this.drawEdgeGlyph(canvas, st, cB, true);
        final int uw = this.unitWidth;
        final int uh = this.unitHeight;
        final int rcBy1 = (st == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cB));
        final int rcAy1 = (stB1 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cB1));
        final int rcAy2 = (stR2 == 0) ? Integer.MIN_VALUE : (-this.metrics.colorRank(cR2));
        final int rgB = styleWeight(st);
        final int rgAleft = styleWeight(stB1);
        final int rgAright = styleWeight(stR2);
        int yA1 = y1;
        int yB2 = y2;
        if ((rcBy1 > rcAy1 && rgB >= rgAleft) || rgB > rgAleft) {
            if (stB2 == 2 || stB2 == 5 || stB2 == 6 || stB2 == 8 || stB2 == 10 || stB2 == 12 || stR1 == 2 || stR1 == 5 || stR1 == 6 || stR1 == 8 || stR1 == 10 || stR1 == 12) {
                yA1 -= uh;
            }
            yA1 -= uh;
        }
        else if (stB2 == 5 || stB2 == 6 || stR1 == 5 || stR1 == 6) {
            yA1 += uh;
        }
        if ((rcBy1 > rcAy2 && rgB >= rgAright) || rgB > rgAright) {
            if (stA == 5 || stA == 6 || stA2 == 5 || stA2 == 6) {
                yB2 += uh;
            }
        }
        else {
            if (stA == 2 || stA == 5 || stA == 6 || stA == 8 || stA == 10 || stA == 12 || stA2 == 2 || stA2 == 5 || stA2 == 6 || stA2 == 8 || stA2 == 10 || stA2 == 12) {
                yB2 -= uh;
            }
            yB2 -= uh;
        }
        int height = yB2 - yA1 + 1;
        switch (st) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
            case 13: {
                canvas.fillRect(x, yA1, uw, height);
                break;
            }
            case 2:
            case 8:
            case 10:
            case 12: {
                canvas.fillRect(x - uw, yA1, uw * 2, height);
                break;
            }
            case 5: {
                canvas.fillRect(x - uw, yA1, uw * 3, height);
                break;
            }
            case 6: {
                canvas.fillRect(x - uw, yA1, uw, height);
                canvas.fillRect(x + uw, yA1, uw, height);
                canvas.clearRect(x, yA1, uw, height);
                break;
            }
            case 7: {
                final int rule = (uw > 2) ? (uw / 2) : 1;
                canvas.fillRect(x, yA1, rule, yB2 - yA1);
                break;
            }
        }
    }

    void setHorizontalRun(final int row, int col1, final int col2, final int height, final short st, final int color) {
        while (col1 <= col2) {
            this.rowHeights[row] = height;
            this.horzStyles[row][col1] = (byte)st;
            this.horzColors[row][col1] = (byte)color;
            ++col1;
        }
    }

    void setVerticalRun(final int col, int row1, final int row2, final int width, final short st, final int color) {
        while (row1 <= row2) {
            this.colWidths[col] = width;
            this.vertStyles[row1][col] = (byte)st;
            this.vertColors[row1][col] = (byte)color;
            ++row1;
        }
    }

    public void drawBorders(final Canvas canvas, final GridMetrics metrics, final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        this.metrics = metrics;
        this.unitWidth = canvas.getPrintWidth();
        this.unitHeight = canvas.getPrintHeight();
        // Vertical edges: merge equal segments down each column
        for (int col = firstCol; col <= lastCol; ++col) {
            int rgBtop;
            if (firstRow > 0) {
                final int stB = this.vertStyles[firstRow - 1][col];
                rgBtop = ((stB >= 0) ? stB : (-stB));
            }
            else {
                rgBtop = CellBorder.NONE;
            }
            byte cBBtop = (rgBtop == CellBorder.NONE) ? 0 : this.vertColors[firstRow - 1][col];
            int rgRleft;
            if (col > 0) {
                final int stR = this.horzStyles[firstRow][col - 1];
                rgRleft = ((stR >= 0) ? stR : (-stR));
            }
            else {
                rgRleft = CellBorder.NONE;
            }
            byte cBRleft = (rgRleft == CellBorder.NONE) ? 0 : this.horzColors[firstRow][col - 1];
            final int stRright = this.horzStyles[firstRow][col];
            int rgRright = (stRright >= 0) ? stRright : (-stRright);
            byte cBRright = this.horzColors[firstRow][col];
            final int stBi = this.vertStyles[firstRow][col];
            int rgBi = (stBi >= 0) ? stBi : (-stBi);
            byte cBBi = vertColors[firstRow][col];
            int y1 = rowHeights[firstRow] + 1;
            int x = colWidths[col] - unitWidth + 1;
            for (int rowi = firstRow + 1; ; ++rowi) {
                final int stB = vertStyles[rowi][col];
                int rgBbottom = ((stB >= 0) ? stB : (-stB));
                byte cBBbottom = vertColors[rowi][col];
                if (rowi == lastRow || rgBi != rgBbottom || cBBi != cBBbottom) {
                    int rgRleftBottom;
                    if (col > 0) {
                        final int stR2left = horzStyles[rowi][col - 1];
                        rgRleftBottom = ((stR2left >= 0) ? stR2left : (-stR2left));
                    }
                    else {
                        rgRleftBottom = CellBorder.NONE;
                    }
                    byte cBRleftBottom = (rgRleftBottom == CellBorder.NONE) ? 0 : horzColors[rowi][col - 1];
                    final int stR2right = horzStyles[rowi][col];
                    final int rgRrightBottom = (stR2right >= 0) ? stR2right : (-stR2right);
                    byte cBRrightBottom = horzColors[rowi][col];
                    int y2 = rowHeights[rowi];
                    if (rgBi != CellBorder.NONE) {
                        this.drawVerticalEdge(canvas, x, y1, y2, rgBi, cBBi, rgBtop, cBBtop, rgRleft, cBRleft, rgRright, cBRright, rgBbottom, cBBbottom, rgRleftBottom, cBRleftBottom, rgRrightBottom, cBRrightBottom);
                    }
                    if (rowi == lastRow) {
                        break;
                    }
                    y1 = y2 + 1;
                    rgBtop = rgBi;
                    cBBtop = cBBi;
                    rgRleft = rgRleftBottom;
                    cBRleft = cBRleftBottom;
                    rgRright = rgRrightBottom;
                    cBRright = cBRrightBottom;
                    rgBi = rgBbottom;
                    cBBi = cBBbottom;
                }
            }
        }
        // Horizontal edges: merge equal segments along each row
        for (int row = firstRow; row <= lastRow; ++row) {
            final byte[] rBstyles = this.vertStyles[row];
            final byte[] rBcolors = this.vertColors[row];
            final byte[] rRstyles = this.horzStyles[row];
            final byte[] rRcolors = this.horzColors[row];
            int rgRleft;
            if (firstCol > 0) {
                final int stR = rRstyles[firstCol - 1];
                rgRleft = ((stR >= 0) ? stR : (-stR));
            }
            else {
                rgRleft = CellBorder.NONE;
            }
            byte cBRleft = (rgRleft == CellBorder.NONE) ? 0 : rRcolors[firstCol - 1];
            int rgBtop;
            if (row > 0) {
                final int stB = this.vertStyles[row - 1][firstCol];
                rgBtop = ((stB >= 0) ? stB : (-stB));
            }
            else {
                rgBtop = CellBorder.NONE;
            }
            byte cBBtop = (rgBtop == CellBorder.NONE) ? 0 : this.vertColors[row - 1][firstCol];
            final int stBi = rBstyles[firstCol];
            int rgBi = (stBi >= 0) ? stBi : (-stBi);
            byte cBBi = rBcolors[firstCol];
            final int stR2 = rRstyles[firstCol];
            int rgRi = (stR2 >= 0) ? stR2 : (-stR2);
            byte cBRi = rRcolors[firstCol];
            int x1 = colWidths[firstCol] + 1;
            int y = rowHeights[row] - unitHeight + 1;
            for (int coli = firstCol + 1; ; ++coli) {
                final int stR3 = rRstyles[coli];
                int rgRright = ((stR3 >= 0) ? stR3 : (-stR3));
                byte cBRright = rRcolors[coli];
                int rgBtopRight;
                if (row > 0) {
                    final int stB2 = this.vertStyles[row - 1][coli];
                    rgBtopRight = ((stB2 >= 0) ? stB2 : (-stB2));
                }
                else {
                    rgBtopRight = CellBorder.NONE;
                }
                byte cBBtopRight = (rgBtopRight == CellBorder.NONE) ? 0 : this.vertColors[row - 1][coli];
                final int stB3 = rBstyles[coli];
                int rgBbottomRight = ((stB3 >= 0) ? stB3 : (-stB3));
                byte cBBbottomRight = rBcolors[coli];
                if (coli == lastCol || rgRi != rgRright || cBRi != cBRright || rgRi != rgBtopRight || cBRi != cBBtopRight || rgRi != rgBbottomRight || cBRi != cBBbottomRight || rgRi == 6) {
                    final int x2 = colWidths[coli];
                    if (rgRi != CellBorder.NONE) {
                        this.drawHorizontalEdge(canvas, y, x1, x2, rgRi, cBRi, rgRleft, cBRleft, rgBtop, cBBtop, rgBi, cBBi, rgRright, cBRright, rgBtopRight, cBBtopRight, rgBbottomRight, cBBbottomRight);
                    }
                    if (coli == lastCol) {
                        break;
                    }
                    x1 = x2 + 1;
                    rgRleft = rgRi;
                    cBRleft = cBRi;
                    rgBtop = rgBtopRight;
                    cBBtop = cBBtopRight;
                    rgBi = rgBbottomRight;
                    cBBi = cBBbottomRight;
                    rgRi = rgRright;
                    cBRi = cBRright;
                }
            }
        }
    }

    // Relative weight of a border style; the heavier border owns a joint
    private final static int styleWeight(final int style) {
        int brR = 0;
        switch (style) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
            case 13: {
                brR = 2;
                break;
            }
            case 2:
            case 8:
            case 10:
            case 12: {
                brR = 3;
                break;
            }
            case 5: {
                brR = 5;
                break;
            }
            case 6: {
                brR = 4;
                break;
            }
            case 7: {
                brR = 1;
                break;
            }
        }
        return brR;
    }

    public void setCellBorder(final int col, final int row, final CellBorder brd) {
        if (brd.leftStyle != 0) {
            this.vertStyles[row][col] = brd.leftStyle;
            this.vertColors[row][col] = brd.leftColor;
        }
        if (brd.topStyle != 0) {
            this.horzStyles[row][col] = brd.topStyle;
            this.horzColors[row][col] = brd.topColor;
        }
        if (brd.rightStyle != 0) {
            this.vertStyles[row][col + 1] = brd.rightStyle;
            this.vertColors[row][col + 1] = brd.rightColor;
        }
        if (brd.bottomStyle != 0) {
            this.horzStyles[row + 1][col] = brd.bottomStyle;
            this.horzColors[row + 1][col] = brd.bottomColor;
        }
    }
}
