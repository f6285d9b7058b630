/*
 * Wipes a canvas to fully transparent pixels; CLEAR mode replaces pixels rather than blending, so
 * earlier drawing is removed.
 */
package com.gardanex.faceUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class HWFaceBitmapUtil {
	// 清空画布
	public static void clearCanvas(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}
}
