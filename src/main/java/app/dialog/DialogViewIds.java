/*
 * Constants only, with no behaviour: as static final ints they are copied into every class that
 * uses them, so if the generated ids change, these values and all their users must be rebuilt.
 */
package app.dialog;

public final class DialogViewIds {
	/**
	 * Fixed view ids in the dialog and toast layouts that must equal generated resource values.
	 */
	public final static int title        = 2131230765;
	public final static int divider      = 2131230916;
	public final static int message      = 2131230865;
	public final static int customHost   = 2131230917;
	public final static int listHost     = 2131230918;
	public final static int gridHost     = 2131230919;
	public final static int firstButton  = 2131230920;
	public final static int secondButton = 2131230921;
	public final static int thirdButton  = 2131230922;
	public final static int toastMessage = 2131231032;
}
