/*
 * Declares a subclass of Obj that adds no fields, constructors or methods of its own.
 */
package com.elrevia.util;

public class CopyInfo extends Obj
{
}
