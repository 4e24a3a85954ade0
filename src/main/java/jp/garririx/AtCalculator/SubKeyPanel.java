/*
 * Shows a small keypad over the main screen for editing one value, either the current tax rate or
 * the text of the history step selected in reviewAdapter. The value goes into a private
 * CalculatorEngine; key clicks are passed to that engine and the edit line is redrawn after each
 * one. show() picks the layout by mode and screen orientation, hide() empties the overlay, and
 * getStateString() returns the engine's current token as the edited result.
 */
package jp.garririx.AtCalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 各種サブキー画面とそのロジックを提供します。
 *	サブキーによる履歴項目の修正・税率選択の機能を実現しています。
 */
public class SubKeyPanel implements Updatable, View.OnClickListener {
	private MainActivity activity;
	private CalculatorEngine state;

	private int[][] subKeysLayoutIds = {
		{	R.layout.layout_subkey_tax_port,
			R.layout.layout_subkey_tax_land,
		}, {
			R.layout.layout_subkey_correct_port,
			R.layout.layout_subkey_correct_land,
		}
	};

	public SubKeyPanel(final MainActivity act, final boolean isLimited) {
		super();
		activity = act;
		state = new CalculatorEngine(act);
		// Outside limited mode the seed is the step at the selected history index, so a history
		// row must be selected before the panel is built.
		state.parseOperand(isLimited ? act.settings.getTaxRate() : act.stepList
				.get(act.reviewAdapter.getSelectedStepIndex()).text);
		state.replaceDisplay = true;
		// The engine starts in input state with the limited-entry flag taken from the panel mode.
		state.state = CalculatorEngine.CalcState.StateInp;
		state.limitEntry=isLimited;
	}

	@Override
	public void refresh() {
		show();
	}

	public void hide() {
		ViewGroup panel = activity.findViewById(R.id.faceOverwrap);
		panel.removeAllViews();
		panel.setVisibility(View.GONE);
	}

	public String getStateString()
	{
		return state.getCurrentToken();
	}

	public void show() {
		ViewGroup panel = activity.findViewById(R.id.faceOverwrap);
		// Row 0 holds the tax layouts and row 1 the correction layouts; column 0 is portrait and
		// column 1 is landscape.
		int idx1=state.limitEntry ? 0 : 1;
		int idx2=activity.portrait ? 0 : 1;
		// Old keys are removed first so that repeated show() calls do not stack layouts; inflating
		// with the panel as root attaches the new layout to it.
		panel.removeAllViews();
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(subKeysLayoutIds[idx1][idx2], panel);
		LcBtn btnSubDot = v.findViewById(R.id.btnSubDot);
		// The dot key's label follows the decimal separator of the current number format.
		btnSubDot.setText(activity.settings.getDecimalSeparator());
		updateEditText();
		panel.setVisibility(View.VISIBLE);
	}

	public void updateEditText()
	{
		LcBtn hText = activity.findViewById(R.id.faceOverwrap).findViewById(R.id.txtEdit);
		// After hide() the panel holds no views, so the edit text can be missing and is then
		// skipped.
		if (hText != null)
		{
			hText.setText(state.getHistoryText());
		}
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId())
		{
			case R.id.btnSub0:
			case R.id.btnSub00:
			case R.id.btnSub1:
			case R.id.btnSub2:
			case R.id.btnSub3:
			case R.id.btnSub4:
			case R.id.btnSub5:
			case R.id.btnSub6:
			case R.id.btnSub7:
			case R.id.btnSub8:
			case R.id.btnSub9:
			case R.id.btnSubDot:
			case R.id.btnSubAt:
			case R.id.btnSubSign: {
				activity.vibrate();
				// Each key's tag string is the input passed to the engine; digits, dot, "@" and
				// sign go through enterValue, while the clear key goes through onKey.
				state.enterValue(v.getTag().toString());
				updateEditText();
				return;
			}
			case R.id.btnSubC: {
				activity.vibrate();
				state.onKey(v.getTag().toString(), false);
				updateEditText();
				return;
			}
		}
	}

}
