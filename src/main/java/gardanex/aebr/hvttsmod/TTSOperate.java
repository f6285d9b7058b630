/*
 * Static bridge to the native mtts speech engine: initTTS starts the engine, and renderTxt opens a
 * 16 kHz mono 16-bit streaming AudioTrack and runs MyThread, which calls jniRenderTxt. PCM chunks
 * arriving in callbackSynthText are written to the track, and its return value carries a stop
 * request back to synthesis. mReadState and mSynthReturn are shared by the caller, worker and
 * callback and are polled in busy loops. When synthesis returns, the worker stops the track and
 * posts to MyHandler, which waits for the worker to end and reports through mCall. Most public
 * calls do nothing until initTTS succeeds.
 */
package gardanex.aebr.hvttsmod;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class TTSOperate
{

	private static final String TAG = "TTSOperate";
	// jni,必须要链接tts库
	static
	{
		System.loadLibrary("mtts");
	}

	// 中文
	public static final int TTS_LAN_CHINEASE = 0;
	// 广东话
	public static final int TTS_LAN_CANTONESE = 1;
	// 英文
	public static final int TTS_LAN_ENGLISH = 2;

	// 女声
	public static final int TTS_SEX_FEMALE = 0;
	// 男声
	public static final int TTS_SEX_MALE = 1;

	// 下面为语速
	public static final int TTS_SPEED_NORMAL_S1 = 3;
	public static final int TTS_SPEED_NORMAL_S2 = 2;
	public static final int TTS_SPEED_NORMAL_S3 = 1;
	public static final int TTS_SPEED_NORMAL = 4;
	public static final int TTS_SPEED_NORMAL_A1 = 5;
	public static final int TTS_SPEED_NORMAL_A2 = 6;
	public static final int TTS_SPEED_NORMAL_A3 = 7;

	// 是否已初始化
	private static boolean isInit = false;
	// 用于播放语音
	private static AudioTrack mAudio = null;
	// 具体的发音线程
	private static MyThread mRenderPro;
	private static Thread mThread;
	private static MyHandler mHandler;
	// 待发音的文本
	private static String mRenderText = null;
	// 返回值，默认为正常状态
	private static volatile int mSynthReturn = 0;
	// 读文本状态：1=stop,2=pause,3=playing
	private static volatile int mReadState = 1;
	// 回调函数指针
	private static ITTSCallBack mCall = null;

	/**
	 * Runs when any instance is collected, yet tears down the static engine and track shared by
	 * all callers.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		uninitTTS();
		if (mAudio != null)
		{
			mAudio.release();
			mAudio = null;
		}
		super.finalize();
	}

	private native static boolean jniInitTTS(String szResName, int language,
			int sex, int speed);

	private native static void jniUninitTTS();

	private native static void jniRenderTxt(String szText);

	private native static boolean jniSetTTSParam(int language, int sex,
			int speed);

	/**
	 * 初始化函数
	 * 
	 * @param szResName
	 * @param language
	 * @param sex
	 * @param speed
	 * @return 是否初始化成功
	 */
	public static boolean initTTS(String szResName, int language, int sex,
			int speed)
	{
		if (!isInit)
		{
			// A failed init leaves isInit false, so the next call retries; after success, further
			// calls return true without reinitializing.
			isInit = jniInitTTS(szResName, language, sex, speed);
			Log.d(TAG, "isInit = " + isInit);
		}
		return isInit;
	}

	/**
	 * 退出发音器
	 */
	public static void uninitTTS()
	{
		if (isInit)
		{
			jniUninitTTS();
			isInit = false;
		}
	}

	/**
	 * 朗读文本
	 * 
	 * @param str
	 * @param call
	 */
	public static void renderTxt(String str, ITTSCallBack call)
	{
		if (isInit)
		{
			int bufSize = AudioTrack.getMinBufferSize(
					16000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// The track of an earlier text is released before a new one takes its place.
			if (mAudio != null)
			{
				mAudio.release();
			}
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufSize * 4,
					AudioTrack.MODE_STREAM);
			mAudio.play();
			// A Handler built without a Looper binds to the calling thread's Looper, so renderTxt
			// must run on a thread that has one, such as the main thread.
			mHandler = new MyHandler();
			mRenderPro = new MyThread();
			mRenderPro.setRenderText(str);
			mThread = new Thread(mRenderPro);
			mThread.start();
			mCall = call;// 注册回调接口
			// 设置播放监听
			mAudio.setPlaybackPositionUpdateListener(audioListener);
		}
	}

	/**
	 * 监听AuidoTrack
	 */
	private static OnPlaybackPositionUpdateListener audioListener = new OnPlaybackPositionUpdateListener()
	{

		@Override
		public void onMarkerReached(AudioTrack track)
		{

		}

		@Override
		public void onPeriodicNotification(AudioTrack track)
		{
		}

	};

	/**
	 * 回调函数，此函数jni调用
	 * 
	 * @param pcmData
	 * @return
	 */
	public static int callbackSynthText(byte pcmData[])
	{
		// Spins while paused; ttsContinue or ttsStop changes the state and lets the chunk through.
		while (mReadState == 2)
		{
		}
		mAudio.write(pcmData, 0, pcmData.length);
		// A value of 0 lets synthesis go on; ttsStop sets 2 here as its stop request.
		return mSynthReturn;
	}

	/**
	 * AppCallback函数，合成过程中调用
	 * 
	 * @param beginPos
	 * @param endPos
	 */
	public static void callbackSynthProgress(int beginPos, int endPos)
	{
	}

	/**
	 * 回调线程处理
	 */
	static class MyHandler extends Handler
	{
		public MyHandler()
		{
		}

		public MyHandler(Looper L)
		{
			super(L);
		}

		// 子类必须重写此方法,接受数据
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			long threadID = msg.getData().getLong("ThreadID");
			// Messages from an earlier thread are ignored because their id no longer matches
			// mThread. The thread sends this as its last step, so it may already have ended.
			if (threadID == mThread.getId())
			{
				// Busy-waits until the worker has fully returned before the completion callback
				// runs on the handler's thread.
				while (mThread.isAlive())
				{

				}
				// 状态改变回调
				ttsFinishStatus();
			}
		}
	}

	/**
	 * 具体的发音线程
	 */
	static class MyThread implements Runnable
	{
		private String mRenderText = null;

		@Override
		public void run()
		{
			mSynthReturn = 0;
			mReadState = 3;
			jniRenderTxt(mRenderText);
			mAudio.stop();
			mReadState = 1;
			// Clearing mSynthReturn here is what ends the wait loop in ttsStop.
			mSynthReturn = 0;
			Message msg = new Message();
			Bundle b = new Bundle();
			// mThread is read when the message is built, and this is the id MyHandler compares
			// against.
			b.putLong("ThreadID", mThread.getId());
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void setRenderText(String str)
		{
			mRenderText = str;
		}
	}

	/**
	 * 获取播放状态，在发音时有用。 (AudioTrack.PLAYSTATE_PAUSED,AudioTrack.PLAYSTATE_PLAYING,
	 * AudioTrack.PLAYSTATE_STOPPED)
	 */
	public static int getPlayStatus()
	{
		if (isInit && mAudio != null)
		{
			return mAudio.getPlayState();
		}
		// 0 matches none of the AudioTrack play states (1 stopped, 2 paused, 3 playing), so it
		// marks no engine or no track.
		return 0;
	}

	/**
	 * 暂停
	 */
	public static void ttsPause()
	{
		if (isInit && mAudio != null && mReadState == 3)
		{
			mAudio.pause();
			// Further chunks now block in callbackSynthText until ttsContinue runs.
			mReadState = 2;
		}
	}

	/**
	 * 继续
	 */
	public static void ttsContinue()
	{
		if (isInit && mAudio != null && mReadState == 2)
		{
			mAudio.play();
			mReadState = 3;
		}
	}

	/**
	 * 停止，音频资源会被释放，
	 */
	public static void ttsStop()
	{
		if (isInit)
		{
			if (mReadState != 1)
			{
				// Setting state 1 also frees a callback spinning in pause, so the worker can see
				// the stop request and finish.
				mReadState = 1;
				mSynthReturn = 2;
				// Waits until the worker has cleared mSynthReturn and ended, so the track is not
				// released while still being written to.
				while (mSynthReturn != 0 || mThread.isAlive())
				{
				}
			}
			if (mAudio != null)
			{
				mAudio.release();
				mAudio = null;
			}
		}
	}

	/**
	 * 播报状态，当一段话读完后，回调函数ttsReadStatus被调用。
	 */
	public static void ttsFinishStatus()
	{
		mCall.ttsReadStatus(1);
	}

	/**
	 * 设置语言、性别、语速
	 * 
	 * @param language
	 * @param sex
	 * @param speed
	 */
	public static void setTTSParam(int language, int sex, int speed)
	{
		if (isInit)
		{
			// The native boolean result is dropped, so callers get no sign of failure.
			jniSetTTSParam(language, sex, speed);
		}
	}
}
