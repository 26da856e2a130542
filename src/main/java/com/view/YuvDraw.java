/*
 * Stamps characters onto a raw I420 buffer in place, setting luma for each lit font dot and
 * neutral chroma under it. The public call draws the string twice, shadow first and text last,
 * through a per-character loop that looks each character up in the glyph table and a per-glyph
 * loop that expands every set bit into a block of scale by scale pixels.
 */
package com.view;

/**
 * Draws text into an I420 frame with a built-in 5x7 bitmap font (digits, '-', ':' and space;
 * other characters leave a gap). Used for the time stamp of recorded frames.
 */
public class YuvDraw {

	private static final int FONT_WIDTH = 5;
	private static final int FONT_HEIGHT = 7;
	private static final String FONT_CHARS = "0123456789-:";
	// One row per byte, bit 4 = left column
	private static final int[][] FONT = {
		{ 0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E }, // 0
		{ 0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E }, // 1
		{ 0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F }, // 2
		{ 0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E }, // 3
		{ 0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02 }, // 4
		{ 0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E }, // 5
		{ 0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E }, // 6
		{ 0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08 }, // 7
		{ 0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E }, // 8
		{ 0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C }, // 9
		{ 0x00, 0x00, 0x00, 0x1F, 0x00, 0x00, 0x00 }, // -
		{ 0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x00 }, // :
	};
	private static final byte Y_TEXT = (byte) 235;
	private static final byte Y_SHADOW = (byte) 16;
	private static final byte UV_GREY = (byte) 128;

	/**
	 * Writes strText with its top left corner at (s32X, s32Y); s32Scale is the size of one font
	 * dot in pixels. White text with a dark shadow one dot down and right, so it reads on any
	 * picture. Pixels outside the frame are skipped.
	 */
	public static void yuv420DrawString(byte[] bytesYuv, String strText, int s32X, int s32Y,
			int s32Scale, int s32Width, int s32Height) {
		// Shadow first, so the text drawn second wins wherever the two overlap.
		drawText(bytesYuv, strText, s32X + s32Scale, s32Y + s32Scale, s32Scale, s32Width, s32Height, Y_SHADOW);
		drawText(bytesYuv, strText, s32X, s32Y, s32Scale, s32Width, s32Height, Y_TEXT);
	}

	private static void drawText(byte[] bytesYuv, String strText, int s32X, int s32Y, int s32Scale,
			int s32Width, int s32Height, byte bY) {
		for (int i = 0; i < strText.length(); i++) {
			int s32Index = FONT_CHARS.indexOf(strText.charAt(i));
			if (s32Index >= 0) {
				drawChar(bytesYuv, FONT[s32Index], s32X, s32Y, s32Scale, s32Width, s32Height, bY);
			}
			// The pen advances even past unknown characters: each cell is six dots wide with one
			// blank column, so at scale 2 characters start 12 pixels apart.
			s32X += (FONT_WIDTH + 1) * s32Scale;
		}
	}

	private static void drawChar(byte[] bytesYuv, int[] arrayRows, int s32X, int s32Y, int s32Scale,
			int s32Width, int s32Height, byte bY) {
		int s32SizeY = s32Width * s32Height;
		for (int row = 0; row < FONT_HEIGHT; row++) {
			for (int col = 0; col < FONT_WIDTH; col++) {
				// 0x10 >> col tests bit 4 for column 0 down to bit 0 for column 4.
				if ((arrayRows[row] & (0x10 >> col)) == 0) {
					continue;
				}
				for (int dy = 0; dy < s32Scale; dy++) {
					for (int dx = 0; dx < s32Scale; dx++) {
						int x = s32X + col * s32Scale + dx;
						int y = s32Y + row * s32Scale + dy;
						// Clips per pixel, so text may start off-frame or run past an edge without
						// going out of the buffer's planes.
						if (x < 0 || y < 0 || x >= s32Width || y >= s32Height) {
							continue;
						}
						bytesYuv[y * s32Width + x] = bY;
						// No colour under the text: U and V to grey
						int s32PosUv = (y / 2) * (s32Width / 2) + x / 2;
						bytesYuv[s32SizeY + s32PosUv] = UV_GREY;
						// V follows the U plane, which is a quarter of the Y size long.
						bytesYuv[s32SizeY + s32SizeY / 4 + s32PosUv] = UV_GREY;
					}
				}
			}
		}
	}
}
