/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
 * It holds only what this game calls, done with MIDP 2.0 Graphics and Image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	/// Sprite.TRANS_* for a counter-clockwise rotation of 0, 90, 180 or 270 degrees
	private static final int[] ROTATIONS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
	/// The same rotations followed by a horizontal flip
	private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int turns = (manipulation & 0x1FFF) / 90 % 4;
				boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
				// A vertical flip is a horizontal one after half a turn
				if ((manipulation & FLIP_VERTICAL) != 0) {
					mirror = !mirror;
					turns = (turns + 2) % 4;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mirror ? MIRRORED[turns] : ROTATIONS[turns], x, y, anchor);
			}
		};
	}

	/// A mutable image filled with the ARGB colour. MIDP mutable images are opaque, so the colour
	/// is blended over white: 0 gives a white image
	public static Image createImage(int width, int height, int argb) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) pixels[i] = argb;
		Image rgb = Image.createRGBImage(pixels, width, height, true);
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.drawImage(rgb, 0, 0, Graphics.LEFT | Graphics.TOP);
		return image;
	}
}
