/*
 * Draws a bordered bar with a thumb whose position and length are scaled from track units to
 * pixels. setScroll keeps scrollOffset within the track, and paint maps it onto the space inside
 * the border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
	private int orientation;
	public int trackLength = GameScreen.screenHeight, scrollOffset = 0, thumbLength = GameScreen.screenHeight;
	public int borderColor = 0xFFAFAFAF, fillColor = 0xFFAFAFAF, thumbColor = 0xFFFFFFFF;
	public int borderWidth = 1;
	public ProgressBar(int orient) {
		orientation = orient;
	}
	/**
	 * Limits the thumb so it never runs past the track end, e.g. a 200 track with a 50 thumb
	 * allows offsets 0 to 150.
	 */
	public final void setScroll(int pos) { scrollOffset = FixedPoint.clamp(pos, 0, trackLength - thumbLength); }
	public final void paint(Graphics g) {
		// Nothing is drawn when the thumb is longer than the track.
		if(trackLength >= thumbLength) {
			g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
			ImageSheet.clipDirty = true;
			g.setColor(borderColor);
			// Each pass draws one rectangle inset by one more pixel, building a border borderWidth
			// pixels thick.
			for(int i = 0; i < borderWidth; i++)
				g.drawRect(bounds.x + i, bounds.y + i, bounds.width - 1 - i*2, bounds.height - 1 - i*2);
			g.setColor(fillColor);
			g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth, bounds.width - borderWidth*2, bounds.height - borderWidth*2);
			g.setColor(thumbColor);
			if(orientation == HORIZONTAL)
				g.fillRect(bounds.x + borderWidth + (scrollOffset*(bounds.width - borderWidth*2)/trackLength), bounds.y + borderWidth, (thumbLength*(bounds.width - borderWidth*2)/trackLength), bounds.height - borderWidth*2);
			else {
				// With a 102-pixel height and a 1-pixel border the inner span is 100, so offset
				// 150 of 200 starts the thumb 75 pixels down, and a 50 thumb spans 25 pixels,
				// reaching 100.
				g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth + (scrollOffset*(bounds.height - borderWidth*2)/trackLength), bounds.width - borderWidth*2, (thumbLength*(bounds.height - borderWidth*2)/trackLength));
			}
		}
	}
	public static final int HORIZONTAL = 1;
}
