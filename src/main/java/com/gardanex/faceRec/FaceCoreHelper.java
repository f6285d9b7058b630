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
	public static native int InitFaceEngine(byte[] featureData, int dataSize, String serialNumber);

	/* Free all resources that are allocated by the engine*/
	public static native int ReleaseFaceEngine();

	/* Add new user to the user list*/
	public static native int AddNewUser (
			byte[] inputImg,
			int detected,
			int imgNum,
			int width,
			int height,
			int[] keyPos,
			int[] facePos,
			String userID,
			String password,
			int templateNum,
			int[] newUserID,
            byte[] feature,
            int[] featureSize);
	    
	/* Search user ID numbers currently in the user list*/
	public static native int GetUserIDCount(int[] userCount);

	/* Get all current user ID numbers*/
	public static native int GetUserIDbyIndex(int index, int[] userID);

	/* Get user position (index) in user list through given ID number*/
	public static native int GetIndexbyUserID(int userID,int[] index);

	/* Get registered user information according to given ID number*/
	public static native int GetUserInfobyID(int userID, byte[] inputImg, int[] imgNum, int[] width, int[] height, int[] facePos, 
			byte[] name, byte[] password, int[] index);

	/* Get registered user information according to given index*/
	public static native int GetUserInfobyIndex(int index, byte[] inputImg,int[] imgNum, int[] width, int[] height, int[] facePos, 
			byte[] name, byte[] password, int[] userID);

	/* Update user information according to a user ID*/
	public static native int UpdateUserInfobyID(int userID,byte[] newImg, int detected, int imgNum, int width,int height,int[] facePos,
			                                    String newID, String password, byte[] feature, int[] featureSize);

	/* Remove user */
	public static native int RemoveUserbyID(int userID,byte[] feature, int[] featureSize);

	/* Input images, detect a face and recognize a user if found*/
	public static native int FaceRecognition(byte[] inputImg,int width, int height, int[] keyPoint,int[] userID, 
			                                 int[] score,int[] templateIndex,     
			                                 byte[] feature, int[] featureSize);

	/* Get / set the face recognition rule*/
	public static native int GetfaceRecognitionRule(int[] ruleType);
	/**
	 * Results come back through one-element int arrays, and the int return value is a status code;
	 * this holds for the whole class.
	 */
	public static native int SetfaceRecognitionRule(int ruleType);

	/* Get the position of the face and eye in the input image*/
	public static native int DetectFaceSlant(byte[] inputImg,int width, int height,int strictType,int[] keyPoints,int[] slant);
	public static native int DetectFaceTilt(byte[] inputImg, int width, int height, int[] keyPoints, int flag, int[] tilt);

	public static native int DetectKeyPoints(byte[] inputImg, int width, int height, int maxFaceNum, int[] faceNum, int[] keyPoints);

	//年龄、性别鉴别
	public static native int GetFaceGenderAndAge(byte[] image, int width, int height,
                  int[] keyPoints, int[] gender, int[] age, int[] workBuf);

	//儿童识别
	public static native int ChildDetection (byte[] inputImg, int width, int height, int[] keyPoints,int[] isChild,int[] workBuf);

	//上下眼睑位移计算
	public static native int GetEyeRealCoord(int leftX, int leftY, int rightX, int rightY,
													   int width, int height,	
														int[] realPos);
	//环境判断
	public static native int JudgeEnviroment(byte[] inputImg, int width, int height, int faceNum,int[] keyPoints,int[] result,int[] lumin);	

	//活体判断
	public static native int JudgeDetectLive(byte[] inputImg1,byte[] inputImg2,int width, int height,int imgType,int mode,int ruler,int option,byte[] result,float[] score);

	//图像矫正后的人脸参数与特征提取
	public static native int GetFaceOutputParams(int[] faceRect, int width, int height, int channel, int[] rectOut);
	/**
	 * Expects an image that has already been rectified, with output parameters from
	 * GetFaceOutputParams.
	 */
	public static native int GetFaceFeatureEx(byte[]  inputImg, int width, int height,int[]  keyPoints,byte[] feature);	

	//该接口用于返回当前人脸检测对应的规则 以及检测阈值
	public static native int GetCurrentFaceDetectionRule(int[] distanceRule, int[] strictRule);
	public static native int SetFaceDetectionRule(int distanceRule, int strictRule);
	/**
	 * The caller allocates faceRect, faceNum and keyPoints; native code writes into them and does not
	 * grow them.
	 */
	public static native int FaceDetection(byte[] image, int width, int height, int[] faceRect, int maxFaceNum, int[] faceNum,int[] keyPoints);
    /**
     * Both feature buffers should match the size reported by GetFeatureSize.
     */
    public static native int CompareFeature(byte[] feature1, byte[] feature2, int[] score);
    public static native int CompareSecondFeature(byte[] feature1, byte[] feature2, int[] score);

    public static native int AddPlusTemplate(int[] argb, int width, int height, int userID,int[] facePos,byte[] feature, int[] featureLength);
    public static native int AddUserWithFeatures(byte[] feature,String userID, String password, int templateNum,int[] newUserID,byte[] featureData, int[] dataLength);
	/**
	 * Use this size to allocate feature buffers before calling AddNewUser, GetFaceFeatureEx or
	 * AddPlusTemplate.
	 */
	public static native int GetFeatureSize(int[] featureSize);
	/**
	 * srcWidth is the row stride of the source NV21 frame; dst must hold the dstWidth by dstHeight
	 * output.
	 */
	public static native int CropYUVNV21(byte[] src, int offset, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int top, int left, byte[] dst);
	public static native int GetFaceAndEyePoint(int[] keyPoints,int[] face, int[] leftEye,int[] rightEye);
	public static native int DetectEyeState(byte[] inputImg,int width, int height,int[] keyPoints,int[]eye_state);
}
