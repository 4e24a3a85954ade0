/*
 * Persists one agreed flag and shows a dialog for changing it. The constructor loads the flag from
 * a private version-1 file. show creates the Handler and builds the dialog: its first button
 * stores disagreement and finishes the activity, and its third button stores agreement. Listener
 * callbacks are posted through that Handler, so they run after the click handler returns, and the
 * Handler exists only once show has run.
 */
package app.consent;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import app.storage.FlagList;
import app.storage.KeyValueFile;
import app.dialog.DialogBuilder;

public class ConsentForm implements DialogBuilder.ThirdButtonListener, DialogBuilder.FirstButtonListener {
	
	public interface ConsentListener {
		void onDisagreed();
		void onAgreed();
	}
	
	private Activity activity;
	private String consentFileName     = "consentinfo.pack";
	private boolean agreed             = false;
	private Handler handler            = null;
	private ConsentListener listener   = null;
	
    public ConsentForm(Activity activity) {
    	this.activity = activity;
        load();
    }
    
    
    @Override
    public void onThirdClick(View v, int resultCode) {
    	// This is captured before the update so that onAgreed fires only on the change from not
    	// agreed to agreed; a repeated agreement is saved but not reported.
    	boolean notYetAgreed = !agreed;
    	agreed = true;
    	save();
    	if (notYetAgreed && listener != null)
    		handler.post(new Runnable() {
    			@Override
    			public void run() { listener.onAgreed(); }
    		});
    }
    
    
    @Override
    public void onFirstClick(View v, int resultCode) {
    	agreed = false;
    	save();
    	if (listener != null)
    		handler.post(new Runnable() {
    			@Override
    			public void run() { listener.onDisagreed(); }
    		});
    	// This runs before the posted onDisagreed, which executes on a later pass of the message
    	// loop.
    	activity.finish();
    }
    
    
    public boolean isAgreed() { return agreed; }
    
    
    public ConsentForm show() {
    	handler = new Handler();
    	DialogBuilder db = new DialogBuilder(activity);
    	db.setFirstText("Disagree");
    	db.setFirstListener(this);
    	db.setThirdListener(this);
    	// A user who has already agreed sees the alternate title.
    	int titleId = (!agreed ? ConsentIds.titleId : ConsentIds.agreedTitleId);
    	db.setTextResources(titleId, ConsentIds.messageId);
    	return this;
    }
    
    
    public ConsentForm load() {
    	KeyValueFile kvf = new KeyValueFile(activity);
    	// Only a version-1 file with exactly one line is read; anything else leaves agreed as it
    	// was, which is false on first construction.
    	if (kvf.load(consentFileName) && kvf.getVersion() == 1 && kvf.getLines().length == 1)
    		agreed = FlagList.parse(kvf.getLines()[0]).next();
    	return this;
    }
    
    
    public boolean save() {
    	FlagList fl = new FlagList();
    	fl.add(agreed);
    	// This writes "1\nT" or "1\nF".
    	return new KeyValueFile(activity).save(consentFileName, 1, fl.serialize());
    }
    
    
    public ConsentForm setListener(ConsentListener l) { listener = l; return this; }
}
