/*
 * Finds uniform black bars around a video frame given as packed RGB ints, row-major with width w,
 * and turns them into crop fractions per side. zoom converts those fractions into a scale factor
 * clamped between 1 and 2. detect first rejects frames with too little content, then counts black
 * rows and columns from each edge, and reports only bars that are nearly symmetric.
 */
package de.brirolio.app;

final class FrameBorders {
	record Crop(float horizontal, float vertical) {
	}

	static Crop detect(int[] p, int w, int h) {
		int min = 255, max = 0, sat = 0, bright = 0;
		for (int c : p) {
			int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
			int chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
			int brightness = Math.max(r, Math.max(g, b));
			if (brightness > 50) {
				bright++;
				min = Math.min(min, brightness);
				max = Math.max(max, brightness);
				sat = Math.max(sat, chroma);
			}
		}
		// Flat or empty frames yield null: if no pixel is above 50, min stays 255 and max stays 0,
		// so the difference is negative.
		if (max - min < 16 && sat < 12) return null;
		int top = 0, bottom = 0, left = 0, right = 0;
		int vLimit = h / 3, hLimit = w / 3;
		while (top < vLimit && line(p, w, h, top, true)) top++;
		while (bottom < vLimit && line(p, w, h, h - 1 - bottom, true)) bottom++;
		while (left < hLimit && line(p, w, h, left, false)) left++;
		while (right < hLimit && line(p, w, h, w - 1 - right, false)) right++;
		// Opposite bars may differ by at most 2 lines or 2.5 % of the size, for example 27 rows
		// when h = 1080.
		if (Math.abs(top - bottom) > Math.max(2, h * 0.025) || Math.abs(left - right) > Math.max(2, w * 0.025))
			return null;
		if (bright < (w - left - right) * (h - top - bottom) * 0.12) return null;
		// Uses the smaller of the two opposite bars, minus one line, capped at 30 % of the
		// dimension.
		return new Crop(Math.min(0.30F, (float) Math.max(0, Math.min(left, right) - 1) / w),
				Math.min(0.30F, (float) Math.max(0, Math.min(top, bottom) - 1) / h));
	}

	static boolean similar(Crop a, Crop b) {
		return a != null && b != null && Math.abs(a.horizontal() - b.horizontal()) < 0.012
				&& Math.abs(a.vertical() - b.vertical()) < 0.012;
	}

	static float zoom(Crop c, int w, int h, int vw, int vh, boolean cover) {
		if (c == null || w <= 0 || h <= 0) return 1F;
		float horizontal = vw / (w * (1 - c.horizontal() * 2));
		float vertical = vh / (h * (1 - c.vertical() * 2));
		return Math.max(1F, Math.min(2F, cover ? Math.max(horizontal, vertical) : Math.min(horizontal, vertical)));
	}

	static boolean line(int[] p, int w, int h, int i, boolean horizontalBorder) {
		int dark = 0, length = horizontalBorder ? w : h;
		for (int n = 0; n < length; n++)
			if (black(horizontalBorder ? p[i * w + n] : p[n * w + i])) dark++;
		return dark >= Math.ceil(length * 0.985);
	}

	static boolean black(int c) {
		int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
		return Math.max(r, Math.max(g, b)) <= 24 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= 8;
	}
}
