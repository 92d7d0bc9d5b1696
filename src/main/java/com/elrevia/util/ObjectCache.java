package com.elrevia.util;

/**
 * Shared cache of locale objects (resources, format symbols) kept by a class for every group.
 */
public class ObjectCache extends LocaleTable
{
    public ObjectCache(int capacity)
    {
        // The capacity goes to LocaleTable unchanged; this class adds nothing of its own.
        super(capacity);
    }
}
