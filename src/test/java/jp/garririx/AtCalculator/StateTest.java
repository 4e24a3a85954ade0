/*
 * Checks under Robolectric that calculator state, settings and screens outlive a restart or a
 * rotation. Each test drives a Host through taps, reads back what it wrote, then builds a second
 * Host on the same app files to see what a fresh start restores. data.pack is read in both its
 * version 1 and version 2 layouts, and older preference keys and an older consent file are taken
 * over at start.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.KeyValueFile;

@RunWith(RobolectricTestRunner.class)
public class StateTest {

	@Test
	public void savedStateComesBackOnTheNextStart() {
		// 12 + 3 = 15 goes into memory with M+, then ×4 is left pending; the next start must
		// restore both, so = there gives 15 × 4 = 60.
		Host host = Host.agreed().tap("btn1", "btn2", "btnAdd", "btn3", "btnEQ", "btnMemAdd", "btnMul", "btn4");
		// Saving the instance state is what writes data.pack; in version 2 its third line holds 6,
		// the same count the history shows after the restart.
		host.controller.saveInstanceState(new Bundle());
		KeyValueFile data = new KeyValueFile(host.activity);
		assertTrue(data.load("data.pack"));
		assertEquals(2, data.getVersion());
		assertEquals("6", data.getLines()[2]);

		Host next = new Host();
		assertEquals("15\n×4", next.result());
		assertEquals("15", next.activity.calc.memory);
		assertEquals(View.VISIBLE, next.view("textMem").getVisibility());
		assertEquals(6, next.activity.stepList.size());
		assertEquals("6steps", next.text("textHistory"));
		assertEquals("60", next.tap("btnEQ").result());
	}

	@Test
	public void versionOneDataFileHoldsTheStepsInline() {
		// Writes the version 1 layout by hand, with engine state, pending state and the serialized
		// steps inline, so the start below must still read 7 + 8 and give 15.
		Host host = Host.agreed().tap("btn7", "btnAdd", "btn8");
		String steps = host.activity.stepList.serialize();
		new KeyValueFile(host.activity).save("data.pack", 1,
				host.activity.calc.saveState() + "\n" + host.activity.pendingCalc.saveState() + "\n" + steps);

		Host next = new Host();
		assertEquals("7\n＋8", next.result());
		assertEquals(2, next.activity.stepList.size());
		assertEquals("15", next.tap("btnEQ").result());
	}

	@Test
	public void olderPreferencesAndConsentFileAreTakenOver() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Old values are mapped, not copied: night is read back as the theme dark and adder as the
		// key type simple.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("SwHyoji", 1).putString("SwSkin", "night").putString("SwKeytype", "adder")
				.putInt("SwDigit", 2).putString("SwTaxRate0", "8").putInt("SwTaxRounding0", 2).commit();
		// A version 1 sonota.pack with the single line T is enough for a start to write
		// consentinfo.pack and not show thirdButton.
		Files.write(new File(app.getFilesDir(), "sonota.pack").toPath(), "1\nT".getBytes());

		Host host = new Host();
		assertNull(host.view("thirdButton"));
		assertTrue(new File(app.getFilesDir(), "consentinfo.pack").exists());
		Settings settings = host.activity.settings;
		assertEquals(1, settings.displayMode);
		assertEquals("dark", settings.theme);
		assertEquals("simple", settings.keyType);
		assertEquals(2, settings.digitCount);
		assertEquals("8", settings.getTaxRate());
		assertEquals(2, settings.getTaxRounding());
		assertNotNull(host.view("btnC2AC"));
		assertEquals("India", host.text("textRegion"));
	}

	@Test
	public void settingsSurviveARestart() {
		Host host = Host.agreed().tap("btnSetting", "rbKeyFull", "rbDigits3", "rbDivCharColon", "btnOkSettingPort");
		// OK leaves the default preferences empty, yet the next Host still shows full keys, 3
		// digits and the colon.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getAll().isEmpty());
		Host next = new Host();
		assertNotNull(next.view("btnAt"));
		assertEquals("3", next.text("textDigits"));
		assertEquals(":", next.text("btnDiv"));
	}

	@Test
	public void rotationSwitchesLayoutsAndKeepsTheScreen() {
		Host host = Host.agreed().rotate("land");
		assertSame(host.view("btnC").getParent(), host.view("btnMemClr").getParent());
		ViewGroup ad = (ViewGroup) host.view("divAd");
		// Kept to check that turning back to portrait puts a new banner in divAd, which still
		// holds only one child.
		View banner = ad.getChildAt(0);

		host.tap("btnTax");
		assertEquals(View.VISIBLE, host.view("TaxLand").getVisibility());
		assertEquals(View.GONE, host.view("TaxPort").getVisibility());
		host.tap("btnTaxRate").rotate("port");
		assertNotNull(host.view("btnSubTaxOk"));
		assertEquals(View.VISIBLE, host.view("TaxPort").getVisibility());
		assertNotSame(banner, ad.getChildAt(0));
		assertEquals(1, ad.getChildCount());

		// Settings opened in portrait stay open across the turn, with only the landscape OK button
		// shown.
		host.tap("btnSubCancel", "btnTaxClosePort", "btnSetting").rotate("land");
		assertNotNull(host.view("screenSetting"));
		assertEquals(View.VISIBLE, host.view("btnOkSettingLand").getVisibility());
		assertEquals(View.GONE, host.view("btnOkSettingPort").getVisibility());

		// = then a tap on textResult opens the history; its btnRireki button follows the
		// orientation.
		host.tap("btnOkSettingLand", "btn1", "btnEQ", "textResult");
		assertEquals(View.VISIBLE, host.view("btnRirekiLand").getVisibility());
		host.rotate("port");
		assertEquals(View.VISIBLE, host.view("btnRirekiPort").getVisibility());
		assertEquals(View.GONE, host.view("btnRirekiLand").getVisibility());
		// The rows still take a tap after the turn.
		ListView list = (ListView) host.view("listRireki");
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, host.view("btnEditCorrectPort").getVisibility());
	}
}
