/*
 * Chooses a MIDP font and a drop-shadow offset from a style name. Line heights and text widths
 * include that offset, and drawText paints a black copy shifted by it beneath a white copy.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// holds a font, and metrics of text
public final class TextStyle
{
	private Font font;
	private int shadowOffset = 1;
	public TextStyle(String type)
	{
		int face, style, size;
		// Unrecognized names keep these zeros: system face, plain style, medium size, with a
		// shadow of 1.
		face = style = size = 0;

		if (type.equals("display-big"))
		{
			// In the MIDP Font constants, face 0x40 is proportional and style 0x01 bold; size 0 is
			// medium, 8 small, 16 large.
			face = 0x40;
			style = 0x01;
			size = 0;
			shadowOffset = 2;
		}
		if (type.equals("display-small"))
		{
			face = 0x00;
			style = 0x00;
			size = 8;
			shadowOffset = 1;
		}
		if (type.equals("gametext"))
		{
			face = 0x40;
			style = 0x01;
			size = 16;
			shadowOffset = 2;
		}

		font = Font.getFont(face, style, size);
	}
	
	public final short getLineHeight()
	{
		return (short)(font.getHeight() + shadowOffset);
	}
	public final short getTextWidth(String text)
	{
		return (short)(font.stringWidth(text) + shadowOffset);
	}

	public final short measureText(String text)
	{
		return getTextWidth(text);
	}
	/**
	 * Measures each character alone and returns the widest, without the shadow offset.
	 */
	public final short getMaxCharWidth(String text)
	{
		int maxW = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int w = font.stringWidth(text.substring(i, i+1));
			maxW = FixedPoint.max(maxW, w);
		}
		return (short)maxW;
	}

	public final void drawText(Graphics g, String text, int x, int y, Rect clipRect)
	{
		g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		ImageSheet.clipDirty = true;
		g.setFont(font);
		// Newlines become spaces so the string stays on one line.
		text = text.replace('\n', ' ');		// force unbroken text
		g.setColor(0x000000);
		g.drawString(text, x + shadowOffset, y + shadowOffset, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawTextAt(Graphics g, String text, int x, int y, Rect clipRect)
	{
		drawText(g, text, x, y, clipRect);
	}
}
