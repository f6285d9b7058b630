/*
 * Starts the app as a user would and saves each screen as a PNG. start points HttpUtil at the
 * StubServer, builds the splash activity and advances the main looper two seconds so it starts its
 * next activity. That intent is then used to build the login activity. save renders each
 * activity's decor view into an ARGB bitmap under target/screens.
 */
package com.gardanex.faceCloudAPI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): points the app at the stand-in server, runs it from its launcher in
 * Robolectric and saves a picture of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server: " + AppTestSupport.pointAppAtServer().url());
		Activity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		save(splash, "1-start");
		// Two seconds is enough for the splash to start the login screen; StartActivityTest shows
		// nothing is started at 1.9 s and the login intent is there by 2.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(HWfaceLoginActivity.class, next).setup().get();
		save(login, "2-login");
	}

	static void save(Activity activity, String name) throws Exception {
		// Runs pending layout and posted work first; a decor view that has not been laid out has
		// zero width or height, and Bitmap.createBitmap throws on those.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first run.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so Android ignores the quality argument of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
	}
}
