package com.gardanex.faceCloudAPI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.gardanex.faceUtils.HttpUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;

import org.ksoap2.serialization.SoapObject;

import stubserver.StubServer;

/**
 * Shared by the tests: the stand-in server the app is pointed at, and waiting for background work.
 */
public class AppTestSupport {

	/**
	 * Static and started lazily, so one StubServer serves every test in the JVM.
	 */
	public static StubServer server;

	/** Starts the stand-in server once and points the app's three addresses at it. */
	public static StubServer pointAppAtServer() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		// The addresses are rewritten on every call, even when the server is already up. This
		// undoes tests that point HttpUtil at an unreachable port.
		HttpUtil.url = server.url() + "/attend/ws";
		HttpUtil.cloudUrl = server.url();
		HttpUtil.mapUrl = server.url() + "/staticmap?";
		return server;
	}

	/** Logs in to the stand-in service as the app does; the session token. */
	public static String login(String account, String password) {
		Map<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("arg0", account);
		param.put("arg1", password);
		// The reply's result property is a SoapObject whose token field is the session token.
		return ((SoapObject) HttpUtil.webServiceRequest("login", param).getProperty("result")).getPropertyAsString("token");
	}

	/**
	 * Runs the main looper, its clock going on 10 ms a step, until the condition holds (background
	 * tasks post their results to it).
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms: about 10 s of looper time, plus as much real time from the
		// sleeps, before timing out.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			// The real sleep gives background threads time to finish and post before the next
			// idle.
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The text shown by the TextView id of the activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The device's two cameras: the back one turned 90 degrees, the front one 270. */
	public static void addCameras() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Id 0 faces back and id 1 faces front, the values of CAMERA_FACING_BACK and
			// CAMERA_FACING_FRONT.
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** An NV21 frame of width by height: a dark ground with a bright box (a face) of the given luma. */
	public static byte[] frame(int width, int height, int x, int y, int boxWidth, int boxHeight, int luma) {
		// NV21 is width * height luma bytes followed by half as many interleaved chroma bytes: 640
		// by 480 gives 307200 + 153600 = 460800.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, 0, width * height, (byte) 40);
		// Chroma of 128 leaves the picture grey.
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		// The box is not clipped. An x + boxWidth past width spills into the next row, and rows
		// past height land in the chroma bytes or throw.
		for (int r = y; r < y + boxHeight; r++) {
			Arrays.fill(nv21, r * width + x, r * width + x + boxWidth, (byte) luma);
		}
		return nv21;
	}
}
