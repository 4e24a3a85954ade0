/*
 * Builds and shows a themed dialog with a title, a message, an optional body view and up to three
 * buttons. The setters for button texts, enabled flags, listeners and theme only store fields.
 * setTexts or setTextResources then inflates the layout and copies those fields into it at once,
 * so configuration must come first. A button click is routed by view id to the matching listener,
 * with the dialog view and result code, and the dialog is then dismissed.
 */
package app.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class DialogBuilder extends BaseDialog implements View.OnClickListener {
	
	public interface FirstButtonListener {
    	void onFirstClick(View dialogView, int resultCode);
    }
	
	public interface SecondButtonListener {
    	void onSecondClick(View dialogView, int resultCode);
    }
	
	public interface ThirdButtonListener {
    	void onThirdClick(View dialogView, int resultCode);
    }
	
    CharSequence firstButtonText;
    CharSequence secondButtonText;
    CharSequence thirdButtonText;
    /**
     * These flags decide whether each button is shown; a disabled button is hidden and gets no
     * click listener.
     */
    boolean firstButtonEnabled;
    boolean secondButtonEnabled;
    boolean thirdButtonEnabled;
    /**
     * At most one of these body views is shown, chosen in the order custom, list, grid.
     */
    private View customView;
    private View listView;
    private View gridView;
    private FirstButtonListener firstListener;
    private SecondButtonListener secondListener;
    private ThirdButtonListener thirdListener;
    
    /**
     * Colors are packed ARGB ints, passed to setBackgroundColor, setTextColor and
     * setLinkTextColor.
     */
    public class DialogTheme {
    	public int backgroundColor;  // eg: 0xE0DDDD88
    	public int titleColor;       // eg: 0xFF0000FF
    	public int messageColor;     // eg: 0xFF000000
    	public int linkColor;        // eg: 0xFF0000FF
    	
    	public DialogTheme() { this(0xE0DDDD88, 0xFF0000FF, 0xFF000000, 0xFF0000FF); }
    	public DialogTheme(int background, int title, int message, int link) {
    		setColors(background, title, message, link);
    	}
    	
    	private void setColors(int background, int title, int message, int link) {
    		backgroundColor = background;
    		titleColor = title;
    		messageColor = message;
    		linkColor = link;
    	}
    }
    
    DialogTheme theme = new DialogTheme();
    /**
     * Index 0 holds the default theme and index 1 the error theme; setThemeIndex selects between
     * them.
     */
    DialogTheme[] themes;
    
	
	public DialogBuilder(Activity activity) {
		super(activity);
		DialogTheme defaultTheme = new DialogTheme();
		DialogTheme errorTheme   = new DialogTheme(
			0xA0000000,  // Semi-transparent black.
			0xFF00FFFF,  // Opaque cyan.
			0xFF000000,  // Opaque black.
			0xFF00FFFF   // Opaque cyan.
		);
		themes = new DialogTheme[] { defaultTheme, errorTheme };
		// The dismiss inside reset does nothing here, because no view has been inflated yet.
		reset();
	}
	
	
	public DialogBuilder withResultCode(int rc) { 
		// This calls the base method directly, because the override below calls withResultCode and
		// routing through it would recurse forever. The base constructor's setResultCode(0) also
		// reaches the base through this path.
		super.setResultCode(rc);
		return this;
	}
	
	
	@Override
	public BaseDialog setResultCode(int rc) { 
		withResultCode(rc);
		return this;
	}
	
	
	public DialogBuilder setTextResources(int titleResourceId, int messageResourceId) {
		Resources r = activity.getResources();
		// A resource that cannot be found yields null, which hides that text's view.
		setTexts(r.getText(titleResourceId, null), r.getText(messageResourceId, null));
		return this;
	}

	
    public DialogBuilder setTexts(CharSequence title, CharSequence message) {
    	int titleVisibility = View.VISIBLE;
    	
    	// Because the layout is inflated here, any setter called after this point has no effect on
    	// the view already shown.
    	inflate(DialogLayoutIds.dialogLayoutId);
      	show();
      	dialogView.setBackgroundColor(theme.backgroundColor);
    	
      	// Set title and message.
      	TextView titleView = dialogView.findViewById(DialogViewIds.title);
      	View dividerView   = dialogView.findViewById(DialogViewIds.divider);
      	TextView messageView  = dialogView.findViewById(DialogViewIds.message);
      	titleView.setText(title);
      	messageView.setText(message);
      	// A null title hides the divider along with the title.
      	if (title    == null) titleVisibility   = View.GONE;
      	titleView.setVisibility(titleVisibility);
      	dividerView.setVisibility(titleVisibility);
      	messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
      	titleView.setTextColor(theme.titleColor);
      	dividerView.setBackgroundColor(theme.titleColor);
      	messageView.setTextColor(theme.messageColor);
      	messageView.setLinkTextColor(theme.linkColor);
      	
      	// Set the body.
      	ViewGroup customHost  = dialogView.findViewById(DialogViewIds.customHost);
      	ViewGroup listHost    = dialogView.findViewById(DialogViewIds.listHost);
      	ViewGroup gridHost    = dialogView.findViewById(DialogViewIds.gridHost);
      	// Each host is hidden unless it holds the chosen body view; with no body view, all three
      	// are hidden.
      	if (customView != null) {
      		customHost.addView(customView);
      		customHost.setVisibility(View.VISIBLE);
      		listHost.setVisibility(View.GONE);
      		gridHost.setVisibility(View.GONE);
      	}
      	else if (listView != null) {
      		listHost.addView(listView);
      		customHost.setVisibility(View.GONE);
      		listHost.setVisibility(View.VISIBLE);
      		gridHost.setVisibility(View.GONE);
      	}
      	else if (gridView != null) {
      		gridHost.addView(gridView);
      		customHost.setVisibility(View.GONE);
      		listHost.setVisibility(View.GONE);
      		gridHost.setVisibility(View.VISIBLE);
      	}
      	else {
      		customHost.setVisibility(View.GONE);
      		listHost.setVisibility(View.GONE);
      		gridHost.setVisibility(View.GONE);
      	}
      	
      	// Set buttons.
      	Button first = dialogView.findViewById(DialogViewIds.firstButton);
      	Button second = dialogView.findViewById(DialogViewIds.secondButton);
      	Button third = dialogView.findViewById(DialogViewIds.thirdButton);
      	// Enabled buttons get this builder as their click listener, so their clicks reach onClick
      	// below.
      	if (firstButtonEnabled) {
      		first.setText(firstButtonText);
      		first.setOnClickListener(this);
      	}
      	else first.setVisibility(View.GONE);
      	if (secondButtonEnabled) {
      		second.setText(secondButtonText);
      		second.setOnClickListener(this);
      	}
      	else second.setVisibility(View.GONE);
      	if (thirdButtonEnabled) {
      		third.setText(thirdButtonText);
      		third.setOnClickListener(this);
      	}
      	else third.setVisibility(View.GONE);
      	
      	return this;
    }
    
    
    public DialogBuilder reset() {
    	dismiss();
    	withResultCode(0);
    	// The defaults show the first and third buttons with the platform's cancel and ok texts,
    	// and hide the second, which keeps "Close" ready in case it is enabled.
    	setButtonsEnabled(true, false, true);
    	setFirstTextResource(android.R.string.cancel);
    	setSecondText("Close");
    	setThirdTextResource(android.R.string.ok);
    	setThemeIndex(0);
    	gridView = null;
        listView = null;
        setFirstListener(null);
        setSecondListener(null);
        setThirdListener(null);
    	return this;
    }
    
    
    public DialogBuilder setButtonsEnabled(boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
    	firstButtonEnabled = firstEnabled;
        secondButtonEnabled = secondEnabled;
        thirdButtonEnabled = thirdEnabled;
    	return this;
    }
    
    
    @Override
    public void onClick(View v) {
    	// Clicks on the dialog's root view also arrive here, because inflate set this object as
    	// its listener. Their id matches no button, so the method returns without dismissing and
    	// without calling the base callback.
    	int id = v.getId();
    	
    	if (id == DialogViewIds.firstButton) {
    		if (firstListener != null)
    			firstListener.onFirstClick(dialogView, resultCode);
    	}
    	else if (id == DialogViewIds.secondButton) {
    		if (secondListener != null)
    			secondListener.onSecondClick(dialogView, resultCode);
    	}
    	else if (id == DialogViewIds.thirdButton) {
    		if (thirdListener != null)
    			thirdListener.onThirdClick(dialogView, resultCode);
    	}
    	else return;
    	
    	// Dismissal comes after the listener runs, so the listener receives the view while it is
    	// still attached.
    	dismiss();
    }
    
    
    public DialogBuilder setFirstTextResource(int resourceId) { 
    	Resources r = activity.getResources();
		// The fallback "Cancel" is used when the resource cannot be found.
		setFirstText(r.getText(resourceId, "Cancel"));
		return this;
	}
    
    
    public DialogBuilder setFirstText(CharSequence text) {
    	// Null becomes empty text, so setText never receives null from these fields.
    	if (text == null) text = "";
    	firstButtonText = text;
    	return this;
    }
    
    
    public DialogBuilder setThemeIndex(int index) {
    	// Out-of-range indexes fall back to the default: with two themes, setThemeIndex(5) and
    	// setThemeIndex(-1) both select index 0.
    	DialogTheme t = ((index >= 0 && index < themes.length) ? themes[index] : themes[0]);
    	setTheme(t);
    	return this;
    }
    
    
    public DialogBuilder setTheme(DialogTheme t) {
    	theme = t;
    	return this;
    }
    
    
    public DialogBuilder setSecondText(CharSequence text) {
    	if (text == null) text = "";
    	secondButtonText = text;
    	return this;
    }
    
    
    public DialogBuilder setThirdTextResource(int resourceId) { 
    	Resources r = activity.getResources();
		setThirdText(r.getText(resourceId, "OK"));
		return this;
	}
    
    
    public DialogBuilder setThirdText(CharSequence text) {
    	if (text == null) text = "";
    	thirdButtonText = text;
    	return this;
    }
    
    
    public DialogBuilder setFirstListener(FirstButtonListener value) {
    	firstListener = value;
    	return this;
    }
    
    
    public DialogBuilder setSecondListener(SecondButtonListener value) {
    	secondListener = value;
    	return this;
    }
    
    
    public DialogBuilder setThirdListener(ThirdButtonListener value) {
    	thirdListener = value;
    	return this;
    }
}
