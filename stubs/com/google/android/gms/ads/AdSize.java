// Stand-in for the ad SDK (not rebuilt): a banner as wide as asked and 50dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	final int widthDp;
	/**
	 * Always 50dp here; the SDK picks an adaptive height per device.
	 */
	final int heightDp = 50;

	AdSize(int widthDp) { this.widthDp = widthDp; }

	/** The banner size for a width in dp. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) { return new AdSize(widthDp); }

	/** The height in pixels. */
	public int getHeightInPixels(Context context) {
		return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
	}
}
