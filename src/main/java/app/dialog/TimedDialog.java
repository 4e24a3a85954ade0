/*
 * Shows a short message in the toast layout over the activity. When delayMillis is above 0,
 * setMessage posts this object to a new Handler, so run dismisses the view after that delay;
 * delayMillis starts at 0, which schedules nothing. A click reports the result code and, when
 * autoDismiss is set, also dismisses the view.
 */
package app.dialog;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class TimedDialog extends BaseDialog implements Runnable {
	long delayMillis = 0;
	boolean autoDismiss = false;

	public TimedDialog(Activity activity) {
		super(activity);
	}
	

	public TimedDialog setAutoDismiss(boolean value) {
		autoDismiss = value;
		return this;
	}

	
	public TimedDialog setMessageResource(int resourceId) {
		setMessage(activity.getString(resourceId));
		return this;
	}
	
	
	@Override
    public void onClick(View v) {
		super.onClick(v);
		if (autoDismiss) dismiss();
    }
    
    
    public TimedDialog setMessage(String message) {
    	inflate(DialogLayoutIds.toastLayoutId);
      	show();
    	
    	TextView messageView  = dialogView.findViewById(DialogViewIds.toastMessage);
    	messageView.setText(message);
    	
    	if (delayMillis > 0) {
    		Handler handler = new Handler();
    		// Each setMessage call posts its own timer, and run dismisses whatever view is current
    		// when it fires.
    		handler.postDelayed(this, delayMillis);
    	}
      	
      	return this;
    }
    
    
    @Override
    public void run() {
    	dismiss();
    }
}
