package com.gardanex.faceRec;

/* Native function prototype list */
public class FaceCoreHelper
{
	static {	System.loadLibrary("HWFaceLibSDK");	}  
	
	/* Get SDK version*/
	public static native String GetSDKVersion();
	
	/**
	 * Must succeed before any other engine call; the call returns a status code.
	 */
	public static native int InitFaceEngine(byte[] licenseInfo, int InfoSize, String strDataPath);

	/* Free all resources that are allocated by the engine*/
	public static native int ReleaseFaceEngine();

	/* Add new user to the user list*/
	public static native int AddNewUser (
			byte[] inputImg,
			int width,
			int height,
			int imgType, 
			int flag,
			int[] facePos,
			int[] eyePos,
			String originID,
			String originName,
			int inputImgNum,
			int[] existUser,
            byte[] feature,
            int[] featureSize);
	    
	/* Search user ID numbers currently in the user list*/
	public static native int GetUserIDCount(int[] userCount);

	/* Get all current user ID numbers*/
	public static native int GetUserIDbyIndex(int index, int[] userID);

	/* Get user position (index) in user list through given ID number*/
	public static native int GetIndexbyUserID(int userID,int[] index);

	/* Get registered user information according to given ID number*/
	public static native int GetUserInfobyID(int userID, byte[] name, int[] imgNum, int[] width, int[] height, int[] imgType, 
			byte[] pbJpegImg, byte[] pbFeatureBuf, int[] imgLen);

	/* Get registered user information according to given index*/
	public static native int GetUserInfobyIndex(int index, byte[] name,int[] imgNum, int[] width, int[] height, int[] imgType, 
			byte[] pbJpegImg, byte[] pbFeatureBuf, int[] imgLen);

	/* Update user information according to a user ID*/
	public static native int UpdateUserInfobyID(int userID,byte[] newImg, int width, int height, int imgType,int imgNum,int[] facePos,
			                                    String newID, String newName, byte[] displayImg, int[] displayImgLen);

	/* Remove user */
	public static native int RemoveUserbyID(int userID,byte[] name, int[] imgNum);

	/* Input images, detect a face and recognize a user if found*/
	public static native int FaceRecognition(byte[] inputImg,int width, int height, int[] subNodeID,int[] faceRect, 
			                                 int[] isFaceFound,int[] keyPoint,     
			                                 byte[] faceID, int[] faceIDLen);

	/* Get / set the face recognition rule*/
	public static native int GetfaceRecognitionRule(int[] ruleType);
	/**
	 * Results come back through one-element int arrays, and the int return value is a status code;
	 * this holds for the whole class.
	 */
	public static native int SetfaceRecognitionRule(int ruleType);

	/* Get the position of the face and eye in the input image*/
	public static native int DetectFaceSlant(byte[] inputImg,int width, int height,int imgType,int[] faceRect,int[] orientation);
	public static native int DetectFaceTilt(byte[] inputImg, int width, int height, int[] keyPoints, int flag, int[] tilt);

	/**
	 * nHeigth is spelled this way in the native signature, and the JNI binding is matched by
	 * method name and types, not by parameter names.
	 */
	public static native int DetectKeyPoints(byte[] pbuf, int nWidth, int nHeigth, int nChannels, int[] faceRect, int[] keyPoints);

	//年龄、性别鉴别
	public static native int GetFaceGenderAndAge(byte[] image, int width, int height,
                  int[] face, int[] gender, int[] age, int[] gender_confi);

	//儿童识别
	public static native int ChildDetection (byte[] inputImg, int width, int height, int[] faceRect,int[] eyePos,int[] isChild);

	//上下眼睑位移计算
	public static native int GetEyeRealCoord(int width, int height, int true_eye_p_x, int true_eye_p_y,
													   int eye_p_max_y, int eye_p_min_y,	
														int[] eye_p_count_adj_ptr);
	//环境判断
	public static native int JudgeEnviroment(byte[] inputImg, int width, int height, int imgType,int[] eyePos,int[] result,int[] lumin);	

	//活体判断
	public static native int JudgeDetectLive(byte[] inputImg1,byte[] inputImg2,int width, int height,int imgType,int mode,int ruler,int option,byte[] result,float[] score);

	//图像矫正后的人脸参数与特征提取
	public static native int GetFaceOutputParams(int[] faceRect, int width, int height, int channel, int[] rectOut);
	/**
	 * Expects an image that has already been rectified, with output parameters from
	 * GetFaceOutputParams.
	 */
	public static native int GetFaceFeatureEx(byte[]  Rectified_img_ptr, int width, int height,int[]  p_eye_p_array,byte[] feature);	

	//该接口用于返回当前人脸检测对应的规则 以及检测阈值
	public static native int GetCurrentFaceDetectionRule(int[] ruleType, int[] thd);
	public static native int SetFaceDetectionRule(int ruleType, int thd);
	/**
	 * The caller allocates faceRect, ifFound and Count; native code writes into them and does not
	 * grow them.
	 */
	public static native int FaceDetection(byte[] image, int width, int height, int[] faceRect, int imgType, int[] ifFound,int[] Count);
    /**
     * Both feature buffers should match the size reported by GetFeatureSize.
     */
    public static native int CompareFeature(byte[] feature1, byte[] feature2, int[] score);
    public static native int CompareSecondFeature(byte[] feature1, byte[] feature2, int[] score);

    public static native int AddPlusTemplate(int[] facePos, int width, int height, int imgType,int[] keyPos,byte[] feature, int[] featureLength);
    public static native int AddUserWithFeatures(byte[] feature,String originID, String originName, int inputImgNum,int[] existUser,byte[] Isocode, int[] isoLength);
	/**
	 * Use this size to allocate feature buffers before calling AddNewUser, GetFaceFeatureEx or
	 * AddPlusTemplate.
	 */
	public static native int GetFeatureSize(int[] featureSize);
	/**
	 * srcWidth is the row stride of the source NV21 frame; dst must hold the dstWidth by dstHeight
	 * output.
	 */
	public static native int CropYUVNV21(byte[] src, int srcWidth, int width, int srcX, int srcY, int dstWidth, int dstHeight, int img_format, byte[] dst);
	public static native int GetFaceAndEyePoint(int[] faceRect,int[] xypoint, int[] keyPoints,int[] count_);
	public static native int DetectEyeState(byte[] inputImg,int width, int height,int[] faceRect,int[]eye_state);
}
