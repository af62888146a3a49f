package unnamed;

// flow layout: places items left to right and wraps them into rows, with optional alignment and vertical scrolling
public final class FlowPanel extends Scene
{
	public java.util.Vector items;
	public java.util.Vector breaks = new java.util.Vector();
	// layout flags: 0x01 center horizontally, 0x02 center vertically, 0x04 justify, 0x08 justify vertically,
	// 0x10 with 0x04 spreads items across the row, 0x20 with 0x08 spreads rows across the height,
	// 0x40 text items get the widest character's width as minimum width, 0x80 resize to fit contents
	public int layoutFlags = 0;

	public final void addImage(ImageSheet img, int frame)
	{
		if (img != null)
			addItem(new ItemFrame(img, frame));
	}
	
	public final void clearItems()
	{
		// A newline left pending from earlier text would otherwise break before the first new
		// item.
		pendingBreak = false;
		items.removeAllElements();
		breaks.removeAllElements();
		// paint draws nothing until refresh runs again.
		laidOut = false;
	}
	
	public final void onActivate()
	{
		refresh();
	}

	public final void onDeactivate()
	{
		// Items are dropped on deactivate, so content must be added again before the next
		// activation.
		clearItems();
	}

	public FlowPanel()
	{
		items = new java.util.Vector();
	}


	private void addBreak(int index)
	{
		breaks.addElement(new Integer(index));
	}
	private boolean hasBreak(int index)
	{
		for (int i = 0; i < breaks.size(); i++)
		{
			Integer in = (Integer)breaks.elementAt(i);
			if (in.intValue() == index)
				return true;
		}
		return false;
	}


	
	public int fixedGap = -1;
	private void addItem(Widget item)
	{
		items.addElement(item);
	}
	
	public boolean pendingBreak = false;

	public Rect contentRect = new Rect(0, 0, 0, 0);		// total size, includes offscreen items

	
	// lays out items
	public final void refresh()
	{
		laidOut = false;
		scrollX = scrollY = 0;
		scrollFixed = 0;

		int size = items.size();


		// update each item
		for (int i = 0; i < size; i++)
		{
			Widget item = (Widget)items.elementAt(i);
			item.update();
		}

		
		

		// do 'flow' layout, put all items int rects in a sequence, with wrapping
		
		int rX = 0, rY = 0, colIndex = 0, maxWidth = 0, rM = 0;
		java.util.Vector rowWidths = new java.util.Vector();
		java.util.Vector rowCounts = new java.util.Vector();
		// Wrapping measures against the screen width first; bounds.width is then shrunk to the
		// widest row below.
		if ((layoutFlags & 0x80) != 0)
			bounds.width = (short)GameScreen.screenWidth;


		for (int i = 0; i < size; i++)
		{
			Widget item = (Widget)items.elementAt(i);
			Rect rect = item.bounds;

			// end the current row
			if ((colIndex > 0 && rX + rect.width > bounds.width) || hasBreak(i))
			{
				// A row is as tall as its tallest item unless fixedGap is set. colIndex > 0 keeps
				// an item wider than the panel on its own row instead of opening an empty one.
				rY += fixedGap == -1 ? rM : fixedGap;

				maxWidth = FixedPoint.max(maxWidth, rX);
				rowWidths.addElement(new Integer(rX));
				rowCounts.addElement(new Integer(colIndex));

				rX = 0;
				colIndex = 0;
				rM = 0;
			}
			// Measured after the row reset, so the new row's height starts from the item that
			// opened it.
			rM = FixedPoint.max(rM, rect.height);

			rect.x = (short)rX;
			rect.y = (short)rY;

			rX += rect.width;
			colIndex++;
		}


		// finish
		int contentH = rY + (fixedGap == -1 ? rM : fixedGap);
		
		// The last row never hits the wrap test, so it is recorded here.
		maxWidth = FixedPoint.max(maxWidth, rX);
		rowWidths.addElement(new Integer(rX));
		rowCounts.addElement(new Integer(colIndex));
		if ((layoutFlags & 0x80) != 0)
			bounds.width = (short)maxWidth;

		
		
		
		
		// do flow justifying and alignment

		if (layoutFlags != 0)
		{
			// The first pass always records at least one row, so row 0 exists even with no items.
			rY = 0;
			int rowIndex = 0, rowCount = rowWidths.size();
			// In this pass rX holds the current row's item count and colIndex its width, both read
			// from the lists built above.
			rX = ((Integer)rowCounts.elementAt(rowIndex)).intValue();

			colIndex = ((Integer)rowWidths.elementAt(rowIndex)).intValue();
			int curRowWidth = 0;
			rM = 0;
			
			for (int i = 0; i < size; i++)
			{
				Widget item = (Widget)items.elementAt(i);
				Rect rect = item.bounds;
				
				// switch to the next row
				if (rY != rect.y || hasBreak(i))
				{
					// A row starts where y changes or a break was recorded, matching how the first
					// pass split rows.
					rY = rect.y;
					colIndex = 0;
					rowIndex++;
					colIndex = ((Integer)rowWidths.elementAt(rowIndex)).intValue();
					rX = ((Integer)rowCounts.elementAt(rowIndex)).intValue();
					curRowWidth = 0;
					rM = 0;
				}
				rM = FixedPoint.max(rM, rect.height);

				// flow
				if ((layoutFlags & 0x01) != 0)
				{
					// Shifts every item by half the row's slack: width 100, row 60 puts each item
					// 20 further right.
					rect.x += (bounds.width - colIndex) / 2;
				}
				else if ((layoutFlags & 0x04) != 0)
				{
					if ((layoutFlags & 0x10) != 0)
					{
						// Item k moves by slack*k/(n-1): 3 items, slack 40 give 0, 20, 40. A lone
						// item is centered.
						if (rX > 1)
							rect.x += (bounds.width - colIndex) * (curRowWidth) / (rX-1);
						else
							rect.x += (bounds.width - colIndex) / 2;
					}
					else
					{
						// Item k moves by slack*(k+1)/(n+2): 2 items, slack 40 give 10 and 20.
						rect.x += (bounds.width - colIndex) * (curRowWidth +1) / (rX + 2);
					}
				}

				if ((layoutFlags & 0x02) != 0)
				{
					// Only shifts down when the content is shorter than the panel.
					int oX = (bounds.height - contentH) / 2;
					if (oX > 0)
						rect.y += oX;
				}
				else if ((layoutFlags & 0x08) != 0)
				{
					if ((layoutFlags & 0x20) != 0)
					{
						if (rowCount > 1)
							rect.y += (bounds.height - contentH) * (rowIndex) / (rowCount-1);
					}
					else
					{
						rect.y += (bounds.height - contentH) / 2;
					}
				}

				if (fixedGap != -1 && fixedGap > rect.height)		// center items for fixed-gap layouts
					rect.y += (fixedGap - rect.height) >> 1;

				if (fixedGap == -1 && rM > rect.height)				// for variable-height rows, center items within rows
					rect.y += (rM - rect.height) >> 1;
				
				curRowWidth++;
			}
		}
		

		
		contentRect.x = 0;
		// Matches the vertical-centering offset applied above, never negative.
		contentRect.y = (short)((layoutFlags & 0x02) != 0 ? (bounds.height - contentH) / 2 : 0);
		contentRect.y = (short)FixedPoint.max(0, contentRect.y);
		
		contentRect.width = bounds.width;
		contentRect.height = (short)contentH;
		laidOut = true;
	}

	
	
	



	// splits text into words and line breaks, one item per word
	public final void addText(TextStyle style, String str)
	{
		laidOut = false;
		
		int minWidth = 0;
		int index = 0, subWordEnd = 0;
		// With 0x40 every word of this text gets the same minimum width.
		if ((layoutFlags & 0x40) != 0)
			minWidth = style.getMaxCharWidth(str);

		while (index < str.length())
		{
			// new line
			if (pendingBreak)
			{
				addBreak(items.size());
				pendingBreak = false;
			}

			int start = index;
			// +1 turns not-found into 0 and moves index past the delimiter, which stays in the
			// word.
			subWordEnd = str.indexOf(' ', start) +1;
			int newLine = str.indexOf('\n', start) +1;
			// A space before the newline wins; "ab cd\nef" yields "ab ", "cd\n", "ef" with a break
			// before "ef".
			if (subWordEnd > 0 && (subWordEnd < newLine || newLine == 0))
				index = subWordEnd;
			else if (newLine > 0)
			{
				index = newLine;
				// Deferred so the break lands before the next item, even one added by a later
				// call.
				pendingBreak = true;
			}
			else
				index = str.length();
			
			String s = str.substring(start, index);

			addItem(new TextItem(style, s, minWidth));

		}
	}





	
	
	public boolean laidOut = true;
	public int scrollFixed = 0;
	public int scrollX = 0;
	public int scrollY = 0;
	public Rect savedBounds;		// saves an item's bounds while drawBounds stands in for them

	public final void paint(javax.microedition.lcdui.Graphics g)
	{
		if (!laidOut)
			return;

		GameScreen.pushRect(bounds);
		
		// draw items
		for (int i = 0; i < items.size(); i++)
		{
			Widget item = (Widget)items.elementAt(i);

			// quick visibility check
			if (item.bounds.x + item.bounds.width + scrollX <= 0
			|| item.bounds.x + scrollX >= 0 + bounds.width
			|| item.bounds.y + item.bounds.height + scrollY <= 0
			|| item.bounds.y + scrollY >= 0 + bounds.height)
				continue;

			// relayedout, stop drawing old stuff
			if (!laidOut)
				break;

			// set 'fake' rect to offset items for nested flow drawers and scisssor
			
			savedBounds = item.bounds;
			// Screen position is the panel origin plus the item position plus scroll.
			drawBounds.x = (short)(bounds.x + item.bounds.x + scrollX);
			drawBounds.y = (short)(bounds.y + item.bounds.y + scrollY);
			// Width and height are cut at the panel's right and bottom edges.
			drawBounds.width = (short)(FixedPoint.min(drawBounds.x + item.bounds.width, bounds.x + bounds.width) - drawBounds.x);
			drawBounds.height = (short)(FixedPoint.min(drawBounds.y + item.bounds.height, bounds.y + bounds.height) - drawBounds.y);

			item.bounds = drawBounds;
			item.paint(g);
			item.bounds = savedBounds;
		}

		GameScreen.popRect();
	}
	
	public Rect drawBounds = new Rect(0, 0, 0, 0);
		
	public final boolean handleKey(int type, int source)
	{
		boolean handled = false;
		final int KEY_UP_PRESSED		    	= 0x000001;
		final int KEY_DOWN_PRESSED		    	= 0x000001 << 3;
		// (type ^ last) & type keeps only keys newly pressed this frame, not held ones.
		if (((type ^ GameScreen.lastKeyState) & type & (KEY_UP_PRESSED | KEY_DOWN_PRESSED)) != 0)
		{
			handled = true;
		}
		return handled;
	}
	
	// scrolls by a 16.16 fixed-point amount, clamped to the content; returns false when a nonzero amount had no effect
	public final boolean scroll(int amount)
	{
		int oldScroll = scrollFixed;
		
		int min = -contentRect.y;
		int max = -FixedPoint.max(0, contentRect.height - bounds.height);

		scrollFixed = FixedPoint.clamp(scrollFixed + amount, max<0 ? -(-max << 16) : (max << 16), min<0 ? -(-min << 16) : (min << 16));
		
		// Shifts the magnitude so the pixel value truncates toward zero: -1.5 in 16.16 gives -1,
		// not -2.
		scrollY = scrollFixed < 0 ? -(-scrollFixed >> 16) : scrollFixed >> 16;
		
		// A zero amount counts as success even though nothing moved.
		if (oldScroll != scrollFixed || amount == 0)
			return true;

		return false;
	}

}
