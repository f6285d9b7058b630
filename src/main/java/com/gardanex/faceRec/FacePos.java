/*
 * Mutable record with no logic: position and size, left and right points, confidence, a selection
 * flag and a JPEG length.
 */
package com.gardanex.faceRec;

// 人脸位置: one 12-int face record
public class FacePos {
	public int nID;
	public int nCol;
	public int nRow;
	public int nWidth;
	public int nHeight;
	public int leftx;
	public int lefty;
	public int rightx;
	public int righty;
	public int nConfidence;
	public int nSelected;
	public int nJpgLength;
}
