package de.taldevan.marinenavigator;

/**
 * All classes able to display a cursor may implement this interface.
 * Provides methods to set and read the cursor, reset it to default or pass on touch events.
 *
 */
public interface CursorController {
	/**
	 * The cursor can be reset, set by float coordinates, moved by touch, and read back as a
	 * DefaultFloatPoint.
	 */
	public void resetCursor();
	public void setCursorPosition(float x, float y);
	public boolean handleTouch(int action, DefaultFloatPoint touch);
	public DefaultFloatPoint getCursorPosition();
}
