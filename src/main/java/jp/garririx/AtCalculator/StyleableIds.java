/*
 * Lists the attributes LcBtn reads; getIndex returns positions in IDS, so the order here must
 * match LcBtn's case numbers 0 to 9.
 */
package jp.garririx.AtCalculator;

public final class StyleableIds {
  public static final int[] IDS = {
    android.R.attr.textSize,
    android.R.attr.typeface,
    android.R.attr.textStyle,
    android.R.attr.textColor,
    android.R.attr.text,
    android.R.attr.lineSpacingExtra,
    android.R.attr.lineSpacingMultiplier,
    android.R.attr.fontFamily,
    2130837545, // align
    2130837794, // shrink
  };
}
