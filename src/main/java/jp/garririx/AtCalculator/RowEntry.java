/*
 * Holds one row of the calculation review: labels for the key and memory columns, the position of
 * the number input, and the row kind, history step and engine its value comes from. The two text
 * methods build that value either grouped for display or plain for copying.
 */
package jp.garririx.AtCalculator;

import java.math.BigDecimal;

import app.storage.DecimalUtils;

// 表示用の構造体
public class RowEntry {
  // コマンド文字列, メモリ文字列, 行番号
  String command = "", memoryKey = "";
  /**
   * Position of the number-input step shown in the row, or -1 when the row shows none.
   */
  int index = -1;

  public boolean hasIndex() { return index >= 0; }

  // 行の表示文字列をキャッシュしておく
  private String cachedText = "",
                 cachedCopyText = "";

  /**
   * Edit rows format the step's own input with that step's engine state, and Nrt rows show the
   * source engine's display. Tax rows show the rise in multiplyPending from the step's state to
   * the source's, negated for -TAX, with the tax rate; e.g. 1000 before and 1100 after shows 100.
   * Any other kind formats the step text.
   */
  public String getDisplayText() {
    // キャッシュがあればそれを返す
    if( ! cachedText.equals("") )
      return cachedText;

    // キャッシュがなければ生成する
    switch( kind ) {
    case None:
      return "";
    case Edit:
      return item.calcState.formatGroupedSplit(item.text);
    case Nrt:
      return source.getFormattedDisplay();
    case Tax:

      BigDecimal preScreen
        = DecimalUtils.parseDecimal(item.calcState.multiplyPending());
      BigDecimal postScreen
        = DecimalUtils.parseDecimal(source.multiplyPending()).subtract(preScreen);

      if( "-TAX".equals(item.text) )
        postScreen = postScreen.negate();

      return "["+taxLabel+" "+ item.settings.getTaxRate() + "% = "
              + source.formatGroupedSplit(postScreen.toPlainString()) + "]";
    default:
      return item.calcState.formatGroupedSplit(item.text);
    }
  }

  /**
   * Same cases as getDisplayText, using the ungrouped formatSplit and the raw display.
   */
  public String getCopyText() {
    // キャッシュがあればそれを返す
    if( ! cachedCopyText.equals("") )
      return cachedCopyText;

    // キャッシュがなければ生成する
    switch( kind ) {
    case None:
      return "";
    case Edit:
      return item.calcState.formatSplit(item.text);
    case Nrt:
      return source.getDisplay();
    case Tax:
      BigDecimal preScreen
        = DecimalUtils.parseDecimal(item.calcState.multiplyPending());
      BigDecimal postScreen
        = DecimalUtils.parseDecimal(source.multiplyPending()).subtract(preScreen);

      if( "-TAX".equals(item.text) )
        postScreen = postScreen.negate();

      return "["+taxLabel+" " + item.settings.getTaxRate() + "% = "
        + source.formatSplit(postScreen.toPlainString())
        + "]";
    default:
      return item.calcState.formatSplit(item.text);
    }
  }

  // 行に表示する内容があるかを調べる
  public boolean hasContent() {
    // The trailing row (sourceIndex -2) counts as content even when every other field is empty.
    return ! command.equals("")
           | kind != RowList.RowKind.None
           | ! memoryKey.equals("")
           | index >= 0
           | sourceIndex == -2;
  }

  // 元になった履歴の位置(-2は末尾の行)
  int sourceIndex = -1;

  // 元になった履歴の項目
  HistoryEntry item = null;

  // 計算結果の取得元
  CalculatorEngine source = null;

  String taxLabel = "";

  RowList.RowKind kind = RowList.RowKind.None;
  boolean isTotal = false;

  public RowEntry() {
    cachedText = "";
    cachedCopyText = "";
  }

  public boolean isSeparator() {
    return kind != RowList.RowKind.None 
        | sourceIndex == -2;
  }

}
