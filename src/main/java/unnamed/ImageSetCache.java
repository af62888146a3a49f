/*
 * Parses a text index in which each line names a PNG, a sheet key and a frame rectangle, and
 * groups the frames into ImageSheet objects keyed by sheet. The constructor reads the whole
 * resource and counts frames and PNG names per sheet in one pass. It then sizes each sheet's
 * arrays and fills the rectangles in a second pass, optionally loading the images. Every
 * constructed cache joins the static loaders list, which loadPng searches before reading a file.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageSetCache {
  /**
   * One-entry memory of the last PNG loaded during parsing, so consecutive lines naming the same
   * file load it once.
   */
  private static Image currentSheet;
  private static String currentPath;
  private static Vector loaders;
  private Hashtable sheets;
  private String[] lines;
  /**
   * When a charmap is requested, this collects one character per parsed line, in line order;
   * otherwise it is null. Because it is static, the most recently constructed cache decides its
   * value.
   */
  public static String glyphChars;

  public ImageSetCache(String resource, boolean precacheImages, boolean buildCharmap)
  {
    this.sheets = new Hashtable();
    this.lines = null;
    if (buildCharmap)
      glyphChars = "";
    else
      glyphChars = null;
    InputStream inputstream;
		if((inputstream = this.getClass().getResourceAsStream(resource)) == null)
			return;
		InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
		char[] chars = null;
		int nread = 0;
		int nFrames = 0;
		
		Application.printMemoryStatus();

		try
		{
			int bytesAvail;
			if((bytesAvail = inputstream.available()) == 0)
			{
				System.out.println(" InputStreamReader::available() failure! Imagesets wont load.");
				return;
			}
			// available() only sizes the first buffer, and the buffer doubles whenever it fills.
			// After the loop nread is therefore always below chars.length, so the newline appended
			// below always has room.
			chars = new char[bytesAvail];
			for(int n; (n = inputstreamreader.read(chars, nread, chars.length - nread)) > 0; )
				if((nread += n) == chars.length)
				{
					char[] grown = new char[nread * 2];
					System.arraycopy(chars, 0, grown, 0, nread);
					chars = grown;
				}
			// Terminates an unterminated last line so that it is counted and split like the
			// others.
			if(nread > 0 && chars[nread - 1] != '\n')
				chars[nread++] = '\n';
			inputstream.close();
		}
		catch(IOException ioexception) { }
		int lineStartAt = 0;
		int nLines = 0;
		for(int i = 0; i < nread; i++)
			if(chars[i] == '\n')
				nLines++;

		this.lines = new String[nLines];
		for(int i = 0; i < nread; i++)
			if(chars[i] == '\n')
			{
				this.lines[nFrames] = new String(chars, lineStartAt, i - lineStartAt);
				nFrames++;
				lineStartAt = i + 1;
			}

		Vector vector = new Vector();
		// First pass: counts frames per sheet and records each sheet's PNG names, while vector
		// keeps the sheet keys in first-seen order.
		for(int i = 0; i < nLines; i++)
		{
			String key = sheetKey(this.lines[i]);
			ImageSheet imagesheet;
			if((imagesheet = (ImageSheet)this.sheets.get(key)) == null)
			{
				imagesheet = new ImageSheet();
				imagesheet.frames = 0;
				imagesheet.rows = 0;
				this.sheets.put(key, imagesheet);
				vector.addElement(key);
			}
			imagesheet.addName(frameName(this.lines[i]));
			imagesheet.frames++;
		}

		for(int i = 0; i < vector.size(); i++)
		{
			String key = (String)vector.elementAt(i);
			ImageSheet imagesheet;
			imagesheet = (ImageSheet)this.sheets.get(key);
			imagesheet.rects = new short[imagesheet.frames * 4];
			// A per-frame image index is needed only when a sheet draws from more than one PNG;
			// with a single PNG every frame uses image 0.
			if(imagesheet.names.size() > 1)
				imagesheet.imageIndex = new byte[imagesheet.frames];
			imagesheet.images = new Image[imagesheet.names.size()];
		}

		// Registered before parsing so that loadPng, reached through loadFrameImage, can also find
		// images this cache has already loaded.
		loaders.addElement(this);
		for(int i = 0; i < nLines; i++)
		{
			parseLine(this.lines[i], precacheImages);
			this.lines[i] = null;
		}

		this.lines = null;
		currentSheet = null;
		Application.gc();
  }

  public static Image loadPng(String s)
  {
    Image image;
    if((image = findCached(s)) != null)
      return image;
    Application.gc();
		Application.printMemoryStatus();
    try {
    	System.out.println("Loading PNG " + s);
      return Image.createImage(s);
    } catch(IOException ioexception) {
    	System.out.println("** Failed loading PNG " + s + " **");
    	return null;
    }
  }

  public final ImageSheet getSheet(String fName)
  {
    return (ImageSheet)this.sheets.get(fName);
  }

  /**
   * Returns the text between the first '/' and the next '_', for example "hud" for
   * "ui.png/hud_065:0,0,8,8". If no '_' follows, substring throws, the trace is printed and null
   * is returned.
   */
  private static String sheetKey(String s) {
    String key = null;
    try {
      int i = 0;
      int k = s.indexOf('/', 0);
      i = s.indexOf('_', k);
      key = s.substring(k + 1, i);
      return key;
    } catch(Exception exception) {
      exception.printStackTrace(); 
    }
		return key;
  }

  /**
   * Returns the PNG name before the first '/', for example "ui.png" for the line above.
   */
  private static String frameName(String s) {
    int i = s.indexOf('/', 0);
    return new String(s.substring(0, i));
  }

  /**
   * Second pass for one line: rows is the running frame index, starting at 0 and advancing once
   * per line, so frames fill rects in file order. For "ui.png/hud_065:0,0,8,8" the rectangle is x
   * 0, y 0, 8 by 8, and the glyph code is 65.
   */
  private void parseLine(String s, boolean loadImage) {
    String sheetName = sheetKey(s);
    String imageName = frameName(s);
    int i = s.indexOf('/', 0);
    i = s.indexOf('_', i);
    int colon = s.indexOf(':', 0);
    int comma1 = s.indexOf(',', colon + 1);
    int comma2 = s.indexOf(',', comma1 + 1);
    int comma3 = s.indexOf(',', comma2 + 1);
    int end = s.length();
    int x = Integer.parseInt(s.substring(colon + 1, comma1));
    int y = Integer.parseInt(s.substring(comma1 + 1, comma2));
    int width = Integer.parseInt(s.substring(comma2 + 1, comma3));
    int height = Integer.parseInt(s.substring(comma3 + 1, end));
    ImageSheet imagesheet;
    imagesheet = (ImageSheet)this.sheets.get(sheetName);
    if(imagesheet.imageIndex != null)
      imagesheet.imageIndex[imagesheet.rows] = (byte)imagesheet.indexOfName(imageName);
    imagesheet.setRect(imagesheet.rows, x, y, width, height);
    if(loadImage)
      loadFrameImage(imagesheet, imagesheet.rows);
    if(glyphChars != null)
    {
      // The first three characters after the '_' are read as a decimal character code.
      int j = Integer.parseInt(s.substring(i + 1, colon).substring(0, 3));
      glyphChars = glyphChars + (char)j;
    }
    imagesheet.rows++;
  }

  private static Image loadCurrentSheet(String s) {
    // The old reference is dropped before loading so its memory can be reclaimed during the new
    // load.
    if(currentSheet == null || currentPath.compareTo(s) != 0)
    {
      currentSheet = null;
      currentSheet = loadPng("/" + s);
      currentPath = s;
    }
    return currentSheet;
  }

  /**
   * Loads a PNG only when that name's image slot is still empty, so frames sharing a PNG share one
   * Image.
   */
  private static void loadFrameImage(ImageSheet imagesheet, int i) {
    byte index = imagesheet.imageIndex != null ? imagesheet.imageIndex[i] : 0;
    if(imagesheet.images[index] == null)
    {
      String s = (String)imagesheet.names.elementAt(index);
      imagesheet.images[index] = loadCurrentSheet(s);
    }
  }

  public final void releaseAll()
  {
    for(Enumeration enumeration = this.sheets.elements(); enumeration.hasMoreElements();)
      ((ImageSheet)enumeration.nextElement()).releaseImages();
  }

  public final void loadAll()
  {
    for(Enumeration enumeration = this.sheets.elements(); enumeration.hasMoreElements();)
      ((ImageSheet)enumeration.nextElement()).loadImages();
  }

  /**
   * Searches every registered cache in registration order and returns the first loaded match.
   */
  private static Image findCached(String s) {
    Image image;
    for(int i = 0; i < loaders.size(); i++)
      if((image = ((ImageSetCache)loaders.elementAt(i)).findInSheets(s)) != null)
        return image;
    return null;
  }

  private Image findInSheets(String s) {
    for(Enumeration enumeration = this.sheets.elements(); enumeration.hasMoreElements();)
    {
      ImageSheet imagesheet = (ImageSheet)enumeration.nextElement();
      for(int j = 0; j < imagesheet.names.size(); j++)
      {
        String s1 = (String)imagesheet.names.elementAt(j);
        // Only loaded slots are compared; stored names lack the leading '/' that loadPng paths
        // carry.
        if(imagesheet.images[j] != null)
          if(s.equals("/" + s1))
          {
            System.out.println("found image " + s + " in cache. matched:" + s1);
            return imagesheet.images[j];
          }
      }

    }

    return null;
  }
  
  static {
    loaders = new Vector();
  }
}
