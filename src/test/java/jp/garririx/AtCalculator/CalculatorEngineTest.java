/*
 * Drives the activity's CalculatorEngine directly, without the keypad: run sends each key to
 * enterValue or input, and result reads the plain display. One engine serves a whole test, so each
 * check starts from the state the previous one left unless clear(All) resets it. Settings are
 * changed on app.settings before keys are fed.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorEngineTest {

	private MainActivity app;

	@Before
	public void start() {
		app = Host.agreed().activity;
		// Under -1, 1 ÷ 3 shows nineteen 3s, so results are not cut to a digit count unless a test
		// sets one.
		app.settings.digitCount = -1;
	}

	/** Feeds numbers through enterValue and commands through input, as MainActivity.onClick does. */
	private CalculatorEngine run(String... keys) {
		CalculatorEngine calc = app.calc;
		for (String key : keys) {
			// Whole entries such as 1.001, and SIGN, BS and @, go to enterValue; operators, =, %
			// and CLR go to input.
			if (key.matches("[0-9.]+|SIGN|BS|@")) calc.enterValue(key);
			else calc.input(key);
		}
		return calc;
	}

	private String result(String... keys) {
		return run(keys).getDisplay();
	}

	@Test
	public void chainedCalculationRunsLeftToRight() {
		// 2 + 3 × 4 gives 20, not 14, because each operator applies to the running total; the next
		// check goes on from that 20 to 19.
		assertEquals("20", result("2", "+", "3", "×", "4", "="));
		// An operator on a result goes on from it.
		assertEquals("19", result("-", "1", "="));
	}

	@Test
	public void constantCalculationRepeatsTheLastOperation() {
		// Addition repeats the added number on a new entry: 10 + 3 = 13. Multiplication keeps the
		// first operand: 3 × 4 = 12.
		assertEquals("13", result("5", "+", "3", "=", "10", "="));
		assertEquals("12", result("3", "×", "5", "=", "4", "="));
		app.calc.clear(CalculatorEngine.ClearMode.All);
		// A second = repeats on the result: 15 × 3 = 45 and 8 + 3 = 11.
		assertEquals("45", result("3", "×", "5", "=", "="));
		app.calc.clear(CalculatorEngine.ClearMode.All);
		assertEquals("11", result("5", "+", "3", "=", "="));
	}

	@Test
	public void percentKinds() {
		// 200 + 10% adds 20 and - 10% takes 20 away; × 10% gives 20; ÷ 200% halves 50 to 25; ÷ 0%
		// is an error.
		assertEquals("220", result("200", "+", "10", "%"));
		assertEquals("180", result("200", "-", "10", "%"));
		assertEquals("20", result("200", "×", "10", "%"));
		assertEquals("25", result("50", "÷", "200", "%"));
		assertEquals(CalculatorEngine.CalcState.StateError, run("50", "÷", "0", "%").state);
	}

	@Test
	public void roundingModesAndDigitCounts() {
		app.settings.digitCount = 2;
		String[] expected = { "0.67", "0.67", "0.66" };
		for (int mode = 0; mode < 3; mode++) {
			app.settings.roundingMode = mode;
			app.calc.clear(CalculatorEngine.ClearMode.All);
			// 2 ÷ 3 to two places: modes 0 and 1 round up to 0.67, and mode 2 cuts to 0.66.
			assertEquals(expected[mode], result("2", "÷", "3", "="));
		}
		app.settings.roundingMode = 0;
		app.calc.clear(CalculatorEngine.ClearMode.All);
		assertEquals("0.34", result("1.001", "÷", "3", "="));
		app.settings.digitCount = 0;
		app.calc.clear(CalculatorEngine.ClearMode.All);
		// With no decimals, 1.5 shows as 2 under mode 0.
		assertEquals("2", result("3", "÷", "2", "="));
		app.settings.digitCount = 4;
		app.calc.clear(CalculatorEngine.ClearMode.All);
		assertEquals("1.6667", result("5", "÷", "3", "="));
		app.settings.digitCount = -1;
		app.calc.clear(CalculatorEngine.ClearMode.All);
		assertEquals("0.3333333333333333333", result("1", "÷", "3", "="));
	}

	@Test
	public void centsModeReadsWholeEntriesAsCents() {
		app.settings.digitCount = -2;
		// -2 reads a whole entry as cents: 12345 is 123.45, and the next 5 is 0.05, giving 123.50.
		// An entry with a point, such as 1.5, is read as it stands.
		assertEquals("123.45", result("12345", "+"));
		assertEquals("123.50", result("5", "="));
		app.calc.clear(CalculatorEngine.ClearMode.All);
		assertEquals("1.57", result("1.5", "+", "7", "="));
		app.calc.clear(CalculatorEngine.ClearMode.All);
		// The sign counts as no digit.
		assertEquals("-0.05", result("5", "SIGN", "="));
		app.calc.clear(CalculatorEngine.ClearMode.All);
		// Only an adding chain reads cents.
		assertEquals("1200", result("12", "×", "100", "="));
	}

	@Test
	public void errorAndOverflowAreSticky() {
		CalculatorEngine calc = run("1", "÷", "0", "=");
		assertEquals(CalculatorEngine.CalcState.StateError, calc.state);
		// After an error, CLR and BS leave StateError; only clear(All) ends it.
		run("5", "+", "2", "=", "CLR", "BS");
		assertEquals(CalculatorEngine.CalcState.StateError, calc.state);
		calc.clear(CalculatorEngine.ClearMode.All);
		assertEquals("7", result("5", "+", "2", "="));

		calc = run("99999999999", "×", "99999999999", "=");
		assertEquals(CalculatorEngine.CalcState.StateOver, calc.state);
		run("+", "1", "=");
		assertEquals(CalculatorEngine.CalcState.StateOver, calc.state);
		// Unlike an error, overflow ends with CLR.
		calc.input("CLR");
		assertEquals(CalculatorEngine.CalcState.StateInp, calc.state);
	}

	@Test
	public void groupingOfEachFormat() {
		String[] expected = { "-1,234,567", "-12,34,567", "-1.234.567", "-1 234 567", "-123,4567", "-1 234 567" };
		for (int mode = 0; mode < expected.length; mode++) {
			app.settings.displayMode = mode;
			// Modes 0 to 5 group -1234567 by threes with commas, in the Indian style, with dots,
			// with spaces, by fours, and with spaces again.
			assertEquals(expected[mode], app.calc.formatGrouped("-1234567"));
		}
		app.settings.displayMode = 2;
		// In mode 2 a point entered as a dot shows as a comma; getDisplay adds no grouping.
		assertEquals("12.345,5", run("12345.5").getFormattedDisplay());
		assertEquals("12345,5", app.calc.getDisplay());
	}
}
