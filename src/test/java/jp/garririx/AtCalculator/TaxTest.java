/*
 * Drives the tax panel and its sub keypad through Host taps, then checks labels, radio buttons and
 * the Settings loaded back from storage. setRate is the shared path for a rate: open the sub
 * keypad, type, confirm. Slots keep their own rate, rounding and digits, and the last test calls
 * CalculatorEngine directly to pin how each rounding mode and digit count shape the tax.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaxTest {

	/** Opens the rate's sub keypad, types the keys and confirms. */
	private static Host setRate(Host host, String... keys) {
		return host.tap("btnTaxRate").tap(keys).tap("btnSubTaxOk");
	}

	@Test
	public void eachSlotKeepsItsOwnRateRoundingAndDigits() {
		Host host = Host.agreed().tap("btnTax");
		assertEquals(View.VISIBLE, host.view("TaxPort").getVisibility());
		assertEquals(View.GONE, host.view("TaxLand").getVisibility());
		host.tap("rbTaxB");
		setRate(host, "btnSub8").tap("rbTaxRoundCut", "rbTaxDigits2");
		assertEquals("8%", host.text("btnTaxRate"));
		assertEquals("B\n8%", host.text("rbTaxB"));

		host.tap("rbTaxC");
		setRate(host, "btnSub1", "btnSub0").tap("rbTaxRoundUp", "btnTaxClosePort");
		Settings saved = new Settings(host.activity).load();
		// taxIndex 2 is slot C, the one left selected; taxRates[1] is slot B, where rbTaxRoundCut
		// stored rounding 2, while rbTaxRoundUp on C stored 0.
		assertEquals(2, saved.taxIndex);
		assertEquals("8", saved.taxRates[1].rate);
		assertEquals(2, saved.taxRates[1].rounding);
		assertEquals(2, saved.taxRates[1].digits);
		assertEquals("10", saved.taxRates[2].rate);
		assertEquals(0, saved.taxRates[2].rounding);

		host.tap("btnTax", "rbTaxB");
		assertEquals("8%", host.text("btnTaxRate"));
		assertTrue(((RadioButton) host.view("rbTaxRoundCut")).isChecked());
		assertTrue(((RadioButton) host.view("rbTaxDigits2")).isChecked());
	}

	@Test
	public void limitedEntryCapsTheRate() {
		Host host = Host.agreed().tap("btnTax", "btnTaxRate", "btnSub1", "btnSub2", "btnSub3", "btnSub4", "btnSub5");
		// Typing 1 to 5 shows 10,000 rather than 12,345, and after the dot only four decimals are
		// kept, so 1.23456 confirms as 1.2345%.
		assertEquals("10,000", host.text("txtEdit"));
		host.tap("btnSubC", "btnSub1", "btnSubDot", "btnSub2", "btnSub3", "btnSub4", "btnSub5", "btnSub6", "btnSubTaxOk");
		assertEquals("1.2345%", host.text("btnTaxRate"));
	}

	@Test
	public void addAndRemoveTax() {
		Host host = Host.agreed().tap("btnTax");
		// 1,000 plus 10% gives 1,100, and taking the tax off 1,100 gives 1,000 again.
		setRate(host, "btnSub1", "btnSub0").tap("btnTaxClosePort", "btn1", "btn0", "btn0", "btn0", "btnTax", "btnAddTaxPort");
		assertNotNull(host.view("btn1"));
		assertEquals("1,100", host.result());
		host.tap("btnAC", "btn1", "btn1", "btn0", "btn0", "btnTax", "btnDelTaxPort");
		assertEquals("1,000", host.result());

		// Rounding up to 0 digits: 105 at 10% is 10.5, raised to 11, so 116.
		host.tap("btnTax", "rbTaxRoundUp", "rbTaxDigits0", "btnTaxClosePort", "btnAC", "btn1", "btn0", "btn5", "btnTax", "btnAddTaxPort");
		assertEquals("116", host.result());
	}

	@Test
	public void cancelKeepsTheRate() {
		Host host = Host.agreed().tap("btnTax");
		setRate(host, "btnSub5");
		// Cancel hides faceOverwrap and drops the typed 9, so both the label and the stored rate
		// stay 5.
		host.tap("btnTaxRate", "btnSub9", "btnSubCancel");
		assertEquals(View.GONE, host.view("faceOverwrap").getVisibility());
		assertEquals("5%", host.text("btnTaxRate"));
		host.tap("btnTaxClosePort");
		assertEquals("5", new Settings(host.activity).load().getTaxRate());
	}

	@Test
	public void taxRoundingAtEachDigitCount() {
		MainActivity app = Host.agreed().activity;
		app.settings.setTaxRate("10");
		// 123.45 at 10% is a tax of 12.345.
		String[][] expected = {
			{ "136.45", "135.45", "135.45" },
			{ "135.85", "135.75", "135.75" },
			{ "135.80", "135.80", "135.79" },
			{ "135.795", "135.795", "135.795" },
		};
		// Rounding 0 rounds up, 1 rounds half up and 2 cuts: at 2 digits the tax 12.345 becomes
		// 12.35, 12.35 and 12.34; at 3 digits nothing is lost.
		for (int digits = 0; digits < expected.length; digits++) {
			for (int rounding = 0; rounding < 3; rounding++) {
				app.settings.setTaxDigit(digits);
				app.settings.setTaxRounding(rounding);
				app.calc.clear(CalculatorEngine.ClearMode.All);
				app.calc.enterValue("123.45");
				app.calc.input("+TAX");
				assertEquals(digits + "/" + rounding, expected[digits][rounding], app.calc.display);
			}
		}
		// Digit count -1 leaves the tax unrounded at 12.345, and -TAX takes 135.795 back to
		// 123.45, compared without trailing zeros.
		app.settings.setTaxDigit(-1);
		app.calc.clear(CalculatorEngine.ClearMode.All);
		app.calc.enterValue("123.45");
		app.calc.input("+TAX");
		assertEquals("135.795", app.calc.display);
		app.calc.input("-TAX");
		assertEquals("123.45", new java.math.BigDecimal(app.calc.display).stripTrailingZeros().toPlainString());
	}
}
