package com.gardanex.faceAddUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardanex.faceRec.FacePos;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceRec.OUserInfo;
import com.gardanex.faceRec.UtilFunc;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * @ClassName: HanvonfaceAddUserView
 * @Description: TODO(增加用户自定义的SurfaceView)
 * 
 */
@SuppressLint("NewApi")
public class HanvonfaceAddUserView extends SurfaceView implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * @Fields TAG : TODO(日志标签)
	 */
	private String TAG = "RegisterCameraPreview";

	/**
	 * @Fields mCamera : TODO(相机对象)
	 */
	private Camera mCamera = null;

	/**
	 * @Fields bPreviewing : TODO(是否正在预览)
	 */
	private boolean bPreviewing = false;

	/**
	 * @Fields mOpenedCamera : TODO(打开的摄像头标识)
	 */
	private int mOpenedCamera = 0;
	
	/**
	 * @Fields bRegistering : TODO(是否正在录入)
	 */
	public boolean bRegistering = false;
	
	/**
	 * @Fields userInfo : TODO(用户信息)
	 */
	private OUserInfo userInfo = null;
	
	/**
	 * @Fields userImageNum : TODO(用户照片计数器)
	 */
	private int userImageNum = 0;

	/**
	 * @Fields TEMPLATE_SIZE : TODO(该用户的模板张数总数)
	 */
	private int TEMPLATE_SIZE = 5;

	/**
	 * @Fields mRegisterCallback : TODO(用户注册回调)
	 */
	private IRegisterCallback mRegisterCallback = null;
	
	/**
	 * @Fields mRotation : TODO(图像方向,0/90/270)
	 */
	private int mRotation = 0;
	
	/**
	 * @Fields mStrLoginID : TODO(用户ID号)
	 */
	private String mStrLoginID = "";
	
	/**
	 * @Fields mUserID : TODO(用户ID)
	 */
	private int mUserID = 0;
	
	/**
	 * @Fields mbInited : TODO(是否初始化)
	 */
	private boolean mbInited = false;
	
	/**
	 * @Fields mOverlayView : TODO(外部SurfaceView区域)
	 */
	private SurfaceView mOverlayView = null;

	/**
	 * @Fields mSurfaceHolder : TODO(本视图的SurfaceHolder)
	 */
	private SurfaceHolder mSurfaceHolder = null;
	
	/**
	 * @Fields mOverlayHolder : TODO(外部SurfaceView的SurfaceHolder)
	 */
	private SurfaceHolder mOverlayHolder = null;
	
	/**
	 * @Fields mContext : TODO(程序的全局信息的上下文)
	 */
	private Context mContext = null;
	
	/**
	 * @Fields PIXEL_WIDTH : TODO(图像宽)
	 */
	private static int PIXEL_WIDTH = 640;
	
	/**
	 * @Fields PIXEL_HEIGHT : TODO(图像高)
	 */
	private static int PIXEL_HEIGHT = 480;
	
	/**
	 * @Fields mpnBigFacePos : TODO(检测到的大人脸的位置)
	 */
	private int[] mpnBigFacePos = new int[192];
	
	/**
	 * @Fields m_nFeatureSize : TODO(特征大小)
	 */
	private int m_nFeatureSize = 1024;
	
	/**
	 * @Fields m_pbFeatures : TODO(特征缓冲区)
	 */
	private byte[] m_pbFeatures = null;
	
	/**
	 * @Fields g_LastEye : TODO(上一帧人眼坐标)
	 */
	private int[] g_LastEye = new int[6];
	
	/**
	 * @Fields g_abLastTpltFtr : TODO(上一图像特征模板)
	 */
	private byte[] g_abLastTpltFtr = null;
	
	/**
	 * @Fields rotateData : TODO(图像旋转数据,生成图像时使用)
	 */
	private byte[] rotateData = null;
	
	/**
	 * @Fields mnBigMaxFace : TODO(最大人脸数)
	 */
	private int mnBigMaxFace = 1;//最大人脸数
	
	/**
	 * @Fields mpnDetectBigFaceNum : TODO(检测到的人脸数)
	 */
	private int[] mpnDetectBigFaceNum = new int[1];//检测到的人脸数
	
	/**
	 * @Fields pnKeyPos : TODO(关键点位置)
	 */
	private int[] pnKeyPos = new int[mnBigMaxFace*56];
	
	/**
	 * @Fields mbRegisterDetect : TODO(是否注册识别)
	 */
	private boolean mbRegisterDetect = false;
	
	/**
	 * @Fields mnCurrentRegisterNum : TODO(当前注册张数)
	 */
	private int mnCurrentRegisterNum = 1;
	
	/**
	 * @Fields mFrmCount : TODO(帧率控制)
	 */
	private int mFrmCount = 0;
	
	/**
	 * Squared eye distance from GetDist is divided by this before use as a movement threshold, so
	 * the threshold stays in squared-pixel units.
	 */
	private int DIST_SCALE = 100;	// 眼睛距离缩放比例
	/**
	 * Lower clamp on the scaled threshold. It keeps very small faces from accepting almost any
	 * jitter as new movement.
	 */
	private int CHANGE_MIN = 9;		// 最小眼睛距离
	/**
	 * Upper clamp on the scaled threshold. Example: eyes 100 px apart give 10000/100 = 100, and
	 * anything above 400 is cut to 400.
	 */
	private int CHANGE_MAX = 400;	// 最大眼睛距离
	/**
	 * A feature distance above this from the last accepted template counts as different enough to
	 * store.
	 */
	private int DIST_TH1 = 600;		// 模板判重
	/**
	 * After this many rejected similar frames, the next one is accepted anyway, so registration
	 * cannot stall on a still face.
	 */
	private int MAX_TRY_TIME = 8;	// 模板最多尝试次数
	
	/**
	 * Counts frames rejected as too similar. It is reset to 0 whenever a template is accepted.
	 */
	int g_iTryTime = 0;
	
	byte[] tempbyte = null;
	byte[] pFrFaceFeature = null;
	int errorNum = 0;
	
	/**
	 * @param context
	 */
	public HanvonfaceAddUserView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public HanvonfaceAddUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		RestartCamera();
	}

	/**
	 * @Title: setSurfaceView
	 * @Description: TODO(设置SurfaceView)
	 * @param @param overlayView
	 * @return void  返回类型
	 * @throws
	 */
	public void setSurfaceView(SurfaceView overlayView) {
		mOverlayView = overlayView;
	}
	
	/**
	 * @Title: onInitSDK
	 * @Description: TODO(初始化SDK)
	 * @param @param nImgWidth
	 * @param @param nImgHeight
	 * @param @param nOpenedCamera
	 * @param @param userId
	 * @param @param context  设定参数
	 * @return void  返回类型
	 * @throws
	 */
	public void onInitSDK(int nImgWidth, int nImgHeight, int nOpenedCamera, String userId, Context context) {
		// These are static, so the size set here applies to every instance. initCamera later
		// overwrites them with the preview size the camera really applied.
		PIXEL_WIDTH = nImgWidth;
		PIXEL_HEIGHT = nImgHeight;
		mOpenedCamera = nOpenedCamera;
		mStrLoginID = userId;
		Log.i(TAG, "start--InitFaceEngine");
		
		// Any existing hwFeature.dat is removed before the engine starts.
		File file = new File(HWFaceLib.innerDataFile+"/hwFeature.dat");
		if(file.exists())
		{
			file.delete();
		}
		// mbInited is set only when the engine started, so a failed start is tried again by
		// onStartPreview.
		int nResult=HWFaceLib.InitFaceEngine();
		Log.i(TAG, "end--InitFaceEngine return:"+Integer.toString(nResult));
		mbInited = (nResult == HWFaceLib.HW_OK);
	}
	
	/**
	 * @Title: onStartPreview
	 * @Description: TODO(开始预览)
	 * @param @param context  设定参数
	 * @return void  返回类型
	 * @throws
	 */
	public void onStartPreview(Context context) {
		if(!mbInited)
		{
			// Lazy init reuses the current size, camera and login ID.
			onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, mOpenedCamera, mStrLoginID, context);
		}
		try {
			initCamera();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @Title: onReleaseSDK
	 * @Description: TODO(释放SDK)
	 * @param  设定参数
	 * @return void  返回类型
	 * @throws
	 */
	public void onReleaseSDK() {
		resetCamera();
		mbInited = false;
	}
	
	public void startRegister()
	{
		bRegistering = true;
	}

	/**
	 * @Title: resetCamera
	 * @Description: TODO(重置相机)
	 * @return void  返回类型
	 * @throws
	 */
	private void resetCamera() {
		// The callback is removed first so no further surface events restart the camera while it
		// is being released. An opened camera is released whether or not its preview was started.
		if (mCamera != null) {
			mSurfaceHolder.removeCallback(this);

			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			bPreviewing = false;
		}
	}

	/**
	 * @Title: stopPreview
	 * @Description: TODO(停止预览)
	 * @return void  返回类型
	 * @throws
	 */
	private void stopPreview() {
		if (mCamera != null && bPreviewing) {
			Log.v(TAG, "stopPreview");
				mCamera.stopPreview();
		}
	}

	/**
	 * @Title: getSurfaceHolder
	 * @Description: TODO(获得SurfaceHolder)
	 * @return void  返回类型
	 * @throws
	 */
	private void getSurfaceHolder() {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// setSurfaceView must be called before this, or mOverlayView is null here.
		mOverlayHolder = mOverlayView.getHolder();
		mOverlayHolder.setFormat(PixelFormat.TRANSLUCENT);
	}

	/**
	 * @Title: setCameraPreviewOrientation
	 * @Description: TODO(设置相机的预览方向)
	 * @param @param activity
	 * @param @param cameraId
	 * @param @param camera  设定参数
	 * @return void  返回类型
	 * @throws
	 */
	private void setCameraPreviewOrientation(Activity activity, int cameraId,
			Camera camera) {
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, info);
	    
	    // Display rotation only drives setDisplayOrientation. mRotation below takes the sensor
	    // orientation, not this value.
	    int nOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (nOrientation)
	    {
	    case Surface.ROTATION_0:
	    	degrees = 0;
	    	break;
	    case Surface.ROTATION_90:
	    	degrees = 90;
	    	break;
	    case Surface.ROTATION_180:
	    	degrees = 180;
	    	break;
	    case Surface.ROTATION_270:
	    	degrees = 270;
	    	break;
	    default:
	    	break;
	    }
	    
	    int result = 0;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        // For the front camera the sum is taken first and then negated, because the front
	        // preview is mirrored. Example: orientation 270, display 90 gives 0, then 0.
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        // Example for a back camera: orientation 90, display 90 gives 0.
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    camera.setDisplayOrientation(result);
	    // mRotation is the raw sensor orientation. Frames are rotated only for 0, 90 and 270, so a
	    // value of 180 leaves rotateData unfilled.
	    mRotation = info.orientation;
	}

	/**
	 * @Title: initCamera
	 * @Description: TODO(初始化相机)
	 * @return void  返回类型
	 * @throws
	 */
	private void initCamera() throws IOException{
		getSurfaceHolder();
		
		mOverlayHolder.setFormat(PixelFormat.TRANSLUCENT);
		
		Log.i(TAG, "start-initCamera return:"+Boolean.toString(bPreviewing));
		// Camera.open runs only when not previewing. If a camera is already held but idle, it is
		// opened again over the old reference.
		if (!bPreviewing) {
			mCamera = Camera.open(mOpenedCamera);
		}

		if (mCamera != null && !bPreviewing) {
			Log.i(TAG, "inside the camera");
			Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(PixelFormat.JPEG);
			
			// A size of 0 keeps the camera's default preview size. Unsupported sizes may make
			// setParameters throw.
			if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
				parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
				parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
			}

			// Together with the every-5th-frame check in onPreviewFrame, this means about 3 frames
			// per second are analysed.
			parameters.setPreviewFrameRate(15);
			parameters.setJpegQuality(95);
			
			// set anti banding to 50hz
			List<String> antiBandQuery = parameters.getSupportedAntibanding();
			if (antiBandQuery != null)
			{
				for (int i=0; i<antiBandQuery.size(); i++)
				{
					if (antiBandQuery.get(i).equals(Parameters.ANTIBANDING_50HZ))
					{
						parameters.setAntibanding(Parameters.ANTIBANDING_50HZ);
					}
				}
			}

			List<String> whiteBalance = parameters.getSupportedWhiteBalance();
			if(whiteBalance!=null)
			{
				for (int i=0; i<whiteBalance.size(); i++)
				{
					if (whiteBalance.get(i).equals(Parameters.WHITE_BALANCE_AUTO))
					{
						parameters.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
					}
				}
			}

			mCamera.setParameters(parameters);
			try {
				setCameraPreviewOrientation((Activity)mContext, mOpenedCamera, mCamera);
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Read back after setParameters so every buffer below matches the size the camera
			// really uses.
			parameters = mCamera.getParameters();
			PIXEL_WIDTH = parameters.getPreviewSize().width;
			PIXEL_HEIGHT = parameters.getPreviewSize().height;
			
			int[] featureLength = new int[1];
			HWFaceLib.GetFeatureSize(featureLength);
			m_nFeatureSize = featureLength[0];
			
			// Sized from the engine. It starts all zero, so the first template is compared against
			// an empty feature.
			g_abLastTpltFtr = new byte[m_nFeatureSize];
			
			userInfo = new OUserInfo();
			// For any rotation other than 0, width and height are swapped to match the rotated
			// frames stored below.
			switch (mRotation)
			{
			case 0:
				userInfo.nHeight = PIXEL_HEIGHT;
				userInfo.nWidth = PIXEL_WIDTH;
				break;
			default:
				userInfo.nHeight = PIXEL_WIDTH;
				userInfo.nWidth = PIXEL_HEIGHT;
				break;
			}
			userInfo.strID = mStrLoginID;
			userInfo.strPassword = "";
			userInfo.nImgNum = TEMPLATE_SIZE;
			
			Log.i(TAG, "start--showUserInfo.pbImageArray");
			// Two bytes per pixel per template. An NV21 frame needs 1.5, so each slot holds a full
			// frame with room to spare. Example: 640x480x2x5 = 3072000 bytes.
			userInfo.pbImageArray = new byte[PIXEL_WIDTH*PIXEL_HEIGHT*2*TEMPLATE_SIZE];
			Log.i(TAG, "end--showUserInfo.pbImageArray");
			userInfo.pFacePos = new int[192];
			
			// Twice TEMPLATE_SIZE slots are allocated, but AddTemplet only writes slots 0 to
			// TEMPLATE_SIZE-1.
			m_pbFeatures = new byte[m_nFeatureSize*TEMPLATE_SIZE*2];
			
			rotateData = new byte[PIXEL_WIDTH*PIXEL_HEIGHT*2];
			
			// For an existing user, the stored info is loaded, which may change the fields set
			// above.
			if(mUserID>0)
			{
				HWFaceLib.GetUserInfobyID(mUserID, userInfo);
			}
		}
	}

	/**
	 * @Title: RestartCamera
	 * @Description: TODO(重新启动相机)
	 * @return void  返回类型
	 * @throws
	 */
	public void RestartCamera() {
		// A running preview is stopped first, then started again with the frame callback attached.
		if (bPreviewing && mCamera != null) {
			mCamera.stopPreview();
			bPreviewing = false;
		}
		if(mCamera == null){
			try {
				initCamera();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			bPreviewing = true;
		} else {
			Parameters params = mCamera.getParameters();
			if(PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
				params.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
				params.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
			}
			mCamera.setParameters(params);
			Log.i(TAG, "surfaceChanged");
			try {
				setCameraPreviewOrientation((Activity)mContext, mOpenedCamera, mCamera);
				mCamera.setPreviewDisplay(mSurfaceHolder);
			}  catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			bPreviewing = true;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
		}
		// These are cleared even when mCamera was already null, so the next surfaceChanged reopens
		// the camera.
		mCamera = null;
		bPreviewing = false;
	}

	/**
	 * @Title: surfaceCreated
	 * @Description: TODO(生成SurfaceView)
	 * @param @param holder
	 * @throws
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * @Title: canvasDrawLine
	 * @Description: TODO(在屏幕画人脸的矩形框)
	 * @param @param canvas
	 * @param @param facepos  设定参数
	 * @return void  返回类型
	 * @throws
	 */
	void canvasDrawLine(Canvas canvas, FacePos facepos) {
		try{
			int h=mOverlayHolder.getSurfaceFrame().height();  
	        int w=mOverlayHolder.getSurfaceFrame().width();
	        // Scale from image pixels to overlay pixels. For rotations other than 0 it is
	        // recomputed below against the swapped axes.
	        float hratio = h/(float)PIXEL_HEIGHT;
	        float wratio = w/(float)PIXEL_WIDTH;
	        
	        switch (mRotation)
	        {
			case 0:
	        	hratio = h/(float)PIXEL_HEIGHT;
		        wratio = w/(float)PIXEL_WIDTH;
	        	break;
	        default:
	        	hratio = h/(float)PIXEL_WIDTH;
		        wratio = w/(float)PIXEL_HEIGHT;
	        	break;		        
	        }
	        
	        // FacePos holds a centre and a size. The box edges are derived from them.
	        int startX = facepos.nCol - facepos.nWidth/2;
	        int startY = facepos.nRow - facepos.nHeight/2;
	        int stopX = facepos.nCol + facepos.nWidth/2;
	        int stopY = facepos.nRow + facepos.nHeight/2;
			
			Paint mPaint = new Paint();
			mPaint.setColor(Color.GREEN);
			mPaint.setStrokeWidth(2); 
	    	mPaint.setTextSize(50);
	    	
	        
	    	// An all-zero box means no face, so nothing is drawn.
	    	if( !(startX == 0 && startY == 0 && stopX == 0 && stopY == 0) )
			{   		
	    		startX = (int) (startX*wratio);
				startY = (int) (startY*hratio);
				stopX = (int) (stopX*wratio);
				stopY = (int) (stopY*hratio);
				
				// 只画四个角
				canvas.drawLine(startX, startY, startX+30, startY, mPaint);
				canvas.drawLine(stopX-30, startY, stopX, startY, mPaint);
				canvas.drawLine(startX, startY, startX, startY+30, mPaint);
				
				canvas.drawLine(startX, stopY-30, startX, stopY, mPaint);
				canvas.drawLine(stopX, stopY, stopX, stopY-30, mPaint);
				canvas.drawLine(stopX, startY+30, stopX, startY, mPaint);
				canvas.drawLine(stopX, stopY, stopX-30, stopY, mPaint);
				canvas.drawLine(startX+30, stopY, startX, stopY, mPaint);
			}
			
		}catch (Exception e)
		{
			
		}
	}

	/**
	 * @Title: GetDist
	 * @Description: TODO(获得平面间距的平方)
	 * @param @param x1
	 * @param @param y1
	 * @param @param x2
	 * @param @param y2
	 * @param @return  返回类型
	 * @throws
	 */
	private int GetDist(int x1, int y1, int x2, int y2)
	{
		// Squared distance, with no square root. Example: points (0,0) and (3,4) give 25.
		return (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2);
	}
	
	/**
	 * @Title: AddTemplet
	 * @Description: TODO(注册模板)
	 * @param @param pbImg
	 * @param @param pCurEye
	 * @param @param iPos
	 * @param @param pKeyPos
	 * @param @return  返回类型
	 * @throws
	 */
	private int AddTemplet(byte[] pbImg, int[] pCurEye, int iPos, int[] pKeyPos)
	{
		// The return is 0 only when the template was stored in slot iPos, and -1 otherwise. The
		// caller advances only on 0.
		int	iResult = -1;
		byte[] abFtr = new byte[m_nFeatureSize];
		int iDist[] = new int[1];
		int width = PIXEL_WIDTH;
		int height = PIXEL_HEIGHT;
        switch (mRotation)
        {
		case 0:
        	width = PIXEL_WIDTH;
    		height = PIXEL_HEIGHT;
        	break;
        default:
        	width = PIXEL_HEIGHT;
    		height = PIXEL_WIDTH;
        	break;		        
        }
		
		// The threshold is derived from the eye spacing, so bigger, closer faces need to move
		// more.
		int nDist = GetDist(pCurEye[0], pCurEye[1], pCurEye[2], pCurEye[3]);
		nDist /= DIST_SCALE;
		if( nDist < CHANGE_MIN ) nDist = CHANGE_MIN;
		if( nDist > CHANGE_MAX  ) nDist = CHANGE_MAX;
		
		// 眼睛位置需相对上一模板有足够变化; a still face counts as a try too
		if( (	GetDist(pCurEye[0], pCurEye[1], g_LastEye[0], g_LastEye[1]) > nDist	) || 
			(	GetDist(pCurEye[2], pCurEye[3], g_LastEye[2], g_LastEye[3]) >nDist	) ||
			g_iTryTime >= MAX_TRY_TIME )
		{

			if( HWFaceLib.GetFaceFeatureEx( pbImg, width, height, pKeyPos, abFtr ) == 0 )
			{
				HWFaceLib.CompareFeature(abFtr, g_abLastTpltFtr, iDist);
				// The template is stored when it differs enough, or when the retry budget is
				// spent.
				if( iDist[0] > DIST_TH1 || g_iTryTime >= MAX_TRY_TIME )
				{
					System.arraycopy(abFtr, 0, m_pbFeatures, m_nFeatureSize*iPos, m_nFeatureSize);
					
					System.arraycopy(abFtr, 0, g_abLastTpltFtr, 0, m_nFeatureSize);
					// Only the two eye points (4 ints) are kept, for the next movement check.
					System.arraycopy(pCurEye, 0, g_LastEye, 0, 4);
					g_iTryTime = 0;
					iResult = 0;
				}
				else
					g_iTryTime++;
			}
		}
		else
			g_iTryTime++;
		return iResult;
	}
	
	/**
	 * @Title: onRegisterResultCallback
	 * @Description: TODO(注册返回结果回调)
	 * @param @param callback  设定参数
	 * @return void  返回类型
	 * @throws
	 */
	public void onRegisterResultCallback(IRegisterCallback callback)
	{
		mRegisterCallback = callback;
	}

	/* (non-Javadoc)
	 * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		int width = PIXEL_WIDTH;
		int height = PIXEL_HEIGHT;
		
		// lockCanvas can return null while the overlay surface is not ready; nothing is drawn then.
		Canvas canvas = mOverlayHolder.lockCanvas(null);
		// *********************************************************************************************************************
		// Register
		// *********************************************************************************************************************
		if(mFrmCount%5 == 0)
		{	
			switch (mRotation)
			{
			case 0:
				width = PIXEL_WIDTH;
				height = PIXEL_HEIGHT;
				// With rotation 0 the frame is copied as is. data must not be longer than
				// rotateData.
				System.arraycopy(data, 0, rotateData, 0, data.length);
				break;
	        case 90:
	        	width = PIXEL_HEIGHT;
				height = PIXEL_WIDTH;
				UtilFunc.rotateYuvData(rotateData, data, PIXEL_WIDTH, PIXEL_HEIGHT, 0);
	        	break;
	        case 270:
	        	width = PIXEL_HEIGHT;
				height = PIXEL_WIDTH;
				UtilFunc.rotateYuvData(rotateData, data, PIXEL_WIDTH, PIXEL_HEIGHT, 1);
	        	break;
	        default:
	        	break;		        
	        }
			
			if(bRegistering==true){
				if(userInfo!=null)
				{
					if (canvas != null) canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
					// 首次检测人脸
					if( (userImageNum==0)&&(mbRegisterDetect==false))
					{	
						
						// This is the first pass. It only confirms that a face is present before
						// templates are collected.
						int nRetOk = HWFaceLib.FaceDetection(rotateData, width, height, mpnBigFacePos, mnBigMaxFace, mpnDetectBigFaceNum, pnKeyPos);
						if(nRetOk==0 && mpnDetectBigFaceNum[0]>0)
						{
							// 前置摄像头镜像翻转坐标
							if(mOpenedCamera==Camera.CameraInfo.CAMERA_FACING_FRONT){
								for(int k=0; k<mpnDetectBigFaceNum[0]; k++)
								{
									// For the front camera, x coordinates at offsets 1, 5 and 7 of
									// each 12-int face record are mirrored.
									mpnBigFacePos[k*12+1] = width-mpnBigFacePos[k*12+1];
									mpnBigFacePos[k*12+5] = width-mpnBigFacePos[k*12+5];
									mpnBigFacePos[k*12+7] = width-mpnBigFacePos[k*12+7];
								}
							}					
							FacePos facepos=HWFaceLib.GetFacePos(mpnBigFacePos, 0);
							
							if(mUserID>0)
							{
								// Fresh buffers replace the images and positions loaded for the
								// existing user.
								userInfo.pbImageArray = new byte[PIXEL_WIDTH*PIXEL_HEIGHT*2*TEMPLATE_SIZE];
								userInfo.pFacePos = new int[192];
							}
							
							canvasDrawLine(canvas, facepos);
							
							mbRegisterDetect = true;
						}
						else
						{
							// Failures add up across the stages of one registration attempt; each
							// attempt's end resets the count.
							errorNum++;
							if(errorNum>10)
							{
								bRegistering=false;
								userImageNum=0;
								mbRegisterDetect = false;
								errorNum = 0;
								if (mRegisterCallback != null) {
									mRegisterCallback.registerCallback(2, 0, "\u5f55\u5165\u5931\u8d25");
								}
							}
						}
					}
					// 录入照片,0<=userImageNum<TEMPLATE_SIZE
					else if( (userImageNum<TEMPLATE_SIZE) && (mbRegisterDetect==true) )
					{
						int[] pnFacePos = new int[192];
						int nMaxFace = 1;
						int[] pnDetectFaceNum = new int[1];
						int nRet=HWFaceLib.FaceDetection(rotateData, width, height, pnFacePos, nMaxFace, pnDetectFaceNum, pnKeyPos);
						if(nRet==0 && pnDetectFaceNum[0]==1) // 只使用检出的唯一人脸图像
						{
							int[] eyePos = new int[6];
							// Four ints from offset 5 give the two eye points (x1, y1, x2, y2)
							// that AddTemplet expects.
							System.arraycopy(pnFacePos, 5, eyePos, 0, 4);
							int result = AddTemplet(rotateData, eyePos, userImageNum, pnKeyPos);

							if(result==0)
							{
								// Each face record takes 12 ints, so 192 ints leave room for up to
								// 16 records.
								System.arraycopy(pnFacePos, 0, userInfo.pFacePos, userImageNum*12, 12);
								
								// The slot stride is width*height*2, matching the allocation in
								// initCamera.
								System.arraycopy(rotateData, 0, userInfo.pbImageArray, userImageNum*PIXEL_WIDTH*PIXEL_HEIGHT*2, rotateData.length);

								userImageNum++;
								
								if (mRegisterCallback != null) {
									mRegisterCallback.registerCallback(0, userImageNum, "\u5f55\u5165\u7b2c " + String.valueOf(userImageNum) + " \u5f20");
								}
							}
							
							if(mOpenedCamera==Camera.CameraInfo.CAMERA_FACING_FRONT){
								// The loop bound comes from the first-pass detection count, not
								// pnDetectFaceNum. Mirroring happens after the template was
								// stored, so only the overlay sees mirrored coordinates.
								for(int k=0; k<mpnDetectBigFaceNum[0]; k++)
								{
									pnFacePos[k*12+1] = width-pnFacePos[k*12+1];
									pnFacePos[k*12+5] = width-pnFacePos[k*12+5];
									pnFacePos[k*12+7] = width-pnFacePos[k*12+7];
								}
							}
							FacePos facepos=HWFaceLib.GetFacePos(pnFacePos, 0);
							canvasDrawLine(canvas, facepos);
							
						}
						else
						{
							errorNum++;
							if( errorNum > 10 )
							{
								bRegistering=false;
								mbRegisterDetect = false;
								userImageNum = 0;
								errorNum = 0;
								if (mRegisterCallback != null) {
									mRegisterCallback.registerCallback(2, 0, "\u5f55\u5165\u5931\u8d25");
								}
							}
						}
						
					}
					// 录入完毕
					else if( (mbRegisterDetect==true) && (userImageNum==TEMPLATE_SIZE))
					{
						int pnID[] = new int[1];
						if(mUserID>0)
						{
							// For an existing user only the stored info is updated. m_pbFeatures
							// is not passed.
							int result = HWFaceLib.UpdateUserInfobyID(mUserID, false, userInfo);
							if (0 == result) {
								if (mRegisterCallback != null) {
									mRegisterCallback.registerCallback(1, 0, "\u4fee\u6539\u6210\u529f");
								}
							} else if (mRegisterCallback != null) {
								mRegisterCallback.registerCallback(2, 0, "\u4fee\u6539\u5931\u8d25");
							}
						}
						else
						{
							HWFaceLib.AddUserWithFeatures(userInfo, m_pbFeatures, TEMPLATE_SIZE, pnID);
							if(pnID[0]>-1)
							{
								Log.i(TAG, "HWFaceLib.AddUserWithFeatures,success");
							}
							
							// Success is confirmed by reading the user back and checking that it
							// has images.
							if (pnID[0] != -1) {
								int resultUinfo = HWFaceLib.GetUserInfobyID(pnID[0], userInfo);
								if (userInfo.nImgNum > 0 && resultUinfo == 0) {
									if (mRegisterCallback != null) {
										mRegisterCallback.registerCallback(1, 0, "\u521b\u5efa\u6210\u529f");
									}
								} else {
									if (mRegisterCallback != null) {
										mRegisterCallback.registerCallback(2, 0, "\u521b\u5efa\u5931\u8d25\uff0c\u6ca1\u6709\u5f55\u5165\u7167\u7247\u6216\u8005\u6ca1\u6709\u7528\u6237\u4fe1\u606f");
									}
								}
							} else {
								if (mRegisterCallback != null) {
									mRegisterCallback.registerCallback(2, 0, "\u521b\u5efa\u5931\u8d25\uff0c\u6dfb\u52a0\u65b0\u7528\u6237\u5931\u8d25");
								}
							}
						}
						// 录入完之后,重置状态
						bRegistering=false;
						mbRegisterDetect = false;
						userImageNum = 0;
						errorNum = 0;
					}
				}
				// 用户信息为空
				else
				{
					if (canvas != null) canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
					bRegistering=false;
				}
			}

		}
		
		if(mbRegisterDetect)
		{
			mFrmCount++;
		}
		
		if (null != canvas) 
		{
			mOverlayHolder.unlockCanvasAndPost(canvas);
		}
	}

}
