/*
 * Holds a vector of items shown as a vertical column: refresh spaces the visible ones evenly down
 * the bounds, and paint draws only the visible ones. handleKey turns newly pressed up and down
 * keys into focus moves that wrap around and skip hidden or unfocusable items, while fire or the
 * left soft key activates the focused item. onActivate settles focus on an eligible item and
 * updates every item before refresh, so positions are computed from current sizes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// vertical list of items with up/down focus cycling; hidden or unfocusable items are skipped
public final class FocusList extends Scene
{
	public java.util.Vector items;
	public int focusIndex = 0;
	public boolean centerItems = false;
	public FocusList()
	{
		items = new java.util.Vector();
	}
	
	public final void addItem(Event item)
	{
		items.addElement(item);

		// Each added item gets this list as its owner.
		item.owner = this;
	}

	
	public final Event getFocused()
	{
		// Vector.elementAt throws when focusIndex is out of range, as on an empty list.
		return (Event)items.elementAt(focusIndex);
	}

	
	private void focusPrevious()
	{
		if (items.size() == 0)
			return;
		// Two full passes bound the search, so when no item is both focusable and visible the loop
		// stops instead of spinning, leaving focus wherever it reached.
		int count = items.size() * 2;
		Event e;
		do
		{
			focusIndex--;
			// Wraps the index into 0..size-1; stepping back from 0 in a list of 3 gives 2.
			while (focusIndex < 0)
				focusIndex += 1 + (items.size()-1) - 0;
			while (focusIndex > (items.size()-1))
				focusIndex -= 1 + (items.size()-1) - 0;

			if ((--count) <= 0)
				break;

		} while ((!(e = ((Event)items.elementAt(focusIndex))).focusable || e.hidden));
	}

	
	public final void focusNext()
	{
		if (items.size() == 0)
			return;
		int count = items.size() * 2;
		Event e;
		do
		{
			focusIndex++;
			while (focusIndex < 0)
				focusIndex += 1 + (items.size()-1) - 0;
			while (focusIndex > (items.size()-1))
				focusIndex -= 1 + (items.size()-1) - 0;
			if ((--count) <= 0)
				break;
			
		} while ((!(e = ((Event)items.elementAt(focusIndex))).focusable || e.hidden));
	}

	
	private void activateFocused()
	{
		((Event)items.elementAt(focusIndex)).onActivate();
	}
	
	public final void onActivate()
	{
		// Stepping back one before focusNext keeps focus on the current item if it is eligible,
		// otherwise moves it to the next eligible one; index 0 becomes -1 and focusNext brings it
		// back to 0.
		--focusIndex;
		focusNext();

		int size = items.size();
		for (int i = 0; i < size; i++)
		{
			Event w = (Event)items.elementAt(i);
			w.update();
		}
		refresh();
	}
	
	public final void onDeactivate()
	{
	}

	
	// stacks visible items vertically with equal spacing, centered horizontally
	public final void refresh()
	{
		int size = this.items.size();


		int totalH = 0;
		int maxW = 0;
		int row = 0;
		for (int i = 0; i < size; i++)
		{
			Event item = (Event)this.items.elementAt(i);

			// skip hidden events
			if (item.hidden)
				continue;

			totalH += item.bounds.height;
			if (item.bounds.width > maxW)
				maxW = item.bounds.width;
			row++;
		}

		int y = 0;
		// Splits the leftover height into one more gap than visible items, leaving a gap above the
		// first and below the last: height 100 with two 20-high items gives 60/3 = 20, so tops at
		// 20 and 60.
		int padding = (bounds.height - totalH) / (1 + row);
		y = padding;
		
		for (int i = 0; i < size; i++)
		{
			Event item = (Event)this.items.elementAt(i);

			// skip hidden events
			if (item.hidden)
				continue;
			
			Rect r = item.bounds;
			// With centerItems every item starts at the left edge of a centered column as wide as
			// the widest item; otherwise each is centered on its own width.
			if (centerItems)
				r.x = (short)(bounds.x + (bounds.width - maxW) / 2);
			else
				r.x = (short)(bounds.x + (bounds.width - r.width) / 2);
			r.y = (short)(bounds.y + y);

			y += r.height + padding;
		}
	}
	
	public final void paint(Graphics g)
	{
		int size = items.size();
		for (int i = 0; i < size; i++)
		{
			Event item = (Event)items.elementAt(i);
			if (!item.hidden)
				item.paint(g);
		}
	}

	public final boolean handleKey(int type, int source)
	{
		boolean handled = false;
		final int KEY_UP_PRESSED		    	= 0x000001;
		final int KEY_DOWN_PRESSED				= 0x000001 << 3;
		final int KEY_FIRE_PRESSED		    	= 0x000001 << 4;
		final int KEY_LEFT_SOFT_PRESSED				= 0x000200;
		
		// XOR with the last key state, then AND with the current one, keeps only keys that just
		// went down, so a held key acts once; up wins over down, and down over activation.
		if (((type ^ GameScreen.lastKeyState) & type & KEY_UP_PRESSED) != 0)
		{
			focusPrevious();
		}
		else if (((type ^ GameScreen.lastKeyState) & type & KEY_DOWN_PRESSED) != 0)
		{
			focusNext();
		}
		else if (((type ^ GameScreen.lastKeyState) & type & (KEY_LEFT_SOFT_PRESSED | KEY_FIRE_PRESSED)) != 0)
		{
			activateFocused();
			
		}

		
		
		// Reports handled for any of the four watched keys newly pressed, even when focus did not
		// change.
		if (((type ^ GameScreen.lastKeyState) & type & (KEY_UP_PRESSED | KEY_DOWN_PRESSED | KEY_FIRE_PRESSED | KEY_LEFT_SOFT_PRESSED)) != 0)
		{
			handled = true;
		}
		return handled;
	}
}
