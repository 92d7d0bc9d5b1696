/*
 * Rebuilds an image from a string by turning its characters into bytes and passing them to the AWT
 * toolkit, which decodes the image data.
 */
package com.elrevia.util;

import java.awt.Image;
import java.awt.Toolkit;

public class StringImageDecoder {
	public static Image decodeImage(String data){
		int n = data.length();
		byte buf[] = null;
		char c = data.charAt(0);
		// The first character picks the layout: below 0x100, each character gives one byte after a
		// few control characters are remapped; otherwise each gives two bytes, low first.
		if(c < '\u0100'){
			buf = new byte[n];
			for(int i = 0; i < n; i++){
				c = data.charAt(i);
				if (c == '\023'){
					c = '\0';
				}else if (c == '\024'){
					c = '\200';
				}else if (c == '\025'){
					c = '\300';
				}
				else if (c == '\026'){
					c = '\371';
				}else  if (c == '\027'){
					c = '\377';
				}
				buf[i] = (byte)c;
			}
		}else{
			buf = new byte[n*2];
			for(int i = 0; i < n*2; i += 2){
				c = data.charAt(i/2);
				buf[i] = (byte)(c & 0xFF);
				buf[i+1] = (byte)((c & 0xFF00) >> 8);
			}
		}
		return Toolkit.getDefaultToolkit().createImage(buf);
	}
}
