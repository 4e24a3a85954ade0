/*
 * Reuses LcBtn's attribute reading, measuring and drawing unchanged, under another type.
 */
package jp.garririx.AtCalculator;

import android.content.Context;
import android.util.AttributeSet;

public class LcLbl extends LcBtn{

	public LcLbl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
