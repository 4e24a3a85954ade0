// Stand-in for the ad SDK (not rebuilt): onAdLoaded() is called when an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() { }
}
