package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayoutContainer extends Widget2 {

  protected Vector children;
  private Vector childWeights;
  private int layoutFlags;

  public Rect tempBounds = new Rect(0,0,0,0), savedBounds;

  public LayoutContainer(int flags) {
  	layoutFlags = flags;
  	children = new Vector();
  	childWeights = new Vector();
  }
  
public void onActivate() {
	refresh();
}

  public void onDeactivate() {
  	int n = children.size();
  	for(int i = 0; i < n; i++) {
  		Widget p;
  		if((p = (Widget) children.elementAt(i)) instanceof Widget2) {
	  		Widget2 d = (Widget2) p;
	  		d.owner = null;
	  		d.onDeactivate();
	  	}
  	}
  }

  public final void addChild(Widget p, int height) {
  	children.addElement(p);
  	childWeights.addElement(new Integer(height));
  }

  public void refresh() {
  	int i, t, n = childWeights.size(), weight, pos;
  	for(i = 0, t = 0; i < n; i++)
  		t += ((Integer) childWeights.elementAt(i)).intValue();
  	Widget p;
  	n = children.size();
  	if( (layoutFlags & LAYOUT_HORIZONTAL) != 0) {
  		pos = 0;
  		for(i = 0; i < n; i++) {
  			p = (Widget) children.elementAt(i);
  			weight = ((Integer) childWeights.elementAt(i)).intValue();
  			p.bounds.x = (short) pos;
  			p.bounds.y = 0;
  			p.bounds.width = (short) (weight * bounds.width / t);
  			p.bounds.height = bounds.height;
  			pos += p.bounds.width;
  			if(p instanceof Widget2) {
  			  Widget2 d = (Widget2) p;
  			  d.owner = owner;
  			  d.onActivate();
  			}
  		}
  	} else {
  		pos = 0;
  		for(i = 0; i < n; i++) {
  			p = (Widget) children.elementAt(i);
  			weight = ((Integer) childWeights.elementAt(i)).intValue();
  			p.bounds.x = 0;
  			p.bounds.y = (short) pos;
  			p.bounds.width = bounds.width;
  			p.bounds.height = (short) (weight * bounds.height / t);
  			pos += p.bounds.height;
  			if(p instanceof Widget2) {
  			  Widget2 d = (Widget2) p;
  			  d.owner = owner;
  			  d.onActivate();
  			}
  		}
  	}
  }

  public void paint(Graphics g) {
  	int i, n = children.size();
    Widget p;  
  	for(i = 0; i < n; i++) {
      p = (Widget) children.elementAt(i);
  		savedBounds = p.bounds;
  		tempBounds.x = (short) (bounds.x + p.bounds.x);
  		tempBounds.y = (short) (bounds.y + p.bounds.y);
  		tempBounds.width = (short) (FixedPoint.min(tempBounds.x  + p.bounds.width
        , bounds.x + bounds.width) - tempBounds.x);
  		tempBounds.height = (short) (FixedPoint.min(tempBounds.y + p.bounds.height
        , bounds.y + bounds.height) - tempBounds.y);
      p.bounds = tempBounds;
  		p.paint(g);
      p.bounds = savedBounds;
  	}
  }
  
  public boolean handleKey(int keys, int digit)
  {
    int n = children.size();
    boolean handed = false;
	Widget p;
	for(int i = 0; i < n; i++) {
		if((p = (Widget) children.elementAt(i)) instanceof Widget2) {
			handed |= ((Widget2) p).handleKey(keys, digit);
		}
	}
	return handed;
  }
  
  public static final int
    LAYOUT_HORIZONTAL = 1
   ;
}
