// Stand-in for the ad SDK (not rebuilt): a plain grey banner with no network. loadAd reports
// a loaded ad to the listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFF9E9E9E);
	}

	public void setAdSize(AdSize size) { adSize = size; requestLayout(); }

	public void setAdUnitId(String id) { }

	public void setAdListener(AdListener l) { listener = l; }

	/**
	 * Calls onAdLoaded at once with no network; the SDK loads asynchronously and may report
	 * failure instead.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null) listener.onAdLoaded();
	}

	public void destroy() { }

	public void pause() { }

	public void resume() { }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else setMeasuredDimension(resolveSize(Math.round(adSize.widthDp * getResources().getDisplayMetrics().density), widthMeasureSpec), adSize.getHeightInPixels(getContext()));
	}
}
