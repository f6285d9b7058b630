package com.gardanex.faceCloudAPI;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardanex.faceUtils.HttpUtil;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared by the tests: the stand-in server the app is pointed at, and waiting for background work.
 */
public class AppTestSupport {

	static StubServer server;

	/** Starts the stand-in server once and points the app's three addresses at it. */
	static StubServer pointAppAtServer() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		HttpUtil.url = server.url() + "/attend/ws";
		HttpUtil.cloudUrl = server.url();
		HttpUtil.mapUrl = server.url() + "/staticmap?";
		return server;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
