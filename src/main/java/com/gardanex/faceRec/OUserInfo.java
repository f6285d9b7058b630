/*
 * Plain data holder for one user's ID, names, password, image bytes and size, and face positions.
 */
package com.gardanex.faceRec;

//faceinfo类
public class OUserInfo {
	public String strID;//用户ID
	public String strName; //name
	public String strPassword;

	public int nImgNum;  
	public int nWidth; 
	public int nHeight;  
	public byte[] pbImageArray;

	public int[] pFacePos;   //人脸位置
	public int[] pkeyPos;    //眼睛位置
	public String name;
}
