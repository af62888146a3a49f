/*
 * Shows one line of text whose bounds are measured by its TextStyle whenever the text changes, and
 * paints it at its bounds position against GameScreen.viewRect unless hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget
{
	private TextStyle style;
	public String text;
	public int minWidth = 0;
	
	/**
	 * Needs style set first, which is why both constructors assign it before calling here.
	 */
	public final void setText(String text)
	{
		this.text = text;

		bounds.width = style.measureText(this.text);
		bounds.height = style.getLineHeight();
	}
	
	public boolean visible = true;
	public TextItem(TextStyle style, String text)
	{
		this.style = style;
		setText(text);
	}
	public TextItem(TextStyle style, String text, int minWidth)
	{
		this.style = style;
		this.minWidth = minWidth;
		setText(text);
	}

	public final void paint(Graphics g)
	{
		if (!visible)
			return;

		// Restores the full clip left pending by earlier clipped drawing, using the flag shared
		// with ImageSheet.
		if (ImageSheet.clipDirty)
		{
			g.setClip(0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2);
			ImageSheet.clipDirty = false;
		}

		style.drawTextAt(g, text, bounds.x, bounds.y, GameScreen.viewRect);
	}
}
