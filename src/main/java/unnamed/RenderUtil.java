/*
 * Small drawing helpers for the MIDP Graphics API: setting a solid colour, filling triangles and
 * blending linearly between two RGB colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RenderUtil {
	private static int color = -1;

	public static void setArgbColor(final Graphics g, final int color) {
		// Graphics.setColor ignores the forced top byte and uses only the low 24 RGB bits.
		RenderUtil.color = (0xFF000000 | color);
		g.setColor(RenderUtil.color);
	}

	public static void drawTriangle(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * amount is a 16.16 fraction from 0 to 65536. Each channel moves from start toward end and is
	 * masked to 8 bits, so black to 0xFF0000 at 32768 gives 0x7F0000.
	 */
	public static final int blendColor(final int amount, final int startColor, final int endColor) {
		final int startRed = startColor >> 16 & 0xFF;
		final int startGreen = startColor >> 8 & 0xFF;
		final int startBlue = startColor & 0xFF;
		final int endRed = endColor >> 16 & 0xFF;
		final int endGreen = endColor >> 8 & 0xFF;
		final int endBlue = endColor & 0xFF;
		// Fixed-point products are truncated toward zero
		final int redDelta = FixedPoint.mul(endRed - startRed << 16, amount);
		final int greenDelta = FixedPoint.mul(endGreen - startGreen << 16, amount);
		final int blueDelta = FixedPoint.mul(endBlue - startBlue << 16, amount);
		return ((redDelta < 0 ? -(-redDelta >> 16) : redDelta >> 16) + (startColor >> 16 & 0xFF) & 0xFF) << 16 | ((greenDelta < 0 ? -(-greenDelta >> 16) : greenDelta >> 16)
		        + (startColor >> 8 & 0xFF) & 0xFF) << 8 | ((blueDelta < 0 ? -(-blueDelta >> 16) : blueDelta >> 16) + (startColor & 0xFF) & 0xFF);
	}
}
