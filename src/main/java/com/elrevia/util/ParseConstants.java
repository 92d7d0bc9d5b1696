/*
 * The parse modes sit in bits 8 and 9, except user mode 1. The two type masks cover the low byte
 * and the next byte of an int.
 */
package com.elrevia.util;

public interface ParseConstants {

   public static final int eParseModeUser = 1;
   public static final int eParseModeAPI = 256;
   public static final int eParseModeInit = 512;
   public static final int eParseModeFile = 768;
   public static final int eParseTypeExternal = 255;
   public static final int eParseTypeInternal = '\uff00';
}
