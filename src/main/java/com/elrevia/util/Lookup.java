/*
 * Declares an empty public interface with no members.
 */
package com.elrevia.util;

public interface Lookup
{
}
