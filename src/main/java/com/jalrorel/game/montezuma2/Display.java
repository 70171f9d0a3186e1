package com.jalrorel.game.montezuma2;

/**
 * MIDP Display: holds the shown Displayable. A Canvas is told when it is shown (also again on
 * resume, when the MIDlet sets it once more) and when another one replaces it.
 */
public class Display {

	private static Display display;
	private Displayable current;

	private Display() {
	}

	/**
	 * The app runs one MIDlet, so there is one Display.
	 */
	public static Display getDisplay(MIDlet midlet) {
		if (display == null) {
			display = new Display();
		}
		return display;
	}

	public Displayable getCurrent() {
		return current;
	}

	public void setCurrent(Displayable next) {
		Displayable prev = current;
		current = next;
		if (prev != next && prev instanceof Canvas) {
			((Canvas) prev).hideNotify();
		}
		if (next instanceof Canvas) {
			((Canvas) next).showNotify();
		}
	}
}
