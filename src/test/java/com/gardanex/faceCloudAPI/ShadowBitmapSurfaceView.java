/*
 * Shadows SurfaceView so its holder draws on a fixed 480x640 ARGB bitmap; lockCanvas gives a
 * canvas on that bitmap and getSurfaceFrame reports its size. getHolder and getFakeSurfaceHolder
 * return the same holder for each view, so the tests emit surface events on the holder the view
 * itself uses.
 */
package com.gardanex.faceCloudAPI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The display stand-in of the host: Robolectric's SurfaceView holder gives no canvas, this one
 * draws on a Bitmap.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

	public static class BitmapHolder extends FakeSurfaceHolder {
		public final Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Ignores the dirty rectangle; each lock gives a new Canvas on the same bitmap, so
			// drawings build up on it.
			return new Canvas(bitmap);
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public BitmapHolder getFakeSurfaceHolder() {
		return holder;
	}
}
