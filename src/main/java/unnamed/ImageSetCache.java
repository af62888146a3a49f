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
  private static Image currentSheet;
  private static String currentPath;
  private static Vector loaders;
  private Hashtable charMap;
  private String[] lines;
  public static String charMap2;

  public ImageSetCache(String resource, boolean precacheImages, boolean buildCharmap)
  {
    this.charMap = new Hashtable();
    this.lines = null;
    if (buildCharmap)
      charMap2 = "";
    else
      charMap2 = null;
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
			chars = new char[bytesAvail];
			for(int n; (n = inputstreamreader.read(chars, nread, chars.length - nread)) > 0; )
				if((nread += n) == chars.length)
				{
					char[] grown = new char[nread * 2];
					System.arraycopy(chars, 0, grown, 0, nread);
					chars = grown;
				}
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
		for(int i = 0; i < nLines; i++)
		{
			String s1 = sheetKey(this.lines[i]);
			ImageSheet imagesheet;
			if((imagesheet = (ImageSheet)this.charMap.get(s1)) == null)
			{
				imagesheet = new ImageSheet();
				imagesheet.frames = 0;
				imagesheet.rows = 0;
				this.charMap.put(s1, imagesheet);
				vector.addElement(new String(s1));
			}
			imagesheet.addName(frameName(this.lines[i]));
			imagesheet.frames++;
		}

		for(int i = 0; i < vector.size(); i++)
		{
			String s2 = (String)vector.elementAt(i);
			ImageSheet imagesheet;
			imagesheet = (ImageSheet)this.charMap.get(s2);
			imagesheet.rects = new short[imagesheet.frames * 4];
			if(imagesheet.names.size() > 1)
				imagesheet.imageIndex = new byte[imagesheet.frames];
			imagesheet.images = new Image[imagesheet.names.size()];
		}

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
    	System.out.println((new StringBuffer()).append("Loading PNG ").append(s).toString());
      Image image1;
      return image1 = Image.createImage(s);
    } catch(IOException ioexception) {
    	System.out.println((new StringBuffer()).append("** Failed loading PNG ").append(s).append(" **").toString());
    	return null;
    }
  }

  public final ImageSheet getSheet(String fName)
  {
    return (ImageSheet)this.charMap.get(fName);
  }

  private static String sheetKey(String s) {
    String s2 = null;
    try {
      int i = 0;
      int k = s.indexOf('/', 0);
      i = s.indexOf('_', k);
      s2 = new String(s.substring(k + 1, i));
      return s2;
    } catch(Exception exception) {
      exception.printStackTrace(); 
    }
		return s2;
  }

  private static String frameName(String s) {
    int i = s.indexOf('/', 0);
    return new String(s.substring(0, i));
  }

  private void parseLine(String s, boolean flag) {
    String s2 = sheetKey(s);
    String s3 = frameName(s);
    int i = s.indexOf('/', 0);
    i = s.indexOf('_', i);
    int k = s.indexOf(':', 0);
    int l = s.indexOf(',', k + 1);
    int i1 = s.indexOf(',', l + 1);
    int j1 = s.indexOf(',', i1 + 1);
    int k1 = s.length();
    int l1 = Integer.parseInt(s.substring(k + 1, l));
    int i2 = Integer.parseInt(s.substring(l + 1, i1));
    int j2 = Integer.parseInt(s.substring(i1 + 1, j1));
    int k2 = Integer.parseInt(s.substring(j1 + 1, k1));
    ImageSheet imagesheet;
    imagesheet = (ImageSheet)this.charMap.get(s2);
    if(imagesheet.imageIndex != null)
      imagesheet.imageIndex[imagesheet.rows] = (byte)imagesheet.indexOfName(s3);
    imagesheet.setRect(imagesheet.rows, l1, i2, j2, k2);
    if(flag)
      loadFrameImage(imagesheet, imagesheet.rows);
    if(charMap2 != null)
    {
      String s1;
      int j = Integer.parseInt((s1 = s.substring(i + 1, k)).substring(0, 3));
      charMap2 = (new StringBuffer()).append(charMap2).append((char)j).toString();
    }
    imagesheet.rows++;
  }

  private static Image loadCurrentSheet(String s) {
    if(currentSheet == null || currentPath.compareTo(s) != 0)
    {
      currentSheet = null;
      currentSheet = loadPng((new StringBuffer()).append("/").append(s).toString());
      currentPath = s;
    }
    return currentSheet;
  }

  private static void loadFrameImage(ImageSheet imagesheet, int i) {
    byte byte0 = imagesheet.imageIndex != null ? imagesheet.imageIndex[i] : 0;
    if(imagesheet.images[byte0] == null)
    {
      String s = (String)imagesheet.names.elementAt(byte0);
      imagesheet.images[byte0] = loadCurrentSheet(s);
    }
  }

  public final void releaseAll()
  {
    for(Enumeration enumeration = this.charMap.elements(); enumeration.hasMoreElements();)
      ((ImageSheet)enumeration.nextElement()).releaseImages();
  }

  public final void loadAll()
  {
    for(Enumeration enumeration = this.charMap.elements(); enumeration.hasMoreElements();)
      ((ImageSheet)enumeration.nextElement()).loadImages();
  }

  private static Image findCached(String s) {
    Image image;
    for(int i = 0; i < loaders.size(); i++)
      if((image = ((ImageSetCache)loaders.elementAt(i)).findInSheets(s)) != null)
        return image;
    return null;
  }

  private Image findInSheets(String s) {
    for(Enumeration enumeration = this.charMap.elements(); enumeration.hasMoreElements();)
    {
      ImageSheet imagesheet = (ImageSheet)enumeration.nextElement();
      for(int j = 0; j < imagesheet.names.size(); j++)
      {
        String s1 = (String)imagesheet.names.elementAt(j);
        if(imagesheet.images[j] != null)
          if(s.equals((new StringBuffer()).append("/").append(s1).toString()))
          {
            System.out.println((new StringBuffer()).append("found image ").append(s).append(" in cache. matched:").append(s1).toString());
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
