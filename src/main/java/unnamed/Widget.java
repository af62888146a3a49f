package unnamed;

import javax.microedition.lcdui.Graphics;

/** this is an element that can be composed into a form and drawn */
public abstract class Widget {
    public Rect bounds;

    /** bounds default to the full screen */
    public Widget() {
        bounds = new Rect(0,0,GameScreen.screenWidth, GameScreen.screenHeight);
    }

	/** update hook; does nothing by default */
	public void update() { }
	
	/** called when drawing is needed */
	public abstract void paint(Graphics g);
}
