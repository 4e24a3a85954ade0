/*
 * Tests the list screen opened by tapping textResult, which shows each step of the calculation in
 * listRireki with a key column and a number column. Helpers read rows as text, click rows and read
 * the clipboard. The tests cover undo, correction by replaying the steps, copying, and the step
 * list surviving serialize and parse.
 */
package jp.garririx.AtCalculator;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

	private static ListView list(Host host) {
		return (ListView) host.view("listRireki");
	}

	/** The row as the list shows it: its key column and its number column. */
	private static String row(Host host, int position) {
		View row = list(host).getChildAt(position);
		LcBtn key = row.findViewById(R.id.textCmd);
		// The key column appears, in brackets, only when it is visible, as in [%] ＋ 10.
		return (key.getVisibility() == View.VISIBLE ? "[" + key.getText() + "] " : "") + ((LcBtn) row.findViewById(R.id.textNum)).getText();
	}

	private static void select(Host host, int position) {
		ListView list = list(host);
		// The position is passed as the row id too.
		list.performItemClick(list.getChildAt(position), position, position);
		host.settle();
	}

	private static String clipboard(Host host) {
		ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the current clip; with no clip, this throws.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void reviewListsTheStepsWithTheTotalUnderlined() {
		Host host = Host.agreed().tap("btn1", "btn2", "btn3", "btn4", "btnAdd", "btn5", "btnEQ", "textResult");
		assertEquals(3, list(host).getCount());
		assertEquals("1,234", row(host, 0));
		assertEquals("＋ 5", row(host, 1));
		// The first row is the first number with no operator, each following row is an operator
		// with its operand, and the last row is the total with ＝.
		assertEquals("＝ 1,239", row(host, 2));
		LcBtn total = list(host).getChildAt(2).findViewById(R.id.textNum);
		assertTrue((total.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		assertEquals(View.VISIBLE, list(host).getChildAt(2).findViewById(R.id.btnUndo).getVisibility());
		// Only the total row shows the undo button.
		assertEquals(View.GONE, list(host).getChildAt(1).findViewById(R.id.btnUndo).getVisibility());

		host.tap("btnCloseCorrectPort");
		assertNotNull(host.view("keyMainPad"));
		assertEquals("1,239", host.result());
	}

	@Test
	public void aRebuildWhileTypingGoesOnAfterTheLastStep() {
		Host host = Host.agreed().tap("btn1", "btnAdd", "btn2", "btnEQ", "btn5", "textResult");
		RowList rows = host.activity.reviewAdapter.history;
		int count = rows.size();
		rows.rebuild(host.activity);
		host.settle();
		// Rebuilding on the same activity gives as many rows as before.
		assertEquals(count, rows.size());
	}

	@Test
	public void memoryAndTaxKeysShowInTheKeyColumn() {
		// A 10% tax rate is set first: 1000 plus 100 of tax makes 1,100, which M+ then adds to
		// memory.
		Host host = Host.agreed().tap("btnTax", "btnTaxRate", "btnSub1", "btnSub0", "btnSubTaxOk", "btnTaxClosePort");
		host.tap("btn1", "btn0", "btn0", "btn0", "btnTax", "btnAddTaxPort", "btnMemAdd", "textResult");
		assertEquals("[TAX] 1,000", row(host, 0));
		assertEquals("+ [TAX 10% = 100]", row(host, 1));
		assertEquals("[M+] = 1,100", row(host, 2));
	}

	@Test
	public void undoStepsBackAndTheListFollows() {
		Host host = Host.agreed().tap("btn1", "btn2", "btnAdd", "btn3", "btnEQ", "btnStep");
		assertEquals("12\n＋3", host.result());
		// btnStep goes back one step at a time: first to 12 + 3, then to 12.
		assertEquals("12", host.tap("btnStep").result());
		host.tap("btnAdd", "btn1", "btnEQ", "textResult");
		assertEquals(3, list(host).getCount());
		list(host).getChildAt(2).findViewById(R.id.btnUndo).performClick();
		host.settle();
		// Undo on the last row removes it and leaves 12 + 1 pending.
		assertEquals(2, list(host).getCount());
		assertEquals("＋ 1", row(host, 1));
		assertEquals("12\n＋1", host.tap("btnCloseCorrectPort").result());
	}

	@Test
	public void correctionReplaysTheSteps() {
		Host host = Host.agreed().tap("btn1", "btn2", "btnAdd", "btn3", "btnEQ", "textResult");
		assertEquals(View.INVISIBLE, host.view("btnEditCorrectPort").getVisibility());
		select(host, 2);
		// The edit button stays hidden for the total row and shows for an entered number.
		assertEquals(View.INVISIBLE, host.view("btnEditCorrectPort").getVisibility());
		select(host, 0);
		assertEquals(View.VISIBLE, host.view("btnEditCorrectPort").getVisibility());

		host.tap("btnEditCorrectPort");
		assertEquals("12", host.text("txtEdit"));
		// Typing 20 replaces 12 in the edit field.
		host.tap("btnSub2", "btnSub0");
		// performClick is used instead of tap, so the in-progress toast can be read before settle
		// finishes the replay; afterwards 20 + 3 = 23.
		host.view("btnSubCorrectOk").performClick();
		assertEquals(host.activity.getString(R.string.msgInProgress), host.text("toastMessage"));
		host.settle();
		assertNull(host.view("toastMessage"));
		assertEquals(View.GONE, host.view("faceOverwrap").getVisibility());
		assertEquals("20", row(host, 0));
		assertEquals("＝ 23", row(host, 2));
		assertEquals("23", host.tap("btnCloseCorrectPort").result());
	}

	@Test
	public void copyMenuPutsTextsOnTheClipboard() {
		Host host = Host.agreed().tap("btn1", "btn2", "btn3", "btn4", "btnAdd", "btn5", "btnEQ", "textResult", "btnEditCopyPort");
		assertEquals(View.VISIBLE, host.view("faceOverwrap").getVisibility());
		// With no row selected, the copy commands for a selected row are hidden.
		assertEquals(View.GONE, host.view("commandSelected").getVisibility());
		host.tap("btnCopyLastFormatted");
		assertEquals("1,239", clipboard(host));
		assertEquals(View.GONE, host.view("faceOverwrap").getVisibility());
		assertEquals("1239", clipboard(host.tap("btnEditCopyPort", "btnCopyLastUnformatted")));
		// The all-rows text puts a space in the key column of the first row.
		assertEquals(" 1,234\n＋ 5\n＝ 1,239", clipboard(host.tap("btnEditCopyPort", "btnCopyAllReviewsFormatted")));
		assertEquals(" 1234\n＋ 5\n＝ 1239", clipboard(host.tap("btnEditCopyPort", "btnCopyAllReviewsUnformatted")));

		select(host, 0);
		host.tap("btnEditCopyPort");
		assertEquals(View.VISIBLE, host.view("commandSelected").getVisibility());
		assertEquals("1,234", clipboard(host.tap("btnCopySelectedFormatted")));
		assertEquals("1234", clipboard(host.tap("btnEditCopyPort", "btnCopySelectedUnformatted")));
		host.tap("btnEditCopyPort", "btnCopyClosePort");
		assertEquals(View.GONE, host.view("faceOverwrap").getVisibility());
	}

	@Test
	public void percentRowsShowTheKeyAndTheResult() {
		Host host = Host.agreed().tap("btn2", "btn0", "btn0", "btnAdd", "btn1", "btn0", "btnPer", "textResult");
		assertEquals(3, list(host).getCount());
		assertEquals("[%] ＋ 10", row(host, 1));
		// The % row shows its key, and the total row uses =.
		assertEquals("= 220", row(host, 2));
	}

	@Test
	public void historySurvivesSerialisation() {
		Host host = Host.agreed().tap("btnSetting", "rbRoundCut", "rbKeyFull", "btnOkSettingPort", "btn3", "btnAt", "btn4", "btnAdd", "btn5", "btnEQ");
		HistoryData copy = new HistoryData(host.activity);
		// serialize then parse rebuilds every entry with equal text, calc state and settings.
		copy.parse(host.activity.stepList.serialize());
		assertEquals(host.activity.stepList.size(), copy.size());
		for (int i = 0; i < copy.size(); i++) {
			HistoryEntry a = host.activity.stepList.get(i), b = copy.get(i);
			assertEquals(a.text, b.text);
			assertEquals(a.calcState.saveState(), b.calcState.saveState());
			assertEquals(a.settings.serialize(), b.settings.serialize());
		}
		// The entry 3 @ 4 is stored as 4@3, and each entry keeps the cut rounding mode 2.
		assertEquals("4@3", copy.get(0).text);
		assertEquals(2, copy.get(0).settings.roundingMode);
	}
}
