package com.elrevia.util;

/**
 * List of the items a chart element holds (its values or labels), as the chart classes name it.
 */
public class RefCounted extends ObjArrayList
{
}
