/*
 * Mutable attribute record with no logic; nRealWorldPos stays null until a caller sets it.
 */
package com.gardanex.faceRec;

// 人脸属性输出参数
public class OutputFaceParams {
	public int nFaceSlant;
	public int nFaceTilt;
	public int nEyeState;
	public int nAge;
	public int nAgeValue;
	public int nChild;
	public RealWorldPos nRealWorldPos;
}
