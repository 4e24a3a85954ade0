/*
 * Tests the keypads through the UI as a user would. Each test starts from Host.agreed, taps views
 * by id name and then reads the result display, the status line, the saved settings or platform
 * shadows. The settings helper opens the settings screen, picks radios and presses the OK button
 * for the current orientation. The choices stay in force for the rest of the test, so later taps
 * work on the chosen keypad.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

	/** Picks the given radio buttons on the settings screen and confirms with OK. */
	private static Host settings(Host host, String... radios) {
		// The OK button has a different id in the portrait and the landscape settings layouts.
		host.tap("btnSetting").tap(radios).tap(host.activity.portrait ? "btnOkSettingPort" : "btnOkSettingLand");
		return host;
	}

	@Test
	public void everyKeypadInBothOrientationsHasItsKeysAndTakesThem() {
		// The trailing space lets the common keys join the type-specific ones before the split.
		String common = "btn0 btn1 btn2 btn3 btn4 btn5 btn6 btn7 btn8 btn9 btn00 btnDot btnMul btnSub btnAdd btnEQ ";
		String basic = common + "btnAC btnC btnBS btnRoot btnPer btnDiv btnSign btnMemAdd btnMemSub btnMemRead btnMemClr";
		String[][] types = {
			{ "rbKeySimple", common + "btnC2AC btnDiv" },
			{ "rbKeyPlus", common + "btnC2AC btnPer btnMemAdd btnMemSub btnMemRead" },
			{ "rbKeyBasic", basic },
			{ "rbKeyFull", basic + " btnAt" },
		};
		Host host = Host.agreed();
		for (String orientation : new String[] { "port", "land" }) {
			host.rotate(orientation);
			assertEquals(orientation.equals("port"), host.activity.portrait);
			for (String[] type : types) {
				settings(host, type[0]);
				View pad = host.view("keyMainPad");
				for (String key : type[1].split(" ")) {
					// Each key must be found inside keyMainPad, not just anywhere on screen, and
					// must be shown so it can be tapped.
					assertNotNull(type[0] + " " + orientation + " " + key, pad.findViewById(host.view(key).getId()));
					host.tap(key);
				}
				// btnAt exists only on the full keypad; on the others, view gives null.
				assertEquals(type[0].equals("rbKeyFull"), host.view("btnAt") != null);
			}
			// The loop ends on rbKeyFull, whose pad has btnAC, and 7 + 8 = 15 in each orientation.
			host.tap("btnAC", "btn7", "btnAdd", "btn8", "btnEQ");
			assertEquals("15", host.result());
		}
	}

	@Test
	public void arithmeticShowsTotalsRepeatsAndReplacesOperators() {
		Host host = Host.agreed().tap("btn1", "btn2", "btnAdd", "btn3");
		// While an operand is pending, the display has two lines: the first number, then the
		// full-width operator with the entry.
		assertEquals("12\n＋3", host.result());
		assertEquals("15", host.tap("btnEQ").result());
		// A second = repeats + 3: 15 + 3 = 18.
		assertEquals("18", host.tap("btnEQ").result());

		host.tap("btnAC", "btn5", "btnAdd", "btnMul", "btn3", "btnEQ");
		// × replaces the + just pressed, so the step list holds ×, and 5 × 3 = 15.
		assertEquals("15", host.result());
		assertEquals("×", host.activity.stepList.get(1).text);
	}

	@Test
	public void divisionByZeroIsStickyUntilAllClear() {
		Host host = Host.agreed().tap("btn5", "btnDiv", "btn0", "btnEQ");
		// An error shows a blank first line over Error, and keys pressed after it change nothing.
		assertEquals(" \nError", host.result());
		assertEquals(" \nError", host.tap("btn1", "btnAdd", "btnEQ").result());
		assertEquals("2", host.tap("btnAC", "btn2").result());

		host = settings(host, "rbKeySimple").tap("btn5", "btnDiv", "btn0", "btnEQ", "btn2");
		assertEquals(" \nError", host.result());
		// The simple keypad has no AC; its combined clear key ends the error and shows 0.
		assertEquals("0", host.tap("btnC2AC").result());
	}

	@Test
	public void resultPastTwentyIntegerDigitsOverflows() {
		Host host = Host.agreed();
		for (int i = 0; i < 10; i++) host.tap("btn9");
		// × then = squares the entry: 9999999999² = 10^20 - 2·10^10 + 1, which has twenty digits
		// and is still shown.
		host.tap("btnMul", "btnEQ");
		assertEquals("99,999,999,980,000,000,001", host.result());
		// Another = multiplies by 9999999999 again, which goes past twenty integer digits and
		// overflows.
		assertEquals(" \nOverflow", host.tap("btnEQ").result());
	}

	@Test
	public void percentRootSignBackspaceAndClearEntry() {
		Host host = Host.agreed().tap("btn2", "btn0", "btn0", "btnAdd", "btn1", "btn0", "btnPer");
		assertEquals("220", host.result());
		assertEquals("3", host.tap("btnAC", "btn9", "btnRoot").result());
		assertEquals("-12", host.tap("btnAC", "btn1", "btn2", "btnSign").result());
		assertEquals("-1", host.tap("btnBS").result());
		// C clears only the entry 4, so 3 + 5 = 8.
		assertEquals("8", host.tap("btnAC", "btn3", "btnAdd", "btn4", "btnC", "btn5", "btnEQ").result());
	}

	@Test
	public void combinedClearKeyReadsCWhilePendingAndAcAfterwards() {
		Host host = settings(Host.agreed(), "rbKeySimple");
		assertEquals("AC", host.text("btnC2AC"));
		host.tap("btn3", "btnAdd", "btn4");
		assertEquals("C", host.text("btnC2AC"));
		// The first tap clears the entry 4 but keeps 3 and the +; after =, the key reads AC again
		// and clears everything, the step list included.
		assertEquals("3\n＋0", host.tap("btnC2AC").result());
		assertEquals("8", host.tap("btn5", "btnEQ").result());
		assertEquals("AC", host.text("btnC2AC"));
		assertEquals("0", host.tap("btnC2AC").result());
		assertFalse(host.activity.stepList.hasItems());
	}

	@Test
	public void atEntryOnTheFullKeypadMultiplies() {
		Host host = settings(Host.agreed(), "rbKeyFull").tap("btn3", "btnAt", "btn4");
		assertEquals("3 @ 4", host.result());
		// @ multiplies: 3 @ 4 is 12, and 12 + 1 is 13.
		assertEquals("13", host.tap("btnAdd", "btn1", "btnEQ").result());
	}

	@Test
	public void memoryKeysAndTheMemoryMark() {
		Host host = Host.agreed();
		assertEquals(View.INVISIBLE, host.view("textMem").getVisibility());
		host.tap("btn5", "btnMemAdd", "btn3", "btnMemAdd", "btn2", "btnMemSub");
		// M+ 5, M+ 3 and M- 2 leave 6 in memory and show the memory mark.
		assertEquals(View.VISIBLE, host.view("textMem").getVisibility());
		assertEquals("6", host.tap("btnAC", "btnMemRead").result());
		host.tap("btnMemClr");
		assertEquals(View.INVISIBLE, host.view("textMem").getVisibility());

		host = settings(host, "rbKeyPlus").tap("btn7", "btnMemAdd", "btnC2AC");
		assertEquals("MRC", host.text("btnMemRead"));
		// On the plus keypad, MRC recalls 7 on the first tap and clears memory on the second,
		// which hides the mark.
		assertEquals("7", host.tap("btnMemRead").result());
		host.tap("btnMemRead");
		assertEquals("", host.activity.calc.memory);
		assertEquals(View.INVISIBLE, host.view("textMem").getVisibility());
	}

	@Test
	public void statusLineShowsFormatRoundingDigitsAndSteps() {
		Host host = Host.agreed();
		assertEquals("US/JP1/UK", host.text("textRegion"));
		assertEquals("5/4", host.text("textRound"));
		assertEquals(View.INVISIBLE, host.view("textHistory").getVisibility());
		assertEquals(View.INVISIBLE, host.view("textSub").getVisibility());
		host.tap("btn1", "btnAdd", "btn2", "btnEQ");
		// After 1 + 2 =, the history count reads 4steps and textSub appears.
		assertEquals("4steps", host.text("textHistory"));
		assertEquals(View.VISIBLE, host.view("textSub").getVisibility());
		settings(host, "rbRoundCut", "rbDigitsA");
		assertEquals("CUT", host.text("textRound"));
		assertEquals("A", host.text("textDigits"));
	}

	@Test
	public void settingsAreSavedAndApplied() {
		Host host = settings(Host.agreed(), "rbRoundCut", "rbDigits0", "rbKeySimple", "rbDivCharColon",
				"rbKeyVibrateOn", "rbStayAwakeOn", "rbRotateLand", "rbInputOrder2");
		Settings saved = new Settings(host.activity).load();
		// The saved values are zero-based indices: the cut radio saves 2, and the second input
		// order saves 1.
		assertEquals(2, saved.roundingMode);
		assertEquals(0, saved.digitCount);
		assertEquals("simple", saved.keyType);
		assertEquals(":", saved.divChar);
		assertTrue(saved.clickFeedback);
		assertTrue(saved.keepScreenOn);
		assertEquals("land", saved.rotation);
		assertEquals(1, saved.inputOrder);

		assertNotNull(host.view("btnC2AC"));
		assertEquals(":", host.text("btnDiv"));
		// With no decimals and cutting, 10 : 4 = 2.5 shows as 2; the division key shows the chosen
		// colon.
		assertEquals("2", host.tap("btn1", "btn0", "btnDiv", "btn4", "btnEQ").result());
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
		// Vibration feedback lasts 20 ms per tap.
		assertEquals(20, shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void darkThemeRebuildsTheScreen() {
		// Picking the dark theme rebuilds the screen at once, with the settings screen still open,
		// and saves the theme without OK.
		Host host = Host.agreed().tap("btnSetting", "rbKeyThemeDark");
		assertNotNull(host.view("screenSetting"));
		View main = ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0xFF263238, ((ColorDrawable) main.getBackground()).getColor());
		assertEquals("dark", new Settings(host.activity).load().theme);
	}

	@Test
	public void privacyPolicyAndStorePage() {
		Host host = Host.agreed().tap("btnSetting", "btnPrivacyPolicy");
		assertNotNull(host.view("thirdButton"));
		// thirdButton closes the privacy dialog; txtPr opens the store page with an ACTION_VIEW
		// intent.
		host.tap("thirdButton", "txtPr");
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.garririx.clipboardlogger", intent.getDataString());
	}

	@Test
	public void formatPanelChangesGroupingAndDecimalSeparator() {
		Host host = Host.agreed().tap("btnSetting", "btnFormat");
		View overlay = host.view("faceOverwrap");
		assertEquals(View.VISIBLE, overlay.getVisibility());
		((RadioGroup) host.view("optFormat")).getChildAt(1).performClick();
		host.settle();
		// Radio 1 picks Indian grouping, which closes the overlay and relabels the format button.
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals("(India) 12,34,567.12345", host.text("btnFormat"));
		host.tap("btnOkSettingPort", "btn1", "btn2", "btn3", "btn4", "btn5", "btn6", "btn7");
		// The entry goes on after OK and is shown with Indian grouping.
		assertEquals("12,34,567", host.result());

		host.tap("btnSetting", "btnFormat");
		((RadioGroup) host.view("optFormat")).getChildAt(2).performClick();
		host.tap("btnOkSettingPort", "btnDot", "btn5");
		// Radio 2 groups with dots and uses a comma as the point, so the dot key shows a comma and
		// appending 5 gives 1.234.567,5.
		assertEquals("1.234.567,5", host.result());
		assertEquals(",", host.text("btnDot"));
	}

	@Test
	public void aTwoLineTextIsAsWideAsItsLongestLine() {
		LcBtn display = (LcBtn) Host.agreed().tap("btn1", "btn2", "btnAdd", "btn3").view("textResult");
		// UNSPECIFIED lets the view take its natural width.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		display.measure(unspecified, unspecified);
		int twoLines = display.getMeasuredWidth(), longest = 0;
		for (String line : display.getText().split("\n")) {
			display.setText(line);
			display.measure(unspecified, unspecified);
			longest = Math.max(longest, display.getMeasuredWidth());
		}
		// The two-line display is as wide as its wider line, not the sum of both lines.
		assertEquals(longest, twoLines);
	}
}
