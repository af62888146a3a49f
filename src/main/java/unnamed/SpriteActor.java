/*
 * Widget that draws one frame of an ImageSheet at its bounds. It is sized to that frame when built
 * and clipped to GameScreen.viewRect when painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteActor extends Widget {
    public int frame = 0;
    public ImageSheet sprite;
    /**
     * One buffer is shared by every instance and refilled with the current viewRect on each paint.
     */
    public static int[] clipBuffer = new int[4];

    public SpriteActor(final ImageSheet sprite, final int frame) {
        this.sprite = sprite;
        this.frame = frame;
        super.bounds.width = this.sprite.getWidth(this.frame);
        super.bounds.height = this.sprite.getHeight(this.frame);
    }

    public void paint(final Graphics g) {
        SpriteActor.clipBuffer[0] = GameScreen.viewRect.x;
        SpriteActor.clipBuffer[1] = GameScreen.viewRect.y;
        SpriteActor.clipBuffer[2] = GameScreen.viewRect.width;
        SpriteActor.clipBuffer[3] = GameScreen.viewRect.height;
        this.sprite.drawFrameClipped(g, this.frame, super.bounds.x, super.bounds.y, SpriteActor.clipBuffer);
    }
}
