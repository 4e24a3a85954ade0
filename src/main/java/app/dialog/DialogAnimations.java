/*
 * Animation resource ids played when a dialog appears and when it is dismissed.
 */
package app.dialog;

public final class DialogAnimations {

	public final static int enterAnimation = 2130771980;
	public final static int exitAnimation  = 2130771981;
}
