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

	/** places the labels after their texts change */
	public void refreshLabels() {
	}
}
