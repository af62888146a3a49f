/*
 * Divides its own bounds among child widgets along one axis in proportion to integer weights,
 * storing child bounds relative to the container. refresh, run on activation, lays the children
 * out and activates any Scene children under this container's owner. paint converts each child to
 * screen coordinates and clips it, while keys and deactivation are forwarded to the Scene
 * children.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayoutContainer extends Scene {

  protected Vector children;
  /**
   * Kept parallel to children: addChild appends to both, so index i in each refers to the same
   * child.
   */
  private Vector childWeights;
  private int layoutFlags;

  /**
   * tempBounds is reused for every child during paint, so a child must not keep the bounds it sees
   * while painting.
   */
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
  		Widget child;
  		if((child = (Widget) children.elementAt(i)) instanceof Scene) {
	  		Scene scene = (Scene) child;
	  		scene.owner = null;
	  		scene.onDeactivate();
	  	}
  	}
  }

  public final void addChild(Widget child, int weight) {
  	children.addElement(child);
  	childWeights.addElement(new Integer(weight));
  }

  public void refresh() {
  	int i, totalWeight, n = childWeights.size(), weight, pos;
  	// Weights should sum above zero whenever children exist, because each size divides by the
  	// total. Width 240 with weights 1 and 2 gives widths 80 and 160; width 100 with three weights
  	// of 1 gives 33 each and leaves the last pixel unused.
  	for(i = 0, totalWeight = 0; i < n; i++)
  		totalWeight += ((Integer) childWeights.elementAt(i)).intValue();
  	Widget child;
  	n = children.size();
  	if( (layoutFlags & LAYOUT_HORIZONTAL) != 0) {
  		pos = 0;
  		for(i = 0; i < n; i++) {
  			child = (Widget) children.elementAt(i);
  			weight = ((Integer) childWeights.elementAt(i)).intValue();
  			child.bounds.x = (short) pos;
  			child.bounds.y = 0;
  			child.bounds.width = (short) (weight * bounds.width / totalWeight);
  			child.bounds.height = bounds.height;
  			pos += child.bounds.width;
  			if(child instanceof Scene) {
  			  Scene scene = (Scene) child;
  			  scene.owner = owner;
  			  scene.onActivate();
  			}
  		}
  	} else {
  		pos = 0;
  		for(i = 0; i < n; i++) {
  			child = (Widget) children.elementAt(i);
  			weight = ((Integer) childWeights.elementAt(i)).intValue();
  			child.bounds.x = 0;
  			child.bounds.y = (short) pos;
  			child.bounds.width = bounds.width;
  			child.bounds.height = (short) (weight * bounds.height / totalWeight);
  			pos += child.bounds.height;
  			if(child instanceof Scene) {
  			  Scene scene = (Scene) child;
  			  scene.owner = owner;
  			  scene.onActivate();
  			}
  		}
  	}
  }

  public void paint(Graphics g) {
  	int i, n = children.size();
    Widget child;  
  	for(i = 0; i < n; i++) {
      child = (Widget) children.elementAt(i);
  		// The absolute, clipped rectangle is swapped in only for the child's paint call and then
  		// restored, so the stored layout stays relative. Only the right and bottom edges are
  		// clipped to the container.
  		savedBounds = child.bounds;
  		tempBounds.x = (short) (bounds.x + child.bounds.x);
  		tempBounds.y = (short) (bounds.y + child.bounds.y);
  		tempBounds.width = (short) (FixedPoint.min(tempBounds.x  + child.bounds.width
        , bounds.x + bounds.width) - tempBounds.x);
  		tempBounds.height = (short) (FixedPoint.min(tempBounds.y + child.bounds.height
        , bounds.y + bounds.height) - tempBounds.y);
      child.bounds = tempBounds;
  		child.paint(g);
      child.bounds = savedBounds;
  	}
  }
  
  public boolean handleKey(int keys, int digit)
  {
    int n = children.size();
    boolean handled = false;
	Widget child;
	for(int i = 0; i < n; i++) {
		if((child = (Widget) children.elementAt(i)) instanceof Scene) {
			// Every Scene child receives the key, and the results are OR-ed, so one child handling
			// it is enough.
			handled |= ((Scene) child).handleKey(keys, digit);
		}
	}
	return handled;
  }
  
  public static final int
    LAYOUT_HORIZONTAL = 1
   ;
}
