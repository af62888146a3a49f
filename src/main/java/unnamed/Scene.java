package unnamed;

import javax.microedition.lcdui.Graphics;

/** a widget that takes keys and can be shown as a scene: its owner handles its events */
public abstract class Scene extends Widget {
    public SceneHandler owner;

    public abstract void onActivate();

    public abstract void onDeactivate();

    public abstract void refresh();

    public abstract void paint(final Graphics g);

    public abstract boolean handleKey(final int keys, final int digit);
}
