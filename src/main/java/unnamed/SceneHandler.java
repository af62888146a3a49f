/*
 * Callbacks a scene uses to report events and selections; SceneManager implements both.
 */
package unnamed;

public interface SceneHandler {

	public abstract void handleEvent(Scene source, Event e);
	public abstract void handleSelect(Scene source);

}
