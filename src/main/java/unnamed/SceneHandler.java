package unnamed;

public interface SceneHandler {

	public abstract void handleEvent(Widget2 source, Event e);
	public abstract void handleSelect(Widget2 source);

}
