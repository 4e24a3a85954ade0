/*
 * Layout resource ids: dialogLayoutId for DialogBuilder and toastLayoutId for TimedDialog.
 */
package app.dialog;

public final class DialogLayoutIds {
	public final static int dialogLayoutId  = 2131296291;
	public final static int toastLayoutId   = 2131296296;
}
