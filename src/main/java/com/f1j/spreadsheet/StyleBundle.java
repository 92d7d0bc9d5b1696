/*
 * Plain holder for selection states, an array plus two singles, and three short flags.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

import java.io.Serializable;

class StyleBundle extends Obj implements Serializable {
    SelectionState[] states;
    SelectionState primary;
    SelectionState secondary;
    short firstFlag;
    short secondFlag;
    short thirdFlag;
}
