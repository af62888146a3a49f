package unnamed;

import javax.microedition.lcdui.Graphics;

/** an item of a FocusList: draws its content, and when activated opens its target scene or reports itself to the list's handler */
public final class Event extends Widget {
	public FocusList owner;
	public boolean focusable;
	public boolean hidden = false;
	public Widget content;
	private Scene target;

	public Event(boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * An event with a target is always focusable.
	 */
	public Event(Scene target) {
		this(true);
		this.target = target;
	}

	/** takes the size of the content */
	public final void update() {
		if (content != null) {
			content.update();
			bounds.width = content.bounds.width;
			bounds.height = content.bounds.height;
		}
	}

	public final void paint(Graphics g) {
		if (content != null) {
			// The content's own position is overwritten with the event's on every paint.
			content.bounds.x = bounds.x;
			content.bounds.y = bounds.y;
			content.paint(g);
		}
	}

	public final void onActivate() {
		// owner must be set before activation. The list's own owner receives either the scene to
		// open or this event.
		if (target != null)
			owner.owner.handleSelect(target);
		else
			owner.owner.handleEvent(owner, this);
	}
}
