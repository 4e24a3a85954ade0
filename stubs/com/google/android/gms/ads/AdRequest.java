// Stand-in for the ad SDK (not rebuilt): a request carries nothing; Builder.build() builds it.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}
