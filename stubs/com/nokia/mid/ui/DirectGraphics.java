/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * It holds only what this game calls: the manipulation constants and drawImage, drawn through
 * MIDP 2.0 Graphics.drawRegion. Rotations are counter-clockwise; the flip is applied to the
 * rotated image, which puts each part where AnimatedSprite.paint expects it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
