/*
 * Marker type extending Format with no members; ObjectProperties implements it.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Format;

public interface ObjectFormat extends Format
{
}
