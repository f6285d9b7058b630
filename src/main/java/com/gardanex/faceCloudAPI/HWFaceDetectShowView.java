/*
 * Runs a live face check over the camera preview. This view's own surface shows the camera image,
 * and a second SurfaceView handed to setSurfaceView is drawn over it with corner brackets around a
 * found face. Callers set the overlay view and the result callback, then call onStartPreview,
 * which runs onInitSDK first if needed; surfaceChanged then starts the preview with this view as
 * frame receiver. While bStartRec is true, every fifth frame that gets an overlay canvas is
 * rotated when the sensor orientation is non-zero and passed to HWFaceLib detection and
 * recognition. Success returns Base64 JPEG photos through IResultCallback; misses are counted
 * until a failure is reported. Preview size, pose order and the miss and display counters are
 * static, so all instances share them.
 */
package com.gardanex.faceCloudAPI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardanex.faceAddUser.IRegisterCallback;
import com.gardanex.faceRec.FacePos;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceRec.OUserInfo;
import com.gardanex.faceRec.UtilFunc;
import com.gardanex.faceUtils.HWFaceBitmapUtil;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HWLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class HWFaceDetectShowView extends SurfaceView implements
        SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Both constructors only keep the context. It is later cast to Activity for the display
     * rotation and passed to the brightness helpers, so it must be an Activity.
     */
    public HWFaceDetectShowView(Context context) {
        super(context);
        mContext = context;
    }

    public HWFaceDetectShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    private final String TAG = "HWFaceDetectShowView";
    private SurfaceHolder mSurfaceHolder; // 用于处理Camera拍照数据
    public SurfaceView face_surfaceView; // 用于视频画面显示、显示跟踪框字符串文本信息
    private SurfaceHolder mface_surfaceHolder;
    /**
     * Static, so onInitSDK on any instance changes the frame size that every instance uses for
     * camera setup, buffers and scaling.
     */
    private static int PIXEL_WIDTH = 640; // 预览图像像素宽度
    private static int PIXEL_HEIGHT = 480; // 预览图像像素高度

    /**
     * nShowOrder counts overlay frames while a face is registered. nFalseCount counts detection
     * and recognition misses across checked frames. Both are static and shared by all instances.
     */
    private static int nShowOrder = 0;
    private static int nFalseCount = 0;

    private static boolean nShowState = false;

    /**
     * mbInited records that onInitSDK ran, so onStartPreview initialises only once until
     * onReleaseSDK clears it. bPreviewing stops initCamera from reopening a camera whose preview
     * is running.
     */
    private boolean mbInited = false;
    private boolean bPreviewing = false;
    /**
     * When true, onPreviewFrame asks detection for up to 4 faces; otherwise for 1.
     */
    private boolean isMultiFace = false;

    private Camera mCamera = null;
    private int mRotation = 0;
    /**
     * Allocated by initCamera and filled by GetUserInfobyID for the success callback.
     */
    private OUserInfo showUserInfo = null;
    private IResultCallback mResultCallback = null;

    private int numFrame = 0;
    private int intFaceNum = 1;
    /**
     * 56 key-point values per face, sized here while intFaceNum is still 1, i.e. 56 ints.
     * onPreviewFrame copies face i's block from offset i*56.
     */
    private int pnKeyPos[] = new int[intFaceNum * 56];
    /**
     * Gates recognition: while false, checked frames only clear the overlay. Every run that ends,
     * by success or failure, sets it back to false, so callers must set it again to start another
     * run.
     */
    public boolean bStartRec = false;
    /**
     * While true, a located face is drawn, sent to cloudDetectCallBack and recognised. It is
     * cleared when a run ends or when a successful recognition finds no photo left to take.
     */
    public boolean isNeedDet = true;
    private int nID;
    private StringBuilder recognizedPics;
    private Context mContext;
    /**
     * Photos still to take in the current run. Each successful recognition takes one and
     * decrements it, and the count is restored when a success is reported.
     */
    public int recognizePhotoNum = 1;

    /**
     * Set once a checked frame finds a face. It keeps nShowOrder counting and is cleared when a
     * run ends.
     */
    public boolean mbRegisterDetect = false;
    private int nLiveSuccessFrmCount = 0;

    /**
     * Also sizes showUserInfo's image buffer and becomes its nImgNum.
     */
    private int TEMPLATE_SIZE = 3; // 特征库模板个数
    private int FALSENUM_TOTAL = 10; // FALSENUM_TOTAL 活体失败总次数
    private int no_face_errornum = 3; // no_face_errornum检测不到人脸或者是有多个人脸次数
    private int POSECOUNT = 4; // 随机步骤个数
    /**
     * Static. onInitSDK overwrites all three entries with random values from 1 to POSECOUNT.
     */
    private static int iPoseOrder[] = {0, 1, 2};// 点头；摇头；吹气,眨眼

    private IRegisterCallback mRegisterCallback = null;
    /**
     * One-element holder filled by GetPoseOrder.
     */
    private HWFaceLib.eRrofileRule eRroRule[] = new HWFaceLib.eRrofileRule[1];
    /**
     * Used when onInitSDK is not called; onInitSDK replaces it with its camera argument.
     */
    private int cameraStyle = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * While true, onPreviewFrame never reports a success, and the not-started branch destroys the
     * overlay's drawing cache before posting.
     */
    public boolean isServerSuccessed = false;

    /**
     * Maps a pose number to a profile rule in RroRule[0]: 1 front, 2 left, 3 right, 4 up, 5 down.
     * Any other number leaves null there, and a null array is ignored.
     */
    private void GetPoseOrder(int PoseOrder,
            HWFaceLib.eRrofileRule[] RroRule) {
        if (RroRule != null) {
            RroRule[0] = null;
            switch (PoseOrder) {
            case 1:
                RroRule[0] = HWFaceLib.eRrofileRule.Rrofile_Front;
                break;
            case 2:
                RroRule[0] = HWFaceLib.eRrofileRule.Rrofile_Left;
                break;
            case 3:
                RroRule[0] = HWFaceLib.eRrofileRule.Rrofile_Right;
                break;
            case 4:
                RroRule[0] = HWFaceLib.eRrofileRule.Rrofile_Up;
                break;
            case 5:
                RroRule[0] = HWFaceLib.eRrofileRule.Rrofile_Down;
                break;
            }
        }
    }

    /**
     * Must be called before onStartPreview, because getSurfaceHolder reads face_surfaceView's
     * holder. Placing it on top keeps the overlay above the camera surface.
     */
    public void setSurfaceView(SurfaceView surfaceview){
        face_surfaceView = surfaceview;
        face_surfaceView.setZOrderOnTop(true);
    }

    // *************************************************************************************
    // @description SDK的初始化，设置预览尺寸与摄像头，生成随机动作顺序
    // *************************************************************************************
    public void onInitSDK(int nImgWidth, int nImgHeight, int nOpenedCamera) {
        PIXEL_WIDTH = nImgWidth;
        PIXEL_HEIGHT = nImgHeight;
        cameraStyle = nOpenedCamera;

        recognizedPics = new StringBuilder();
        Log.i(TAG, "start--InitFaceEngine");
        // The engine's return code is only logged; mbInited is set afterwards whatever it returns.
        int iReturn = HWFaceLib.InitFaceEngine();
        Log.i(TAG, "end--InitFaceEngine return:" + Integer.toString(iReturn));
        // Each pose becomes 1..POSECOUNT and is redrawn until it differs from the one before it.
        // For example, 3, 3 redraws the second until it is 1, 2 or 4. Repeats that are not
        // adjacent, such as 2, 4, 2, are allowed.
        for (int i = 0; i < iPoseOrder.length; i++) {
            // 随机生成动作顺序，相邻动作不重复
            iPoseOrder[i] = (int) (Math.random() * POSECOUNT) + 1;
            if (i == 0) {
                while (iPoseOrder[i] == 0) {
                    iPoseOrder[i] = (int) (Math.random() * POSECOUNT) + 1;
                }
            }
            if (i > 0) {
                while (iPoseOrder[i] == iPoseOrder[i - 1]) {
                    iPoseOrder[i] = (int) (Math.random() * POSECOUNT) + 1;
                }
            }
        }
        mbInited = true;
    }

    // *************************************************************************************
    // @description 释放SDK所分配的资源
    // *************************************************************************************
    public void onReleaseSDK() {
        // Releases the camera first. Afterwards mbInited is false, so the next onStartPreview
        // reinitialises the engine and draws a new pose order.
        resetCamera();
        if (showUserInfo != null) {

            showUserInfo.pbImageArray = null;
        }
        mbInited = false;
    }

    // *************************************************************************************
    // @description 设置surfaceHolder的回调，结束预览，释放摄像头资源
    // *************************************************************************************
    private void resetCamera() {
        // An opened camera is released whether or not its preview was started.
        if (mCamera != null) {
            // mSurfaceHolder is always set when a camera is open, because initCamera runs
            // getSurfaceHolder before opening. Removing this view as surface callback keeps a
            // later surfaceChanged from reopening the camera through RestartCamera.
            mSurfaceHolder.removeCallback(this);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            bPreviewing = false;
            // 设置屏幕亮度回复原始亮度
            HWFaceCommonUtil.setScreenOriginalBright(mContext);
        }
    }

    // *************************************************************************************
    // @description 判断SDK是否初始化，调用相机初始化
    // *************************************************************************************
    public void onStartPreview(int cameraStyle) {
        // The argument chooses the camera only through onInitSDK. Once the SDK is initialised, the
        // camera chosen then is reopened and this argument is ignored.
        if (!mbInited) {
            onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle);
        }

        // initCamera handles its own failures after the holders are taken. A null face_surfaceView
        // makes getSurfaceHolder throw a NullPointerException, which is not caught here.
        try {
            initCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // *************************************************************************************
    // @description获取surfaceHolder对象，surfaceHolder用于处理Camera拍照数据,
    // mface_surfaceHolder用于视频画面显示、显示跟踪框字符串文本信息
    // *************************************************************************************
    private void getSurfaceHolder() {
        // Registers this view for surface events; surfaceChanged is what starts the preview.
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        // Push buffers were required for camera preview on old platform versions; later versions
        // set this type automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mface_surfaceHolder = face_surfaceView.getHolder();
        // The translucent format lets the camera image show through wherever the overlay is
        // cleared to transparent.
        mface_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    // *************************************************************************************
    // @description打开Camera,设置相机参数,设置预览显示画面,对当前的ui设置进行屏幕适配
    // *************************************************************************************
    private void initCamera() throws IOException {
        // The holders are fetched on every call, even while the preview is already running.
        getSurfaceHolder();
        mface_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        // 调用系统摄象头拍照
        try {
            // 开启摄像头
            if (!bPreviewing) {
                // A running preview keeps its camera. Otherwise any old camera object is released
                // before a new one is opened, so only one is held.
                if (mCamera != null) {
                    mCamera.release();
                }
                mCamera = Camera.open(cameraStyle);
            }
            if (mCamera != null && !bPreviewing) {
                Camera.Parameters parameter = mCamera.getParameters();
                parameter.setPictureFormat(ImageFormat.JPEG);
                // Sizes are applied only when both are positive.
                if (PIXEL_WIDTH > 0 && PIXEL_HEIGHT > 0) {
                    parameter.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                    parameter.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                }

                // Frames sent back are compressed separately at quality 80 in onPreviewFrame, not
                // with this setting.
                parameter.setJpegQuality(97);
                // Raises screen brightness while the camera is open; resetCamera and
                // surfaceDestroyed restore it.
                HWFaceCommonUtil.setScreenBright(mContext);
                // 反闪烁处理
                List<String> list = parameter.getSupportedAntibanding();
                // 50 Hz anti-banding is set only if the camera lists it; otherwise the camera
                // default stays.
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equals(
                                Camera.Parameters.ANTIBANDING_50HZ)) {
                            parameter
                                    .setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                        }
                    }
                }
                // 白平衡
                List<String> list2 = parameter.getSupportedWhiteBalance();
                // Auto white balance is likewise set only when supported.
                if (list2 != null) {
                    if (list2.size() > 0) {
                        for (int i = 0; i < list2.size(); i++) {
                            if (list2.get(i).equals(
                                    Camera.Parameters.WHITE_BALANCE_AUTO)) {
                                parameter
                                        .setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            }
                        }
                    }
                }

                // Throws RuntimeException for unsupported values, such as a preview size the
                // camera lacks. The catch below then ends setup, leaving the camera open with no
                // preview display and no showUserInfo.
                mCamera.setParameters(parameter);

                // 设置预览显示方向
                setCameraPreviewOrientation((Activity) mContext, cameraStyle,
                        mCamera);
                // The preview is shown on this view's own surface. Frames reach onPreviewFrame
                // only after RestartCamera adds the callback.
                mCamera.setPreviewDisplay(mSurfaceHolder);

                // 用于显示的UserInfo对象初始化
                showUserInfo = new OUserInfo();
                // With a non-zero sensor orientation, frames are rotated before detection, so the
                // stored size is swapped: a 640x480 preview is recorded as 480 wide and 640 high.
                switch (mRotation) {
                case 0:
                    showUserInfo.nHeight = PIXEL_HEIGHT;
                    showUserInfo.nWidth = PIXEL_WIDTH;
                    break;
                default:
                    showUserInfo.nHeight = PIXEL_WIDTH;
                    showUserInfo.nWidth = PIXEL_HEIGHT;
                    break;
                }
                showUserInfo.nImgNum = TEMPLATE_SIZE;
                Log.i(TAG, "start--showUserInfo.pbImageArray");
                // Room for TEMPLATE_SIZE frames at 2 bytes per pixel: 640*480*2*3 = 1,843,200
                // bytes.
                showUserInfo.pbImageArray = new byte[PIXEL_WIDTH * PIXEL_HEIGHT
                        * 2 * TEMPLATE_SIZE];
                Log.i(TAG, "end--showUserInfo.pbImageArray");
                // 12 position values for each of 16 faces, 192 ints, the same 12-per-face layout
                // as facePosition in onPreviewFrame.
                showUserInfo.pFacePos = new int[12 * 16];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // *************************************************************************************
    // @description 通过activity,cameraId设置相机的方向角度和初始化一些数据
    // *************************************************************************************
    private void setCameraPreviewOrientation(Activity activity, int cameraId,
            Camera mCamera) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The display's rotation is converted to degrees; the sensor orientation comes from
        // CameraInfo.
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degree = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degree = 0;
            break;
        case Surface.ROTATION_90:
            degree = 90;
            break;
        case Surface.ROTATION_180:
            degree = 180;
            break;
        case Surface.ROTATION_270:
            degree = 270;
            break;

        }
        int result;
        // Front camera: sum, then mirror. For example, sensor 270 at display 0 gives (270+0)%360 =
        // 270, then (360-270)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // Back camera: for example, sensor 90 at display 90 gives (90-90+360)%360 = 0. The
            // +360 keeps the result non-negative.
            result = (info.orientation - degree + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
        // Stores the sensor orientation, not the display result. initCamera, onPreviewFrame and
        // canvasDrawLine only test whether it is zero.
        mRotation = info.orientation;
    }

    // *************************************************************************************
    // @description 重新打开相机,并让相机开始预览
    // *************************************************************************************
    public void RestartCamera() {
        // A running preview is stopped first. With no camera, it is opened and started. An
        // existing camera is reconfigured and started. Both start with the frame callback attached.
        if (bPreviewing && mCamera != null) {
            // The preview is stopped before the preview size is set again, since the Camera API
            // allows that change only while the preview is stopped.
            mCamera.stopPreview();
            bPreviewing = false;
        }
        if (mCamera == null) {
            try {
                // If initCamera could not open a camera, mCamera is still null. The
                // NullPointerException on the next line is then caught below as a
                // RuntimeException.
                initCamera();
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                bPreviewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        } else {

            try {
                // An existing camera gets its sizes, orientation and display applied again, so a
                // changed surface or display rotation is picked up.
                Camera.Parameters params = mCamera.getParameters();
                // 设置预览
                if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
                    params.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                    params.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                }
                mCamera.setParameters(params);
                Log.i(TAG, "surfaceChanged");

                setCameraPreviewOrientation((Activity) mContext, cameraStyle, mCamera);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.setPreviewCallback(this);
                // 预览
                mCamera.startPreview();
                bPreviewing = true;
            } catch (IOException e) {

                e.printStackTrace();
            } catch (RuntimeException ex) {

                ex.printStackTrace();
            }

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Surface changes are what start the preview: surfaceCreated does nothing, and
        // RestartCamera attaches this view as preview callback.
        RestartCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unlike resetCamera, this leaves the surface callback registered. A new surface later
        // triggers surfaceChanged, and RestartCamera opens a fresh camera because mCamera is null.
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            // Cleared even without a camera, so the next initCamera opens one.
            bPreviewing = false;
            // 设置屏幕亮度回复原始亮度
            HWFaceCommonUtil.setScreenOriginalBright(mContext);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    public void onRegisterResultCallback(IRegisterCallback callback) {
        mRegisterCallback = callback;
    }

    /**
     * Must be set before a run starts; onPreviewFrame calls it without a null check.
     */
    public void onResultCallback(IResultCallback callback) {
        mResultCallback = callback;
    }

    // *************************************************************************************
    // @parameters 参数一为相机预览数据(YUV格式)，参数二为Camera
    // @description完成人脸检测流程(FaceDetection,FaceRecognition)
    // ,并且在显示view上进行绘图
    // *************************************************************************************
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int heightf = mface_surfaceHolder.getSurfaceFrame().height();
        int widthf = mface_surfaceHolder.getSurfaceFrame().width();
        float hRatio = (float)heightf/(float)PIXEL_HEIGHT; // bottom change Ratio from pic to screen
        float wRatio = (float)widthf/(float)PIXEL_WIDTH;
        float hRatio2 = 0;
        float wRatio2 = 0;
        switch (mRotation) {
        case 0:
            break;
        default:

            hRatio2 = (float)heightf/(float)PIXEL_WIDTH;
            wRatio2 = (float)widthf/(float)PIXEL_HEIGHT;
            break;
        }

        // Locks the whole overlay. A null canvas skips the frame entirely without counting it.
        Canvas canvas = mface_surfaceHolder.lockCanvas(null); // 得到canvas

        if (canvas != null) {
            // Only every fifth frame with a canvas is analysed. The frames in between go straight
            // to the post at the end with nothing drawn.
            numFrame++;
            if (numFrame % 5 == 0) {
                int faceNum[] = new int[1];
                // 是否定位多人脸的标识
                if (isMultiFace) {
                    if (intFaceNum < 2) {
                        intFaceNum = 4;
                    }
                    faceNum[0] = intFaceNum;
                } else {
                    intFaceNum = 1;
                }

                // 12 values per face for positions; userID and userFtrPos get one entry per face.
                int facePosition[] = new int[intFaceNum * 12];
                int userID[] = new int[intFaceNum];
                int userFtrPos[] = new int[intFaceNum];
                int nRet = -1;

                int nCameraWidth;
                int nCameraHeight;
                // Working copy of the NV21 frame, with the same length as the input.
                byte[] rgbData = new byte[data.length];

                // With zero sensor orientation the frame is copied as is. Otherwise rotateYuvData
                // fills the copy from the PIXEL_WIDTH x PIXEL_HEIGHT frame, and width and height
                // are swapped from here on: 640x480 is analysed as 480 wide by 640 high.
                switch (mRotation) {
                case 0:
                    nCameraWidth = PIXEL_WIDTH;
                    nCameraHeight = PIXEL_HEIGHT;

                    System.arraycopy(data, 0, rgbData, 0, data.length);

                    break;
                default:
                    nCameraWidth = PIXEL_HEIGHT;
                    nCameraHeight = PIXEL_WIDTH;

                    UtilFunc.rotateYuvData(rgbData, data, PIXEL_WIDTH,
                            PIXEL_HEIGHT, 1);
                    break;
                }

                // 人脸检测
                nRet = HWFaceLib.FaceDetection(rgbData, nCameraWidth,
                        nCameraHeight, facePosition, intFaceNum, faceNum,
                        pnKeyPos);

                // Detection runs even before a run starts, but its result is used only once
                // bStartRec is true. Until then the overlay is cleared and posted, and the frame
                // ends here.
                if (!bStartRec) {
                    HWFaceBitmapUtil.clearCanvas(canvas);
                    if (isServerSuccessed) {
                        face_surfaceView.destroyDrawingCache();
                        mface_surfaceHolder.unlockCanvasAndPost(canvas);
                    } else {
                        canvas.drawColor(Color.TRANSPARENT,
                                PorterDuff.Mode.CLEAR);// 清除绘图层
                        mface_surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    return;
                }

                // Ends as the outcome of the last face recognised in this frame: 1 success, 0
                // failure, -1 none tried.
                int detectResult = -1;
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// 清除绘图层
                // A detection miss takes this else branch and the one further down, adding 2 to
                // nFalseCount. From 0, two missed checked frames leave 2 and then 4, and the third
                // adds 1 to make 5 > no_face_errornum, which ends the run.
                if (nRet == 0 && faceNum[0] > 0) {
                    mbRegisterDetect = true;
                } else {
                    HWLogUtil.d("HWDetect", "第一帧，人脸定位失败或者是多人脸");
                    nFalseCount++;
                    if (nFalseCount > no_face_errornum) // no_face_errornum
                                                        // 检测不到人脸或者是多人脸次数
                    {
                        mface_surfaceHolder.unlockCanvasAndPost(canvas); // 不断更新（刷屏）
                        nFalseCount = 0;
                        bStartRec = false;
                        isNeedDet = false;
                        mbRegisterDetect = false;

                        // Failure code 1 with a message. The canvas is already posted, so
                        // returning skips the post at the end.
                        mResultCallback.resultCallback(1, null, null,
                                -1, -1,  -1, null, "人脸识别失败");
                        return;
                    }
                }

                if (nRet == 0 && faceNum[0] > 0) {
                    if (mbRegisterDetect && nRet == 0) {
                        if (isNeedDet) {
                            // The front camera's image appears mirrored on screen, so the column
                            // values at offsets 1, 5 and 7 of each 12-value face block are
                            // flipped. With width 480, 100 becomes 380.
                            if (cameraStyle == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                for (int i = 0; i < faceNum[0]; i++) {
                                    facePosition[i * 12 + 1] = nCameraWidth
                                            - facePosition[i * 12 + 1];
                                    facePosition[i * 12 + 5] = nCameraWidth
                                            - facePosition[i * 12 + 5];
                                    facePosition[i * 12 + 7] = nCameraWidth
                                            - facePosition[i * 12 + 7];
                                }
                            }

                            // GetFacePos is called once, with index 0, so one box is drawn per
                            // checked frame.
                            FacePos facepos = HWFaceLib.GetFacePos(
                                    facePosition, 0);
                            canvasDrawLine(canvas, facepos);
                            // 将当前帧压缩为JPEG并进行Base64编码
                            YuvImage image = new YuvImage(rgbData,
                                    ImageFormat.NV21, nCameraWidth,
                                    nCameraHeight, null);
                            // Each checked frame with a face sends the whole frame as a quality-80
                            // JPEG in Base64 to cloudDetectCallBack, before local recognition
                            // runs.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            image.compressToJpeg(new Rect(0, 0,
                                    nCameraWidth, nCameraHeight), 80, bos);
                            String base64Pic = Base64.encodeToString(
                                    bos.toByteArray(), Base64.DEFAULT);

                            // 将Base64图片回调至宿主APP
                            mResultCallback.cloudDetectCallBack(base64Pic);

                            // 有人脸，人脸识别
                            for (int i = 0; i < faceNum[0]; i++) {
                                // Single-element arrays receive the engine's outputs for this
                                // face.
                                int pnID[] = new int[1];
                                int fs[] = new int[1];
                                int pnScore[] = new int[1];
                                int pnFtrPos[] = new int[1];
                                int nResult;
                                int[] tempKeyPos = new int[56];

                                // Face i's 56 key-point values start at i*56 in pnKeyPos, e.g.
                                // face 1 at offset 56.
                                System.arraycopy(pnKeyPos, i
                                        * tempKeyPos.length, tempKeyPos, 0,
                                        tempKeyPos.length);

                                nResult = HWFaceLib.FaceRecognition(rgbData,
                                        nCameraWidth, nCameraHeight,
                                        tempKeyPos, pnID, pnScore, pnFtrPos);
                                // A non-zero return or ID -1 counts as a miss. Once nFalseCount
                                // passes 8, the run ends with failure code 1; otherwise the loop
                                // goes on to the next face or frame.
                                if (nResult != 0 || pnID[0] == -1) {
                                    nFalseCount++;
                                    if (nFalseCount > 8)
                                    {
                                        bStartRec = false;
                                        isNeedDet = false;
                                        mbRegisterDetect = false;
                                        mface_surfaceHolder
                                                .unlockCanvasAndPost(canvas); // 不断更新（刷屏）
                                        nFalseCount = 0;
                                        mResultCallback.resultCallback(
                                                1, null, null, -1, -1, -1, null,"人脸识别失败,请更新模板");

                                        HWLogUtil.d("HWDetect",
                                                "识别失败次数达到8次并且不是正面识别");
                                        return;
                                    }
                                    detectResult = 0;
                                    HWLogUtil.d("HWDetect", "识别失败");
                                } else {
                                    detectResult = 1;
                                    nID = pnID[0];
                                    // While photos remain, the frame is stored as a Base64 JPEG
                                    // followed by ';'. Base64 output never contains ';', so the
                                    // separators count the photos.
                                    if (recognizePhotoNum > 0) {
                                        // 拍照
                                        YuvImage yuvimage = new YuvImage(rgbData,
                                                ImageFormat.NV21, nCameraWidth,
                                                nCameraHeight, null);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        yuvimage.compressToJpeg(new Rect(0, 0,
                                                nCameraWidth, nCameraHeight), 80, baos);
                                        recognizedPics.append(Base64.encodeToString(
                                                baos.toByteArray(),
                                                Base64.DEFAULT));
                                        recognizedPics.append(";");
                                        recognizePhotoNum--;
                                    } else {
                                        // No photo left to take, so later frames stop recognising.
                                        isNeedDet = false;
                                    }
                                }
                                userID[i] = pnID[0];
                                if (pnID[0] < 0) {
                                    fs[0] = 0;
                                }
                                if (pnFtrPos[0] > -1) {
                                    userFtrPos[i] = pnFtrPos[0];
                                }
                            }
                            // Success needs the last face recognised and all photos taken. It is
                            // withheld while isServerSuccessed is true.
                            if (detectResult == 1 && recognizePhotoNum <= 0
                                    && !isServerSuccessed) {
                                face_surfaceView.destroyDrawingCache();
                                mface_surfaceHolder.unlockCanvasAndPost(canvas); // 不断更新（刷屏）
                                bStartRec = false;
                                mbRegisterDetect = false;
                                isNeedDet = false;
                                // Fills showUserInfo for nID, the ID of the latest successful
                                // face.
                                HWFaceLib.GetUserInfobyID(nID, showUserInfo);
                                // The list is emptied and the photos taken are counted back, so
                                // the next run takes and reports its own photos.
                                String strPics = recognizedPics.toString();
                                recognizedPics.setLength(0);
                                // Example: recognizePhotoNum 2 at the start takes two photos and
                                // leaves 0. The string then holds two ';', so the count goes back
                                // to 2.
                                recognizePhotoNum += strPics.length() - strPics.replace(";", "").length();
                                // Success code 0 with the user info, the ';'-separated photos and
                                // the ID.
                                mResultCallback.resultCallback(
                                        0,
                                        showUserInfo,
                                        strPics, nID, -1, -1,
                                        null,"");
                                return;
                            }

                        }
                    }
                } else {
                    HWLogUtil.d("HWDetect", "定位不成功或者定位人脸数小于零");
                    nFalseCount = nFalseCount + 1;
                    // Gives the same failure result as the earlier check, against the
                    // FALSENUM_TOTAL limit of 10.
                    if (nFalseCount > FALSENUM_TOTAL) // 无动作检测
                    {
                        mface_surfaceHolder.unlockCanvasAndPost(canvas); // 不断更新（刷屏）
                        nFalseCount = 0;
                        bStartRec = false;
                        isNeedDet = false;
                        mbRegisterDetect = false;
                        mResultCallback.resultCallback(1, null, null,
                                -1, -1, -1, null,"人脸识别失败");
                        return;
                    }

                }
            }
            // After more than 15 counted frames with nShowState set, the counters reset and one
            // more successful frame is added to nLiveSuccessFrmCount.
            if (nShowState && nShowOrder > 15) {
                nShowState = false;
                nShowOrder = 0;
                nFalseCount = 0;
                nLiveSuccessFrmCount++;// 检测成功的帧数加1
            }
            // Counts every frame with a canvas while a face is registered, analysed or not.
            if (mbRegisterDetect) {
                nShowOrder++;
            }

            if (canvas != null) {
                // Every path that did not return posts the canvas exactly once here.
                mface_surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    // *************************************************************************************
    // @parameters 参数一为canvas句柄，参数二为定位到的人脸框数据
    // @description 在视频界面绘制人脸框的四个角
    // *************************************************************************************
    void canvasDrawLine(Canvas canvas, FacePos facepos) {
        // Any exception while drawing is swallowed, so that frame simply gets no box.
        try {
            int heightf = mface_surfaceHolder.getSurfaceFrame().height();
            int widthf = mface_surfaceHolder.getSurfaceFrame().width();
            // Scale from the analysed frame to the overlay. With a non-zero sensor orientation the
            // frame is portrait: a 1080x1440 overlay over a 480x640 frame gives 2.25 for both.
            float hratio = (float) heightf /(float) PIXEL_HEIGHT;
            float wratio = (float) widthf /(float) PIXEL_WIDTH;
            // 在视频界面绘制人脸位置
            switch (mRotation) {
            case 0:
                break;
            default:
                hratio = (float)heightf / (float)PIXEL_WIDTH;
                wratio = (float)widthf / (float)PIXEL_HEIGHT;
                break;
            }
            // FacePos gives the box centre (nCol, nRow) and size. For example, centre 240,320 with
            // size 200x200 spans 140..340 across and 220..420 down.
            int startX = facepos.nCol - facepos.nWidth / 2;
            int startY = facepos.nRow - facepos.nHeight / 2;
            int stopX = facepos.nCol + facepos.nWidth / 2;
            int stopY = facepos.nRow + facepos.nHeight / 2;

            Paint mPaint = new Paint();
            // 设置画笔颜色
            mPaint.setColor(Color.GREEN);

            // 设置画笔宽度
            mPaint.setStrokeWidth(2.0f);

            // 设置画笔文字大小
            mPaint.setTextSize(50.0f);
            // -----在屏幕上将定位到的人脸位置(绘制一个矩形区域)---------
            if (startX == 0 || startY == 0 || stopX == 0 || stopY == 0) {
                // A box edge exactly at 0 is treated as no face, so nothing is drawn.
                return;
            }

            // Scaling happens after the zero check, so the check works in frame pixels.
            startX = (int) (startX * wratio);
            startY = (int) (startY * hratio);
            stopX = (int) (stopX * wratio);
            stopY = (int) (stopY * hratio);
            // FaceRect 矩形位于此时人脸中间对应的矩形
            canvas.drawLine(startX, startY, startX + 30, startY, mPaint);
            // Eight 30-pixel strokes, two per corner, draw brackets instead of a full rectangle.
            // The stroke length does not scale with the box.
            canvas.drawLine(stopX - 30, startY, stopX, startY, mPaint);
            canvas.drawLine(startX, startY, startX, startY + 30, mPaint);
            canvas.drawLine(startX, stopY - 30, startX, stopY, mPaint);
            canvas.drawLine(stopX, stopY, stopX, stopY - 30, mPaint);
            canvas.drawLine(stopX, startY + 30, stopX, startY, mPaint);
            canvas.drawLine(stopX, stopY, stopX - 30, stopY, mPaint);
            canvas.drawLine(startX + 30, stopY, startX, stopY, mPaint);

        } catch (Exception e) {
        }

    }


}
