package com.gardanex.faceRec;

public class UtilFunc {

	/**
	 * Turns an NV21 frame of width by height a quarter turn into dst, which becomes height wide and
	 * width tall: direction 0 clockwise (sensor at 90 degrees), 1 counter-clockwise (sensor at 270).
	 */
	public static void rotateYuvData(byte[] dst, byte[] src, int width, int height, int direction) {
		int k = 0;
		// Luma comes first. Row y of dst is column y of src, read bottom-up for direction 0 and
		// right to left otherwise.
		for (int y = 0; y < width; y++) {
			for (int x = 0; x < height; x++) {
				dst[k++] = direction == 0 ? src[(height - 1 - x) * width + y] : src[x * width + (width - 1 - y)];
			}
		}
		int size = width * height;
		int cw = width / 2;
		int ch = height / 2;
		// The interleaved chroma pairs turn as two-byte units at half size. This needs even sides
		// and dst of at least width*height*3/2 bytes.
		for (int y = 0; y < cw; y++) {
			for (int x = 0; x < ch; x++) {
				int from = direction == 0 ? size + ((ch - 1 - x) * cw + y) * 2 : size + (x * cw + (cw - 1 - y)) * 2;
				dst[k++] = src[from];
				dst[k++] = src[from + 1];
			}
		}
	}
}
