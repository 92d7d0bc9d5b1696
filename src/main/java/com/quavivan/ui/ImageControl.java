/*
 * Declares an image control that takes images as byte data, a file, a metafile or a URL, draws
 * them and reports their size and map mode.
 */
package com.quavivan.ui;

/**
 * This class defines an interface for image controls
 */
public interface ImageControl extends Control
{
	public void setImage (byte[] ar);
	public boolean setImageFile(String fileName);
	public boolean setImageMetafile (byte[] metafile);
	public boolean setImageURL(String url);
	public void drawImage(Object g, int upX, int upY, int dx, int dy, Object ch2);
	public int getWidth(Object ch1);
	public int getHeight(Object ch1);
	public int getMapMode();
	public void setMapMode(int mapMode);
}
