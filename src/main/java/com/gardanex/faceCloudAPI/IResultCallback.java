package com.gardanex.faceCloudAPI;

import com.gardanex.faceRec.HWFaceLib.eRrofileRule;
import com.gardanex.faceRec.OUserInfo;

/**
 * Results of HWFaceDetectShowView: type 0 recognised (with the photos), type 1 failed (with the reason).
 */
public interface IResultCallback {
	/**
	 * Both kinds of result come through this one method, told apart by nResultType.
	 */
	public void resultCallback(int nResultType, OUserInfo info, String strPhoto, int nID, int nAge, int nGender,
			eRrofileRule nRro, String strLog);

	// 检测到人脸的帧(Base64 JPEG)，用于云端识别
	public void cloudDetectCallBack(String base64Image);
}
