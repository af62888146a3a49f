/*
 * Holds a set of frames, each a rectangle packed as four shorts in rects and drawn from one of the
 * sheet's images, picked per frame by imageIndex or from images[0] when that is null. loadImage
 * builds a one-frame sheet covering a whole PNG; create allocates a blank drawable first image
 * that copyFrame fills with frames from another sheet, placed side by side. drawFrame culls
 * against GameScreen.viewRect unless alwaysDraw is set, while drawFrameClipped trims to a caller's
 * rectangle. Both reset the Graphics clip when the shared clipDirty flag is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// a set of frames, each a rectangle within one of the sheet's images
public final class ImageSheet
{
	public static boolean alwaysDraw = false;
	
	public int frames;
	public int rows;
	public short rects[];
	public java.util.Vector names = new java.util.Vector();
	public Image[] images;
	public byte[] imageIndex;

	/**
	 * Frame n occupies rects[4n..4n+3] as x, y, width, height; for example, frame 3 reads indices
	 * 12 to 15.
	 */
	public final short getX(int frame){ return rects[frame << 2]; }
	public final short getY(int frame){ return rects[(frame << 2) + 1]; }
	public final short getWidth(int frame){ return rects[(frame << 2) + 2]; }
	public final short getHeight(int frame){ return rects[(frame << 2) + 3]; }
	/**
	 * Values are cast to short, so coordinates outside the short range wrap.
	 */
	public final void setRect(int frame, int x, int y, int w, int h)
	{
		final int b = frame << 2;
		rects[b] = (short)x;
		rects[b + 1] = (short)y;
		rects[b + 2] = (short)w;
		rects[b + 3] = (short)h;
	}


	
	/**
	 * A duplicate name is not stored again; its existing index is returned, so indices stay
	 * stable.
	 */
	public final int addName(String name)
	{
		final int i;
		if ((i = indexOfName(name)) == -1)
		{
			int index = names.size();
			names.addElement(name);
			return index;
		}

		return i;
	}
	public final int indexOfName(String name)
	{
		for (int i = 0; i < names.size(); i++)
		{
			String s = (String)names.elementAt(i);
			if (s.equals(name))
				return i;
		}
		return -1;
	}
	
	
	/**
	 * Shared scratch rectangle for drawFrameClipped, so that method is not reentrant across
	 * threads.
	 */
	private static int[] scissorData = new int[4];


	/**
	 * Without imageIndex every frame reads from images[0], as in sheets built by loadImage or
	 * create.
	 */
	private Image imageAt(int frame)
	{
		if (imageIndex == null)
			return images[0];

		return images[imageIndex[frame]];
	}


	
	public final static ImageSheet loadImage(String path)
	{
		ImageSheet imageSheet = new ImageSheet();

		// The name is stored without a leading slash and the slash is added back when loading, so
		// loadImages can rebuild the path from names.
		if (path.startsWith("/"))
			path = path.substring(1, path.length());
		imageSheet.addName(path);
		
		
		imageSheet.images = new Image[1];
		imageSheet.rects = new short[4];
		imageSheet.images[0] = unnamed.ImageSetCache.loadPng("/" + path);
		if (imageSheet.images[0] != null)
			imageSheet.setRect(0, 0, 0, imageSheet.images[0].getWidth(), imageSheet.images[0].getHeight());
		else
			imageSheet.setRect(0, 0, 0, 0, 0);
		imageSheet.frames = 1;
		return imageSheet;
	}
	public final static ImageSheet create(int width, int height, int frames)
	{
		try
		{
			ImageSheet imageSheet = new ImageSheet();
			imageSheet.images = new Image[frames];
			imageSheet.rects = new short[frames << 2];
			imageSheet.frames = frames;

			imageSheet.images[0] = Image.createImage(width, height);
			return imageSheet;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return null;
		}
	}
	public final void copyFrame(ImageSheet src, int srcFrame, int dstFrame)
	{
		try
		{
			// Frames are laid out left to right at a multiple of the source width; with width 16,
			// destination frame 2 starts at x = 32.
			setRect(dstFrame, dstFrame * src.getWidth(srcFrame), 0, src.getWidth(srcFrame), src.getHeight(srcFrame));
			if (src.imageAt(srcFrame) != null)
				src.drawFrame(imageAt(dstFrame).getGraphics(), srcFrame, getX(dstFrame), getY(dstFrame));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	

	public final void releaseImages()
	{
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}

	/**
	 * Image slot i is reloaded from name i, so names must hold at least one entry per image slot;
	 * slots still present are kept.
	 */
	public final void loadImages()
	{
		for (int i = 0; i < images.length; i++)
		{
			String name = (String)names.elementAt(i);
			if (images[i] == null)
				images[i] = unnamed.ImageSetCache.loadPng("/" + name);
		}
	}

	public static boolean clipDirty = false;
	
	public final void drawFrame(Graphics g, int frame, int x, int y)
	{
		try
		{
			final Image img;
			if ((img = imageAt(frame)) == null)
				return;

			// Drawn only when the frame's rectangle overlaps the screen-sized view that starts at
			// viewRect.
			if (alwaysDraw
			|| (x + getWidth(frame) > GameScreen.viewRect.x && x - GameScreen.viewRect.x < GameScreen.screenWidth && y + getHeight(frame) > GameScreen.viewRect.y && y - GameScreen.viewRect.y < GameScreen.screenHeight))
			{
				if (clipDirty)
				{
					g.setClip(0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2);
					clipDirty = false;
				}
				
				// The source region is cut back with FixedPoint.min so it stays inside the image;
				// x 10, width 20 and an image 25 wide give w = 15.
				final int w = (FixedPoint.min(getX(frame) + getWidth(frame), img.getWidth()) - getX(frame));
				final int h = (FixedPoint.min(getY(frame) + getHeight(frame), img.getHeight()) - getY(frame));
				
				g.drawRegion(img, getX(frame), getY(frame), w, h,
						Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void drawFrameClipped(Graphics g, int frame, int x, int y, int[] clip)
	{
		try
		{
			final Image img;
			if ((img = imageAt(frame)) == null)
				return;

			// The destination is intersected with clip (x, y, width, height); the source offset
			// moves by the same amount, so x = 5 and clip x = 10 read five pixels further into the
			// frame.
			scissorData[0] = FixedPoint.max(x, clip[0]);
			scissorData[1] = FixedPoint.max(y, clip[1]);

			final int w = (FixedPoint.min(getX(frame) + getWidth(frame), img.getWidth()) - getX(frame));
			final int h = (FixedPoint.min(getY(frame) + getHeight(frame), img.getHeight()) - getY(frame));

			scissorData[2] = FixedPoint.min(x + w, clip[0] + clip[2]) - scissorData[0];
			scissorData[3] = FixedPoint.min(y + h, clip[1] + clip[3]) - scissorData[1];
			// An empty or negative intersection means nothing is visible, so drawing is skipped.
			if (scissorData[2] <= 0 || scissorData[3] <= 0)
				return;

			if (clipDirty)
			{
				g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
				clipDirty = false;
			}
			
			
			g.drawRegion(img, getX(frame) + (scissorData[0]-x), getY(frame) + (scissorData[1]-y), scissorData[2], scissorData[3],
						Sprite.TRANS_NONE, scissorData[0], scissorData[1], Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception exception)
		{
			// drawing errors are ignored
		}
	}
}
