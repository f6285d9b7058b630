/*
 * Mutable record of eye positions, the eye center and distances as ints; it has no logic.
 */
package com.gardanex.faceRec;

// 人眼在现实中的位置与距离
public class RealWorldPos {
	public int nLeftEyeInRealX;
	public int nLeftEyeInRealY;
	public int nRightEyeInRealX;
	public int nRightEyeInRealY;
	public int nEyeCenterInRealX;
	public int nEyeCenterInRealY;
	public int nHumanTVDistance;
	public int nEyeDistance;
}
