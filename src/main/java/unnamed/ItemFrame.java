/*
 * Draws a sprite frame with a one-pixel white outline and a black drop shadow offset down and
 * right. paint copies the game view rectangle into a clip array so actors are cut at the viewport,
 * while drawFramed can also be called directly without a clip. Both paths keep
 * ImageSheet.clipDirty in step with whatever clip they leave on the Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemFrame extends SpriteActor {
	public ItemFrame(ImageSheet sheet, int frame) {
		// Bounds grow by 3 so they cover the outline on the top-left and the shadow on the
		// bottom-right.
		super(sheet, frame);
		bounds.width += 3;
		bounds.height += 3;
	}

    public static void drawFramed(Graphics g, ImageSheet sheet, int frame, int x
		, int y, int[] clip) {
		if(clip == null) {
			// The full-screen clip is restored only when a previous draw left a narrower one.
			if(ImageSheet.clipDirty) {
				g.setClip(0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2);
				ImageSheet.clipDirty = false;
			}
			g.setColor(0x000000);
			g.fillRect(x + 2, y + 2, sheet.getWidth(frame) + 2
				, sheet.getHeight(frame) + 2);
			sheet.drawFrame(g, frame, x + 1, y + 1);
			// Checked again because the frame draw may itself have narrowed the clip.
			if(ImageSheet.clipDirty) {
				g.setClip(0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2);
				ImageSheet.clipDirty = false;
			}
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, sheet.getWidth(frame) + 1, sheet.getHeight(frame) + 1);
		} else {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			ImageSheet.clipDirty = true;
			g.setColor(0x000000);
			g.fillRect(x + 2, y + 2, sheet.getWidth(frame) + 2, sheet.getHeight(frame) + 2);
			sheet.drawFrameClipped(g, frame, x + 1, y + 1, clip);
			// Reapplied after the clipped frame draw so the outline is cut by the same rectangle.
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			ImageSheet.clipDirty = true;
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, sheet.getWidth(frame) + 1, sheet.getHeight(frame) + 1);
		}
	}

	public final void paint(Graphics g) {
		// The clip buffer is refilled on every paint because the view rectangle can move between
		// frames.
		clipBuffer[0] = GameScreen.viewRect.x;
		clipBuffer[1] = GameScreen.viewRect.y;
		clipBuffer[2] = GameScreen.viewRect.width;
		clipBuffer[3] = GameScreen.viewRect.height;
		drawFramed(g, sprite, frame, bounds.x, bounds.y, clipBuffer);
	}
}
