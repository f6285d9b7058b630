/*
 * Mutable point record: column, row, width and confidence, all starting at 0.
 */
package com.gardanex.faceRec;

// 关键点位置
public class Pos {
	public int nCol;
	public int nRow;
	public int nWidth;
	public int nConfi;
}
