/*
 * Three boolean queries on an object: visible, locked and active.
 */
package com.f1j.spreadsheet;

interface PropertyHolder
{
    boolean isVisible();
    
    boolean isLocked();
    
    boolean isActive();
}
