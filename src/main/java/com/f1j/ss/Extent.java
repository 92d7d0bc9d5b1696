/*
 * Plain holder of four edge coordinates plus horizontal and vertical spans.
 */
package com.f1j.ss;

class Extent {
    int left;
    int top;
    int right;
    int bottom;
    int spanX;
    int spanY;
	
}
