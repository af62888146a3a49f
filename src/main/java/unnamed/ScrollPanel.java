/*
 * Places a FlowPanel beside a 4-pixel ProgressBar that acts as a scroll bar. After refresh the
 * bar's track is the flow's content height and its thumb is the panel height. Activation and each
 * key event copy the negated flow.scrollY into the bar.
 */
package unnamed;

public final class ScrollPanel extends LayoutContainer
{
	public FlowPanel flow = new FlowPanel();
	public ProgressBar scrollBar = new ProgressBar(2);

	public ScrollPanel()
	{
		super(1);
		addChild(flow, GameScreen.screenWidth - 4);
		addChild(scrollBar, 4);

		scrollBar.bounds.width = 4;
		scrollBar.thumbLength = GameScreen.screenHeight;
	}

	public final void refresh()
	{
		flow.bounds.width = bounds.width;
		flow.bounds.height = bounds.height;
		// Pins the bar to the panel's rightmost 4 pixels.
		scrollBar.bounds.x = (short)(bounds.width-4);
		scrollBar.bounds.width = 4;

		super.refresh();
		// The flow is refreshed before its contentRect height is read, so the track length
		// reflects the current content.
		flow.refresh();
		scrollBar.trackLength = flow.contentRect.height;
		scrollBar.thumbLength = bounds.height;
	}
	
	public final void onActivate()
	{
		super.onActivate();
		scrollBar.setScroll(-flow.scrollY);
	}
	
	public final boolean handleKey(int type, int source)
	{
		boolean result = super.handleKey(type, source);
		scrollBar.setScroll(-flow.scrollY);
		return result;
	}
}
