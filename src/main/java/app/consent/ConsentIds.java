/*
 * Resource ids for the consent message and its two titles, one used before agreement and one
 * after.
 */
package app.consent;

public final class ConsentIds {
	
	public final static int messageId      = 2131427413;
	public final static int agreedTitleId  = 2131427414;
	public final static int titleId        = 2131427415;
}
