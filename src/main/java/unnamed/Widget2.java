package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget2 extends Widget {
    public SceneHandler owner;

    public abstract void onActivate();

    public abstract void onDeactivate();

    public abstract void refresh();

    public abstract void paint(final Graphics p0);

    public abstract boolean handleKey(final int p0, final int p1);
}
