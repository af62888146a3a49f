/*
 * Holds a rectangle's position and size in 16-bit fields.
 */
package unnamed;

/** a screen rectangle */
public final class Rect {
	public short x, y, width, height;

	/**
	 * Casting wraps out-of-range values, so 40000 becomes -25536.
	 */
	public Rect(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}
}
