package app.consent;

/**
 * Fixed resource ids; they must equal the app's generated resource values.
 */
public final class ConsentIds {
	
	public final static int formLayoutId      = 2131427413;
	public final static int agreeButtonId     = 2131427414;
	public final static int disagreeButtonId  = 2131427415;
}
