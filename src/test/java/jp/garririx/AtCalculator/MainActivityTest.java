/*
 * Checks the first start: the consent dialog shows, agreeing adds one visible AdView to divAd, and
 * declining finishes the activity. Consent is saved, so a second Host in the same test starts
 * without the dialog.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.consent.ConsentForm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartAsksForConsentAndAgreeingStartsTheBanner() {
		Host host = new Host();
		assertNotNull(host.view("thirdButton"));
		assertEquals("0", host.result());
		// Turning the device before consent loads no banner.
		assertEquals(0, ((ViewGroup) host.rotate("land").rotate("port").view("divAd")).getChildCount());

		host.tap("thirdButton");
		assertNull(host.view("thirdButton"));
		assertTrue(new ConsentForm(host.activity).isAgreed());
		ViewGroup ad = (ViewGroup) host.view("divAd");
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, ad.getVisibility());

		// The second activity reads the saved agreement: it shows no dialog and adds the banner at
		// once.
		Host second = new Host();
		assertNull(second.view("thirdButton"));
		assertEquals(1, ((ViewGroup) second.view("divAd")).getChildCount());
	}

	@Test
	public void disagreeingFinishesTheApp() {
		Host host = new Host();
		host.tap("firstButton");
		// firstButton declines, so the activity finishes and nothing is saved as agreed.
		assertTrue(host.activity.isFinishing());
		assertFalse(new ConsentForm(host.activity).isAgreed());
	}
}
