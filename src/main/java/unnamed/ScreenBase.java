package unnamed;

/** a laid-out screen that runs onEnter when shown and onExit when left */
public abstract class ScreenBase extends LayoutContainer {

	public ScreenBase(int flags) {
		super(flags);
	}

	public final void onActivate() {
		onEnter();
	}

	public final void onDeactivate() {
		onExit();
	}

	/** lays out the children */
	public void onEnter() {
		super.onActivate();
	}

	public void onExit() {
		super.onDeactivate();
	}

	/** lays out the children, then places the labels */
	public void refresh() {
		super.refresh();
		centreLabels();
	}

	/** places the labels after their texts change */
	public void refreshLabels() {
		centreLabels();
	}

	/** each label keeps its text's width, centred across the screen */
	private void centreLabels() {
		for (int i = 0; i < children.size(); i++)
			if (children.elementAt(i) instanceof TextItem) {
				TextItem label = (TextItem) children.elementAt(i);
				label.setText(label.text);
				label.bounds.x = (short) ((GameScreen.screenWidth - label.bounds.width) / 2);
			}
	}
}
