/*
 * Runs a calculator screen whose root view is rebuilt per theme and whose primary area swaps
 * between keypad, tax, settings and review layouts. Every button reaches onClick, which feeds key
 * codes to the live engine calc and refreshes the display. Recorded steps go into stepList, each
 * with an engine snapshot, and pendingCalc is re-copied from calc after each recorded step so undo
 * can roll back. The updating flag silences onCheckedChanged while panels set radio buttons in
 * code. Engine state and history are written in onSaveInstanceState and read back in onCreate, and
 * banner ads start only once consent is given.
 */
package jp.garririx.AtCalculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.consent.ConsentForm;
import app.storage.DecimalUtils;
import app.storage.KeyValueFile;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, OnInitializationCompleteListener, ConsentForm.ConsentListener, ReloadTask.Callback {

	/**
	 * The screen field starts at Init, which setScreen handles through its default branch, the
	 * same as KeyPad.
	 */
	enum Screen { Init, KeyPad, Tax, Setting, Review }

	private Vibrator vibrator;
	private Handler  handler;

	private AdView bannerAd;
	private LinearLayout adContainer;
	/**
	 * Set by checkScreenSize; true when the longer display side is under 640 pixels, and the ad
	 * container is then hidden.
	 */
	private boolean smallScreen = false;
	/**
	 * Loaded from assets in onCreate and applied to the root key of the basic and full keypads.
	 */
	public Typeface mathFont;

	/**
	 * While true, onCheckedChanged returns at once. loadTaxPanel and loadSettingsPanel save it,
	 * set it, and restore it around their checkRadio calls, so checks made in code are not saved
	 * as user choices.
	 */
	private boolean    updating            = false;
	/**
	 * Theme the current view tree was built with; applyLayout rebuilds the whole content view only
	 * when settings.theme differs from it.
	 */
	private String     currentSkin         = "";
	/**
	 * The first startAds call schedules SDK initialization; any later call only loads a banner.
	 */
	private boolean    adsStarted          = false;

	private  Screen           screen          = Screen.Init;
	/**
	 * Refreshed in onCreate and onConfigurationChanged; picks the _port or _land keypad layouts
	 * and which button variant is visible.
	 */
	public   boolean          portrait        = true;
	private  ConsentForm      consentForm;
	private SubKeyPanel subKeyDialog   = null;
	private FormatPanel formatDialog   = null;
	private CopyPanel   copyDialog     = null;
	/**
	 * Whichever sub-panel is open; updateOrientationViews calls refresh on it, and every close
	 * path sets it back to null.
	 */
	private Updatable activeOverlay  = null;

	public Settings settings;
	private     String appName      = "";
	private     String dataFileName = "data.pack";

	/**
	 * calc is the engine shown on screen; pendingCalc is its copy taken after the last recorded
	 * step. inputKey records steps against pendingCalc, and undo restores calc from it.
	 */
	public CalculatorEngine calc;
	public CalculatorEngine pendingCalc;
	/**
	 * Tax rate read from settings by loadTaxPanel and written back by saveTaxSettings.
	 */
	private String taxRateText = "";

	public  HistoryData       stepList;
	public  HistoryAdapter    reviewAdapter;

	/**
	 * Parallel to keyTypeIds: the tag string at index i belongs to the radio button at index i,
	 * and lookupId relies on that pairing.
	 */
	private int[] keyTypeTagIds = new int[] {
		R.string.tagKeytypeSimple,
		R.string.tagKeytypeBasic,
		R.string.tagKeyTypePlus,
		R.string.tagKeytypeFull
	};
	private int[] keyTypeIds = new int[] {
		R.id.rbKeySimple,
		R.id.rbKeyBasic,
		R.id.rbKeyPlus,
		R.id.rbKeyFull
	};
	/**
	 * Parallel to themeIds by index, for lookupId.
	 */
	private int[] themeTagIds = new int[] {
		R.string.tagThemeGreen,
		R.string.tagThemeDark
	};
	private int[] themeIds = new int[] {
		R.id.rbKeyThemeGreen,
		R.id.rbKeyThemeDark
	};
	/**
	 * Parallel to rotateIds by index, for lookupId.
	 */
	private int[] rotateTagIds = new int[] {
		R.string.tagRotateAuto,
		R.string.tagRotatePort,
		R.string.tagRotateLand
	};
	private int[] rotateIds = new int[] {
		R.id.rbRotateAuto,
		R.id.rbRotatePort,
		R.id.rbRotateLand
	};
	/**
	 * Indexed by digitCount + 2, so digitCount runs from -2 to 4: -2 gives A, -1 gives F, and 2
	 * gives index 4, rbDigits2.
	 */
	private int[] digitIds = new int[] {
		R.id.rbDigitsA, R.id.rbDigitsF, R.id.rbDigits0, R.id.rbDigits1, R.id.rbDigits2, R.id.rbDigits3, R.id.rbDigits4
	};
	/**
	 * Indexed by roundingMode 0 to 2, in the same order loadSettingsPanel maps to the up, 5/4 and
	 * cut buttons.
	 */
	private String[] roundingLabels = new String[] { "UP", "5/4", "CUT" };
	/**
	 * Uses the same digitCount + 2 index as digitIds.
	 */
	private String[] digitLabels = new String[] { "A", "F", "0", "1", "2", "3", "4" };

	@Override
	public void onCheckedChanged(RadioGroup view, int radioGroupId) {
		if (updating) return;

		int id = view.getId();
		// A theme change saves every setting and rebuilds the layout. applyLayout leaves the
		// keypad showing, so the settings screen is opened again afterwards.
		if (id == R.id.optSkin) {
			saveSettings();
			applyLayout();
			setScreen(Screen.Setting);
		}
		else if (id == R.id.optTaxSelect) {
			// The panel's current values are saved before the index changes, so they go to the tax
			// entry being left. The panel is then reloaded for the new entry.
			saveTaxSettings();
			settings.selectTaxIndex(getGroupTag(view));
			loadTaxPanel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		// Redraws the current screen for the new orientation. The keypad is re-inflated from the
		// matching layout; an existing tax pad is kept, and only its port/land views are toggled.
		setScreen(screen);

		// Only a banner that consent and the ad SDK's start have already let in is rebuilt.
		if (bannerAd != null) loadAd();
	}

	public Configuration currentConfiguration() {
		return getResources().getConfiguration();
	}

	// viewIdが無い場合のみ、layoutIdをfacePrimaryに展開する
	private boolean inflateIfMissing(int viewId, int layoutId) {
		// Returns true only when it inflated, so setScreen fills the settings and tax panels once
		// per inflation rather than on every visit.
		ViewGroup container = findViewById(R.id.facePrimary);
		View found = findViewById(viewId);
		if (found != null) return false;

		container.removeAllViews();
		getLayoutInflater().inflate(layoutId, container);
		return true;
	}

	/**
	 * Clears and re-inflates the keypad on every call, picking the layout by matching
	 * settings.keyType against the tag strings. Any unmatched type gets the full layout. For the
	 * tax screen it returns false and keeps an existing tax pad, so a visible panel is not reset.
	 */
	private boolean inflateKeyPad() {
		ViewGroup container = findViewById(R.id.keyMainPad);
		LayoutInflater inflater = getLayoutInflater();

		if (screen == Screen.Tax) {
			if (findViewById(R.id.optTaxSelect) != null) return false;
			container.removeAllViews();
			inflater.inflate(R.layout.layout_taxpad, container);
			((RadioGroup)findViewById(R.id.optTaxSelect)).setOnCheckedChangeListener(this);
		}
		else if (settings.keyType.equals(getString(R.string.tagKeytypeBasic))) {
			container.removeAllViews();
			inflater.inflate(portrait ? 
					R.layout.layout_basic_port :
					R.layout.layout_basic_land,
					container);
			((LcBtn)container.findViewById(R.id.btnRoot)).setTypeface(mathFont);
			((LcBtn)container.findViewById(R.id.btnDot)).setText(settings.getDecimalSeparator());
			((LcBtn)container.findViewById(R.id.btnDiv)).setText(settings.divChar);
		}
		else if (settings.keyType.equals(getString(R.string.tagKeytypeSimple))) {
			container.removeAllViews();
			inflater.inflate(portrait ? 
					R.layout.layout_simple_port :
					R.layout.layout_simple_land,
					container);
			((LcBtn)container.findViewById(R.id.btnDot)).setText(settings.getDecimalSeparator());
			((LcBtn)container.findViewById(R.id.btnDiv)).setText(settings.divChar);
			// Only the simple and plus layouts have the combined C/AC key, so only they refresh
			// its label here.
			updateClearButton();
		}
		else if (settings.keyType.equals(getString(R.string.tagKeyTypePlus))) {
			container.removeAllViews();
			inflater.inflate(portrait ? 
					R.layout.layout_plus_port :
					R.layout.layout_plus_land,
					container);
			((LcBtn)container.findViewById(R.id.btnDot)).setText(settings.getDecimalSeparator());
			updateClearButton();
		}
		else {
			container.removeAllViews();
			inflater.inflate(portrait ? 
					R.layout.layout_full_port :
					R.layout.layout_full_land,
					container);
			((LcBtn)container.findViewById(R.id.btnRoot)).setTypeface(mathFont);
			((LcBtn)container.findViewById(R.id.btnDot)).setText(settings.getDecimalSeparator());
			((LcBtn)container.findViewById(R.id.btnDiv)).setText(settings.divChar);
		}
		return true;
	}

	private  void applyLayout() {
		// setTheme runs before setContentView so the new view tree picks up the theme's styles.
		if (!settings.theme.equals(currentSkin)) {
			setTheme(settings.theme.equals(getString(R.string.tagThemeGreen)) ?
					R.style.AtCalcDay :
					R.style.AtCalcNight);
			setContentView(R.layout.layout_main);

			// Looked up again because setContentView drops the old tree. Its minimum height
			// reserves the banner's space before any ad loads.
			this.adContainer = findViewById(R.id.divAd);
			this.adContainer.setMinimumHeight(computeAdSize().getHeightInPixels(this));

			setScreen(Screen.KeyPad);
			currentSkin = settings.theme;
		}
		else {
			setScreen(Screen.KeyPad);
		}

		updateClearButton();
		updateOrientationViews();

		// A rotation value matching none of the three tags leaves the requested orientation
		// unchanged.
		if (settings.rotation.equals(getString(R.string.tagRotateAuto)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else if (settings.rotation.equals(getString(R.string.tagRotatePort)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else if (settings.rotation.equals(getString(R.string.tagRotateLand)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	private void setScreen(Screen newScreen) {

		// When leaving Review, the list's click listener is detached before the primary area is
		// replaced.
		switch(screen) {
		case Review:
			((ListView)findViewById(R.id.listRireki)).setOnItemClickListener(null);
			break;
		}

		// Assigned before inflateKeyPad runs, because that method reads screen to choose between
		// the tax pad and a keypad.
		screen = newScreen;
		switch (newScreen) {
		case KeyPad:
		default:
			inflateIfMissing(R.id.keyMainPad,R.layout.layout_calc);
			inflateKeyPad();
			break;
		case Tax:
			inflateIfMissing(R.id.keyMainPad,R.layout.layout_calc);
			// Values are loaded only when the tax pad was freshly inflated, so unsaved choices on
			// an existing pad are kept.
			if (inflateKeyPad())
				loadTaxPanel();
			updateOrientationViews();
			break;
		case Setting:
			if (inflateIfMissing(R.id.screenSetting,R.layout.layout_setting))
				loadSettingsPanel();
			updateOrientationViews();

			((RadioGroup)findViewById(R.id.optSkin)).setOnCheckedChangeListener(this);
			// Settings and Review return early and skip the display refresh below, which applies
			// only to the calculator views.
			return;
		case Review:
			inflateIfMissing(R.id.screenRireki,R.layout.layout_rireki);

			// The adapter is built once per visit to Review, since closing the review sets it to
			// null. Selecting the last position scrolls the list to the newest step.
			if (reviewAdapter == null) {
				reviewAdapter = new HistoryAdapter(this);
				ListView listRireki = findViewById(R.id.listRireki);
				listRireki.setAdapter(reviewAdapter);
				listRireki.setSelection(reviewAdapter.history.size());
				reviewAdapter.refreshEditButtons();
			}
			// Reattached on every visit, as leaving Review or redrawing it detached it above.
			((ListView)findViewById(R.id.listRireki)).setOnItemClickListener(reviewAdapter);
			updateOrientationViews();
			return;
		}

		updateDisplay();
		updateResult();
	}

	private void updateClearButton() {
		// Shows C right after an operation and AC otherwise.
		String btnText = getString(calc.justOperated ? R.string.strKeyC : R.string.strKeyAC);
		if (settings.keyType.equals(getString(R.string.tagKeytypeSimple)) || settings.keyType.equals(getString(R.string.tagKeyTypePlus)))
			((LcBtn)findViewById(R.id.btnC2AC)).setText(btnText);
	}

	private void checkRadio(int id) {
		((RadioButton)findViewById(id)).setChecked(true);
	}

	private void updateOrientationViews() {
		// This local shadows the field and holds a visibility value; landscape is its opposite.
		// Keypad screens need nothing here because their layouts are already orientation-specific.
		int portrait = this.portrait ? View.VISIBLE : View.GONE;
		int landscape = portrait == View.VISIBLE ? View.GONE : View.VISIBLE;

		switch (screen) {
		case Tax:
			findViewById(R.id.TaxPort).setVisibility(portrait);
			findViewById(R.id.TaxLand).setVisibility(landscape);
			break;
		case Setting:
			findViewById(R.id.btnOkSettingPort).setVisibility(portrait);
			findViewById(R.id.btnOkSettingLand).setVisibility(landscape);
			break;
		case Review:
			findViewById(R.id.btnRirekiPort).setVisibility(portrait);
			findViewById(R.id.btnRirekiLand).setVisibility(landscape);
			break;
		}

		if (activeOverlay != null) activeOverlay.refresh();
	}

	private void loadTaxPanel() {
		boolean oldLoading = updating;

		if (settings == null) settings = new Settings(this);
		updating = true;

		((RadioButton)findViewById(R.id.rbTaxA)).setText(settings.getTaxLabel(0));
		((RadioButton)findViewById(R.id.rbTaxB)).setText(settings.getTaxLabel(1));
		((RadioButton)findViewById(R.id.rbTaxC)).setText(settings.getTaxLabel(2));
		((RadioButton)findViewById(R.id.rbTaxD)).setText(settings.getTaxLabel(3));
		// taxIndex must be 0 to 3 to pick one of the four tax buttons.
		checkRadio(
				new int[] {
						R.id.rbTaxA, R.id.rbTaxB, R.id.rbTaxC, R.id.rbTaxD
				}[settings.taxIndex]);

		((Button)findViewById(R.id.btnTaxRate)).setText(settings.getTaxRateText());
		taxRateText = settings.getTaxRate();
		// Rounding 0 checks round-up, 1 checks 5/4, and any other value checks cut.
		checkRadio(settings.getTaxRounding() == 0 ? R.id.rbTaxRoundUp :
			(settings.getTaxRounding() == 1 ? R.id.rbTaxRound45 : R.id.rbTaxRoundCut));
		// Indexed by tax digit + 1, so -1 checks F and 0 checks rbTaxDigits0 at index 1.
		checkRadio(new int[]
				{ R.id.rbTaxDigitsF, R.id.rbTaxDigits0, R.id.rbTaxDigits1, R.id.rbTaxDigits2, R.id.rbTaxDigits3, R.id.rbTaxDigits4 }[settings.getTaxDigit() + 1]);

		updating = oldLoading;
	}

	private void loadData() {
		KeyValueFile data = new KeyValueFile(this);

		// If the file fails to load, the freshly built engines and empty history are kept.
		if (data.load(dataFileName)) {
			String[] lines = data.getLines();
			if (data.getVersion() >= 1 && data.getLines().length >= 2) {
				calc.loadState(lines[0]);
				pendingCalc.loadState(lines[1]);
			}
			// Version 1 holds the history inline on the third line. For version 2 and later,
			// onSaveInstanceState writes the step count there, and startLoad receives that line;
			// stepList.save writes the history itself.
			if (data.getVersion() == 1 && data.getLines().length >= 3) {
				stepList.parse(lines[2]);
			}
			else if (data.getVersion() >= 2 && data.getLines().length >= 3) {
				stepList.startLoad(lines[2]);
			}
		}
	}

	private void clearLegacy() {
	}

	private void refreshState() {
	}

	/**
	 * With no history, both engines are cleared. If no number is being typed, or the last step is
	 * an arithmetic key, calc goes back to that step's snapshot and the step is dropped. A number
	 * input just before it is dropped as well, with replaceDisplay set so the next digit starts a
	 * new entry. Otherwise only the number being typed is discarded, by copying pendingCalc.
	 */
	public void undoLastStep() {
		if (!stepList.hasItems()) {
			calc.clear(CalculatorEngine.ClearMode.All);
			pendingCalc.clear(CalculatorEngine.ClearMode.All);
		}
		else if (!calc.entered || CalculatorEngine.isArithmeticOp(stepList.getLastItem().text)) {
			calc = stepList.getLastItem().calcState.copy();
			pendingCalc = calc.copy();
			stepList.popLast();
			if (stepList.hasItems() && stepList.getLastItem().isNumberInput()) {
				// 値入力の部分まで一緒に戻す
				calc.replaceDisplay = true;
				pendingCalc = stepList.getLastItem().calcState.copy();
				stepList.popLast();
			}
		}
		else {
			calc = pendingCalc.copy();
		}
		
		refreshState();
	}

	private void startAds() {
		if (!adsStarted) {
			// Initialization waits one second and then runs on a new thread.
			// onInitializationComplete on this activity then calls loadAd.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new Thread(new Runnable() {
						public void run() {
							MobileAds.initialize(MainActivity.this, MainActivity.this);
						}
					}).start();
				}
			}, 1000);
		}
		else {
			loadAd();
		}
		adsStarted = true;
	}

	private AdSize computeAdSize() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// Converts pixel width to dp for the adaptive banner; for example, 1080 px at density 3.0
		// gives 360.
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private void loadAd() {
		// Posted to the main-thread handler because callers include the SDK's initialization
		// callback. The previous banner is destroyed before a new one replaces it in the
		// container.
		handler.post(new Runnable() {
			public void run() {
				if (bannerAd != null) bannerAd.destroy();
				bannerAd = new AdView(MainActivity.this);
				AdSize adSize = computeAdSize();
				bannerAd.setAdSize(adSize);
				bannerAd.setAdUnitId(getString(R.string.admob_id));

				adContainer.removeAllViews();
				adContainer.addView(bannerAd, 0);
				adContainer.setMinimumHeight(adSize.getHeightInPixels(MainActivity.this));
				bannerAd.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// Invalidates the content view so the layout redraws around the newly
						// filled banner.
						findViewById(android.R.id.content).postInvalidate();
					}
				});

				AdRequest.Builder adBuilder = new AdRequest.Builder();
				bannerAd.loadAd(adBuilder.build());
			}
		});
	}

	private void loadAdIfEmpty() {
		// Used after settings are confirmed, since applyLayout may have built a new, empty ad
		// container.
		if (adContainer.getChildCount() == 0) loadAd();
	}

	public void vibrate() {
		// Returns early when click feedback is off; otherwise a 20 ms pulse runs on a worker
		// thread.
		if (!settings.clickFeedback) return;

		new Thread(new Runnable() {
			public void run() {
				vibrator.vibrate(20);
			}
		}).start();
	}

	private void checkScreenSize() {
		smallScreen = false;
		try {
			DisplayMetrics metric = Resources.getSystem().getDisplayMetrics();
			int w = metric.widthPixels;
			int h = metric.heightPixels;
			// Uses raw system pixels. For example, 320x480 gives 480, under 640, so the ad area is
			// hidden; 480x800 gives 800 and it stays visible.
			smallScreen = (w > h ? w : h) < 640;

			if (smallScreen) findViewById(R.id.divAd).setVisibility(View.GONE);
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void saveSettings() {
		// Needs the settings layout to be inflated, because each radio group is looked up by id.
		// Button tags carry the stored values: numbers for rounding, digits and input order, and
		// strings for keypad, rotation and divider. Vibration and stay-awake come from the checked
		// button id.
		int radioId;

		radioId = ((RadioGroup)findViewById(R.id.optRounding)).getCheckedRadioButtonId();
		settings.roundingMode = DecimalUtils.parseInt(findViewById(radioId).getTag().toString());

		radioId = ((RadioGroup)findViewById(R.id.optDigit)).getCheckedRadioButtonId();
		settings.digitCount = DecimalUtils.parseInt(findViewById(radioId).getTag().toString());

		radioId = ((RadioGroup)findViewById(R.id.optKeypad)).getCheckedRadioButtonId();
		settings.keyType = findViewById(radioId).getTag().toString();

		settings.theme = getCheckedTag(R.id.optSkin);

		radioId = ((RadioGroup)findViewById(R.id.optClick)).getCheckedRadioButtonId();
		settings.clickFeedback = radioId == R.id.rbKeyVibrateOn;

		radioId = ((RadioGroup)findViewById(R.id.optStayAwake)).getCheckedRadioButtonId();
		settings.keepScreenOn = radioId == R.id.rbStayAwakeOn;

		radioId = ((RadioGroup)findViewById(R.id.optRotate)).getCheckedRadioButtonId();
		settings.rotation = findViewById(radioId).getTag().toString();

		radioId = ((RadioGroup)findViewById(R.id.optInputOrder)).getCheckedRadioButtonId();
		settings.inputOrder = DecimalUtils.parseInt(findViewById(radioId).getTag().toString());

		radioId = ((RadioGroup)findViewById(R.id.optDivChar)).getCheckedRadioButtonId();
		settings.divChar = findViewById(radioId).getTag().toString();

		settings.save();
	}

	private void saveTaxSettings() {
		// Needs the tax pad to be inflated; values go through the setters and are then persisted.
		settings.setTaxRate(taxRateText);

		int radioId;

		radioId = ((RadioGroup)findViewById(R.id.optTaxRounding)).getCheckedRadioButtonId();
		settings.setTaxRounding(DecimalUtils.parseInt(findViewById(radioId).getTag().toString()));

		radioId = ((RadioGroup)findViewById(R.id.optTaxDigit)).getCheckedRadioButtonId();
		settings.setTaxDigit(DecimalUtils.parseInt(findViewById(radioId).getTag().toString()));

		settings.save();
	}

	/**
	 * Returns the tag of the group's checked button; this fails if nothing is checked.
	 */
	private String getCheckedTag(int optionsId) {
		RadioGroup optionsGroup = findViewById(optionsId);
		return findViewById(optionsGroup.getCheckedRadioButtonId()).getTag().toString();
	}

	private String getGroupTag(RadioGroup group) {
		return findViewById(group.getCheckedRadioButtonId()).getTag().toString();
	}

	public void updateDisplay() {
		TextView textRegion = findViewById(R.id.textRegion);
		TextView textRound  = findViewById(R.id.textRound);
		TextView textDigits = findViewById(R.id.textDigits);
		TextView textMem    = findViewById(R.id.textMem);
		TextView textHistory= findViewById(R.id.textHistory);
		TextView textSub    = findViewById(R.id.textSub);

		// Returns early when the calculator display is not inflated, such as on the settings or
		// review screens.
		if (textRegion == null) return;

		// 画面上の表示
		textRegion.setText(settings.getFormatName());
		textRound.setText(roundingLabels[settings.roundingMode]);
		textDigits.setText(digitLabels[settings.digitCount + 2]);
		textMem.setVisibility(calc.memory.equals("") ? View.INVISIBLE : View.VISIBLE);
		textHistory.setText(stepList.size() + "steps");
		textHistory.setVisibility(stepList.hasItems() ? View.VISIBLE : View.INVISIBLE);
		// The sub indicator stays hidden while the history is still loading from storage.
		textSub.setVisibility(!stepList.hasItems() || stepList.isLoading() ? View.INVISIBLE : View.VISIBLE);

		// The keep-screen-on flag is applied on each refresh, so a changed setting takes effect
		// here.
		if (settings.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void updateResult() {
		LcBtn btn = findViewById(R.id.textResult);
		btn.setText(calc.getHistoryText());
	}

	public void inputKey(String keyCode) {
		applyOperation(keyCode, pendingCalc);
	}

	/**
	 * Decides whether a key becomes a history entry. An arithmetic key pressed right after another
	 * operator, with no new number, overwrites the last entry's text, so typing + then × leaves
	 * one × step. Recorded steps store the given engine state and a clone of the settings in
	 * effect.
	 */
	public void applyOperation(String keyCode, CalculatorEngine calcState) {
		switch(keyCode) {
		// 四則演算キー：直前が演算子の場合は置換
		case "+":
		case "-":
		case "×":
		case "÷":
			if (calcState.state != CalculatorEngine.CalcState.StateInp && DecimalUtils.contains(calcState.pendingOp, new String[] { "+", "-", "×", "÷" }) && stepList.hasItems())
				stepList.getLastItem().text = keyCode;
			else
				break;
			return;
		case "@":
			return;
		// 連続したCLRは記録しない
		case "CLR":
			if (stepList.hasItems() && stepList.getLastItem().text.equals("CLR")) return;
			break;
		case "SIGN":
			return;
		// リプレイ不可能キーは無視
		case "ACLR":
		case "BS":
			return;
		default:
			break;
		}
		
		stepList.add(new HistoryEntry(keyCode, calcState, settings.clone()));
		refreshState();
		// pendingCalc always restarts from calc after a step is recorded. undoLastStep relies
		// on this.
		pendingCalc = this.calc.copy();
	}

	public void copyToClipboard(String unformatted) {
		ClipboardManager cmanager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		// The text goes through DecimalUtils.noOp before the toast is shown and the clip is stored
		// under the app name as its label.
		DecimalUtils.noOp("CLIPBOARD", "setText='" + unformatted + "'");

		Toast.makeText(MainActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
		cmanager.setPrimaryClip(ClipData.newPlainText(appName, unformatted));
	}

	public void closeFormatDialog() {
		// Clears formatDialog and activeOverlay so that no later refresh reaches the hidden panel.
		formatDialog.hide();
		formatDialog = null;
		activeOverlay = null;
	}

	/**
	 * Left empty, so the back key does not leave the activity.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onClick(View view) {
		// The key code sent to the engine is the pressed view's tag. Digit-like keys go to
		// enterValue and operator keys go to input.
		switch(view.getId()) {
		case R.id.btn0:
		case R.id.btn00:
		case R.id.btn1:
		case R.id.btn2:
		case R.id.btn3:
		case R.id.btn4:
		case R.id.btn5:
		case R.id.btn6:
		case R.id.btn7:
		case R.id.btn8:
		case R.id.btn9:
		case R.id.btnAt:
		case R.id.btnBS:
		case R.id.btnDot:
		case R.id.btnSign:
			vibrate();
			calc.enterValue(view.getTag().toString());
			break;
		case R.id.btnAdd:
		case R.id.btnC:
		case R.id.btnDiv:
		case R.id.btnEQ:
		case R.id.btnMemAdd:
		case R.id.btnMemClr:
		case R.id.btnMemRead:
		case R.id.btnMemSub:
		case R.id.btnMul:
		case R.id.btnPer:
			vibrate();
			calc.input(view.getTag().toString());
			break;
		case R.id.btnAC:
			vibrate();
			// All clear empties the history and gives pendingCalc a fresh engine, so undo cannot
			// return to the cleared state.
			stepList.clear();
			calc.clear(CalculatorEngine.ClearMode.All);
			this.pendingCalc = new CalculatorEngine(this);
			break;
		case R.id.btnPrivacyPolicy:
			consentForm.show();
			return;
		case R.id.btnRoot:
		case R.id.btnSub:
			vibrate();
			calc.input(view.getTag().toString());
			break;
		case R.id.btnSetting:
			vibrate();
			setScreen(Screen.Setting);
			// Cleared only after the panel is loaded, so the user's later radio changes reach
			// onCheckedChanged.
			updating = false;
			return;
		case R.id.btnC2AC:
			vibrate();
			if (calc.justOperated && stepList.hasItems())
				calc.input(getString(R.string.tagC));
			else {
				stepList.clear();
				calc.clear(CalculatorEngine.ClearMode.All);
				this.pendingCalc = new CalculatorEngine(this);
			}
			break;
		case R.id.btnAddTaxPort:
		case R.id.btnAddTaxLand:
			vibrate();
			// updating stays set so screen changes fire no radio listener. The tax values are
			// saved while the tax pad still exists, before setScreen replaces it with the keypad.
			updating = true;
			saveTaxSettings();
			setScreen(Screen.KeyPad);
			calc.input("+TAX");
			updateDisplay();
			updateResult();
			return;
		case R.id.btnDelTaxPort:
		case R.id.btnDelTaxLand:
			vibrate();
			updating = true;
			saveTaxSettings();
			setScreen(Screen.KeyPad);
			calc.input("-TAX");
			updateDisplay();
			updateResult();
			return;
		case R.id.btnStep:
		case R.id.btnUndo:
			vibrate();
			undoLastStep();
			// The review list is rebuilt to match the shortened history. The refresh at the end
			// runs only when the keypad is showing.
			if (screen == Screen.Review) {
				reviewAdapter.reloadHistory();
				reviewAdapter.refreshEditButtons();
			}
			if (screen != Screen.KeyPad) return;
			break;

		// 編集モードの各キー
		case R.id.btnCloseCorrectPort:
		case R.id.btnCloseCorrectLand:
			vibrate();
			setScreen(Screen.KeyPad);
			// Cleared so the next visit to Review builds a new adapter from the current history.
			reviewAdapter = null;
			return;
		case R.id.btnEditCorrectPort:
		case R.id.btnEditCorrectLand:
			vibrate();
			subKeyDialog = new SubKeyPanel(this, false);
			activeOverlay = subKeyDialog;
			subKeyDialog.show();
			return;
		case R.id.btnEditCopyPort:
		case R.id.btnEditCopyLand:
			copyDialog = new CopyPanel(this);
			activeOverlay = copyDialog;
			copyDialog.showCopyMenu();
			return;
		case R.id.btnSubCorrectOk:
			vibrate();
			// The edited text replaces the selected step, and ReloadTask then recomputes the
			// history. Its onFinished callback refreshes the list and closes this panel.
			stepList.get(reviewAdapter.getSelectedStepIndex()).text = subKeyDialog.getStateString();

			ReloadTask reloadTask = new ReloadTask(this);
			reloadTask.setOnDone(this);
			reloadTask.start();
			return;

		case R.id.btnSubTaxOk:
			vibrate();
			// Persists the entered rate, then reloads the tax pad so the rate button shows it.
			settings.setTaxRate(subKeyDialog.getStateString());
			settings.save();
			loadTaxPanel();
			subKeyDialog.hide();
			subKeyDialog = null;
			activeOverlay = null;
			return;
		case R.id.btnTaxRate:
			vibrate();
			subKeyDialog = new SubKeyPanel(this, true);
			activeOverlay = subKeyDialog;
			subKeyDialog.show();
			return;

		case R.id.btnSubCancel:
			vibrate();
			subKeyDialog.hide();
			subKeyDialog = null;
			activeOverlay = null;
			return;

		case R.id.btnOkSettingLand:
		case R.id.btnOkSettingPort:
			vibrate();
			updating = true;
			// Settings are read from the panel before applyLayout, which may rebuild the views,
			// replaces the panel with the keypad.
			saveSettings();
			applyLayout();

			// 未ロード時のみLoad
			loadAdIfEmpty();
			return;
		case R.id.btnTax:
			vibrate();
			setScreen(Screen.Tax);
			updating = false;
			return;
		case R.id.btnTaxClosePort:
		case R.id.btnTaxCloseLand:
			vibrate();
			updating = true;
			saveTaxSettings();
			setScreen(Screen.KeyPad);
			return;

		case R.id.textResult:
			// ステップが空の場合は無視
			if (!stepList.hasItems()) return;
			setScreen(Screen.Review);
			return;
		case R.id.txtPr:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=jp.garririx.clipboardlogger"));
			startActivity(intent);
			return;
		// updating is held around opening the format panel so radio changes made while building it
		// are ignored.
		case R.id.btnFormat:
			updating = true;
			formatDialog = new FormatPanel(this);
			activeOverlay = formatDialog;
			formatDialog.showFormatMenu();
			updating = false;
			return;
		case R.id.btnCopyAllReviewsFormatted:
			reviewAdapter.copyHistory(true);
			copyDialog.hide();
			copyDialog = null;
			activeOverlay = null;
			return;
		case R.id.btnCopyAllReviewsUnformatted:
			reviewAdapter.copyHistory(false);
			copyDialog.hide();
			copyDialog = null;
			activeOverlay = null;
			return;

		case R.id.btnCopySelectedFormatted:
		case R.id.btnCopySelectedUnformatted:
		case R.id.btnCopyLastFormatted:
		case R.id.btnCopyLastUnformatted:
			String str = "";
			boolean formatted = false;
			// The formatted case sets the flag and falls through to share the selected-text call
			// with the unformatted case.
			switch (view.getId()) {
			case R.id.btnCopySelectedFormatted:
				formatted = true;
			case R.id.btnCopySelectedUnformatted:
				str = reviewAdapter.getSelectedText(formatted);
				break;
			case R.id.btnCopyLastFormatted:
				str = calc.getFormattedDisplay();
				break;
			case R.id.btnCopyLastUnformatted:
				str = calc.getDisplay();
				break;
			}
			copyToClipboard(str);
			copyDialog.hide();
			copyDialog = null;
			activeOverlay = null;
			return;

		case R.id.btnCopyCloseLand:
		case R.id.btnCopyClosePort:
			copyDialog.hide();
			copyDialog = null;
			activeOverlay = null;
			return;

		// その他のキーは表示中のサブキーパネルへ渡す
		default:
			// Ids not listed above go to the open sub-key panel, if there is one; otherwise they
			// are ignored.
			if (subKeyDialog != null) subKeyDialog.onClick(view);
			return;
		}

		// 未確定数値の反映
		updateDisplay();
		updateResult();

		// Runs after the engine call so the C/AC label reflects the new justOperated state.
		updateClearButton();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Together with onPause and onDestroy, this passes lifecycle events to the banner when one
		// exists.
		if (bannerAd != null) bannerAd.resume();
	}
	
	@Override
	public void onAgreed() {
		startAds();
	}

	@Override
	public void onInitializationComplete(InitializationStatus status) {
		// This may run off the main thread; loadAd posts its work to the handler.
		loadAd();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		final long startTime = System.currentTimeMillis();

		// Held true through setup, so radio checks made while building the layout do nothing.
		updating = true;
		this.handler = new Handler();

		String strFolder = getFilesDir() + "/";
		File oldfile = new File(strFolder + "sonota.pack");
		File newfile = new File(strFolder + "consentinfo.pack");
		// The rename happens only when the new file does not exist yet, and before ConsentForm is
		// created.
		if (oldfile.exists() && !newfile.exists()) {
			oldfile.renameTo(newfile);
		}
		clearLegacy();
		
		// Settings, both engines and the history must exist before loadData fills them and
		// applyLayout draws them.
		settings = new Settings(this).load();
		calc = new CalculatorEngine(this);
		pendingCalc = new CalculatorEngine(this);
		stepList = new HistoryData(this);
		this.consentForm = new ConsentForm(this);
		consentForm.setListener(this);
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		mathFont = Typeface.createFromAsset(getAssets(), "math.ttf");

		portrait = currentConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		appName = getString(R.string.app_name);

		final long timeAdded, timeLoaded, timeFinished;
		
		timeAdded = System.currentTimeMillis();
		loadData();
		timeLoaded = System.currentTimeMillis();

		applyLayout();

		timeFinished = System.currentTimeMillis();

		// 画面サイズ判定、画面の長辺が640未満だったら広告非表示にする
		checkScreenSize();

		// プライバシーポリシー未同意の場合は同意画面を先に出す
		// 既に同意済みの場合は広告の起動を開始する
		if (!consentForm.isAgreed())
			consentForm.show();
		else
			startAds();

		// Launch and lap times are passed through DecimalUtils.noOp.
		DecimalUtils.noOp("#AtCalc", "Launch time=" + (System.currentTimeMillis() - startTime) + "ms");
		DecimalUtils.noOp("#AtCalc", "Lap times  =" + (timeAdded - startTime) + "ms, " + (timeLoaded - startTime) + "ms, " + (timeFinished - startTime) + "ms");
	}
	
	@Override
	public void onDestroy() {
		if (bannerAd != null) bannerAd.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (bannerAd != null) bannerAd.pause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Clearing the bundle drops what super stored, so the view state is not kept there. State
		// lives only in the data file and the history's own save.
		outState.clear();

		String str1 = calc.saveState();
		String str2 = pendingCalc.saveState();
		int    stepCount = stepList.size();

		KeyValueFile data = new KeyValueFile(this);
		// Written as version 2: calc state, pendingCalc state and the step count on three lines,
		// which loadData reads back.
		data.save(dataFileName, 2, str1 + "\n" + str2 + "\n" + stepCount);

		stepList.save();
	}

	@Override
	public void onDisagreed() {
		// Declining consent closes the activity.
		finish();
	}

	@Override
	public void onFinished() {
		// Called when ReloadTask finishes; it refreshes the review list and closes the correction
		// panel opened for the edit.
		reviewAdapter.reloadHistory();
		subKeyDialog.hide();
		subKeyDialog = null;
		activeOverlay = null;
	}

	public void loadSettingsPanel() {
		boolean oldLoading = updating;

		// 現在の設定を反映
		if (settings == null) settings = new Settings(this);
		updating = true;

		// setTagされたIDの要素にチェックを付ける
		((LcBtn)findViewById(R.id.btnFormat)).setText(settings.getFormatExample());
		// Uses the same rounding and digit mappings as updateDisplay, so the checked buttons match
		// the labels on the keypad screen.
		checkRadio(settings.roundingMode == 0 ? R.id.rbRoundUp :
			(settings.roundingMode == 1 ? R.id.rbRound45 : R.id.rbRoundCut));
		checkRadio(digitIds[settings.digitCount + 2]);
		checkRadio(lookupId(settings.keyType, keyTypeTagIds, keyTypeIds));
		checkRadio(lookupId(settings.theme, themeTagIds, themeIds));
		checkRadio(settings.clickFeedback ? R.id.rbKeyVibrateOn : R.id.rbKeyVibrateOff);
		checkRadio(settings.keepScreenOn  ? R.id.rbStayAwakeOn : R.id.rbStayAwakeOff);
		checkRadio(lookupId(settings.rotation, rotateTagIds, rotateIds));

		checkRadio(settings.inputOrder == 0 ? R.id.rbInputOrder1 : R.id.rbInputOrder2);
			
		// A divider matching neither slash nor colon checks the Japanese divider button.
		checkRadio(settings.divChar.equals(getString(R.string.strDivSlash)) ? R.id.rbDivCharSlash :
			(settings.divChar.equals(getString(R.string.strDivColon)) ? R.id.rbDivCharColon : R.id.rbDivCharJp));

		updating = oldLoading;
	}

	/**
	 * Returns the radio id paired with the first matching tag, or the first id when none matches;
	 * for example, an unknown theme checks the green button.
	 */
	private int lookupId(String tagValue, int[] tagIds, int[] resultIds) {
		for (int i = 0; i < tagIds.length; i++)
			if (getString(tagIds[i]).equals(tagValue)) return resultIds[i];

		return resultIds[0];
	}

}
