/*
 * Shows a dialog as a view laid over the activity's content frame instead of in a separate window.
 * inflate records the dialog on DialogStack, removes any view this instance already shows, then
 * adds the new layout. show plays the enter animation, dismiss removes the view, and a click on
 * the root view reports resultCode to the callback. Subclasses must call inflate before show or
 * startAnimation, as both use dialogView.
 */
package app.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class BaseDialog implements View.OnClickListener {
	
	public interface ResultCallback {
    	void onResult(int resultCode);
    }
	
	
	Activity activity;
	ResultCallback callback;
	View dialogView;
	int resultCode;
	
	
	public BaseDialog(Activity activity) {
		this.activity = activity;
		setResultCode(0);
	}
	
	
	protected BaseDialog inflate(int layoutId) {
		DialogStack.push(this);
		// Each instance keeps one view, so re-inflating removes the earlier one.
		if (dialogView != null) dismiss();
		
		ViewGroup layout = activity.findViewById(android.R.id.content);
		LayoutInflater inflater = activity.getLayoutInflater();
		dialogView = inflater.inflate(layoutId, null);
		if (dialogView != null) {
			layout.addView(dialogView);
			dialogView.setOnClickListener(this);
		}
		return this;
    }
	
	
	public View dismiss() {
		return dismissView(DialogAnimations.exitAnimation);
	}
	
	
	protected View dismissView(int animationId) {
		if (dialogView == null) return null;
		
		Animation animation = AnimationUtils.loadAnimation(activity, DialogAnimations.exitAnimation);
		dialogView.startAnimation(animation);

		ViewGroup layout = activity.findViewById(android.R.id.content);
		layout.removeView(dialogView);
		View result = dialogView;
		// Clearing the field makes later dismiss calls return null without touching the layout.
		dialogView = null;
		return result; 
	}

	
	public BaseDialog setResultCode(int rc) {
		resultCode = rc;
		return this;
	}
	
	
	protected BaseDialog show() {
		startAnimation(DialogAnimations.enterAnimation);
		return this;
    }
	
	
	/**
	 * Requires dialogView to be non-null, that is, after inflate succeeded.
	 */
	protected BaseDialog startAnimation(int animationId) {
		Animation a = AnimationUtils.loadAnimation(activity, animationId);
		if (a != null) dialogView.startAnimation(a);
		return this;
	}
	
	
	@Override
    public void onClick(View v) {
    	// Nothing happens when no callback is set.
    	if (callback != null) callback.onResult(resultCode);
    }
}
