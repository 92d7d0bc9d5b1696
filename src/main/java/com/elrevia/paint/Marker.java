/*
 * Declares no members; GridMetrics implements it.
 */
package com.elrevia.paint;

public interface Marker
{
}
