/*
 * Turns the step history into review rows incrementally. rebuild keeps rows already built,
 * dropping the trailing row and any row past the history. It then walks only the remaining steps,
 * gathering key labels and values into RowEntry objects that commitRow appends once they have
 * content, and a live-value row may close the list. rebuild, clear and run all lock the list, so
 * the text thread started by rebuild walks the rows only after rebuild returns.
 */
package jp.garririx.AtCalculator;

import java.util.ArrayList;

  class RowList extends ArrayList<RowEntry> implements Runnable {
    private MainActivity act;

    enum RowKind {
      None,   // empty row
      Edit,   // number input
      Nrt,    // calculated value
      Tax     // tax amount
    }

    /**
     * Uses the next step's engine state. With no next step, it is pendingCalc once input is
     * entered, and calc otherwise.
     */
    private CalculatorEngine resolveSource(int i) {
      CalculatorEngine target = act.calc;
      if( act.stepList.hasIndex(i+1) )
        target = act.stepList.get(i+1).calcState;
      else
        if( act.calc.entered )
          target = act.pendingCalc;
      return target;
    }

    /**
     * Appends the row only if it has content, stamps it with step i and returns a fresh row; an
     * empty row comes back unchanged, so it is never appended.
     */
    private RowEntry commitRow(RowEntry destination, int i) {
      if( destination.hasContent() ) {
        destination.sourceIndex = i;
        add(destination);
        destination = new RowEntry();
      }
      return destination;
    }

    public synchronized void rebuild(MainActivity caller) {
      act=caller;

      // nullify(見えないDummy要素)を排除する
      while( size() > 0 && get(size()-1).sourceIndex == -2 )
        remove( size()-1 );

      // 必要であればExtra(出番がない要素)を排除する
      while( size() > 0 && get(size()-1).sourceIndex >= act.stepList.size() )
        remove( size()-1 );

      // 再構築に備える
      RowEntry rowNow = new RowEntry();
      // Resumes after the last kept row, e.g. a last sourceIndex of 5 restarts at step 6; with no
      // rows it starts at 0.
      int rebuildAt = size() > 0 ? get(size()-1).sourceIndex+1 : 0;

      // 履歴全体を反映させる
      for( int i=rebuildAt; i<act.stepList.size(); i++ ){

        // 処理対象の内容を用意する
        HistoryEntry step = act.stepList.get(i);
        CalculatorEngine source = resolveSource(i);

        // その処理対象内容に応じて処理を変化させる
        if( step.isNumberInput() ) {
          // 数字の場合を優先する
          if( rowNow.kind != RowKind.None )
            rowNow = commitRow(rowNow, i);

          // A row holding only an operator label still has kind None, so the number joins it, and
          // an operator followed by a number gives one row; a row that already holds a value is
          // committed first.
          rowNow.item  = step;
          rowNow.kind  = RowKind.Edit;
          rowNow.index = i;
        } else if( CalculatorEngine.isArithmeticOp(step.text) ) {
          // 算術演算子の場合
          rowNow = commitRow(rowNow, i);
          rowNow.command = act.settings.getKeyLabel(step.text);
        } else if( step.text.equals("=") ) {
          // 等号の場合
          rowNow = commitRow(rowNow, i);
          rowNow.command = act.settings.getKeyLabel(step.text);
          rowNow.isTotal = true;
          rowNow.source = source;
          rowNow.kind = RowKind.Nrt;
        } else if( step.text.equals("+TAX")
           ||      step.text.equals("-TAX") ) {
          // 税計算の場合
          String sign = step.text.equals("+TAX") ? "+" : "-";
          // The tax key label ends the current row; the step then yields a Tax row with the signed
          // amount and an open "=" row for the result.
          String taxLabel = rowNow.memoryKey = act.getString(R.string.strKeyTax);
          rowNow = commitRow(rowNow, i);

          // 税額の行を追加する
          rowNow.taxLabel = taxLabel;
          rowNow.command = sign;
          rowNow.item = step;
          rowNow.source = source;
          rowNow.kind = RowKind.Tax;

          rowNow = commitRow(rowNow, i);
          rowNow.command = "=";
          rowNow.source = source;
          rowNow.kind = RowKind.Nrt;
        } else if( step.text.equals("M+")
                || step.text.equals("M-")
                || step.text.equals("MC") ) {
          // M+/M-/MCの場合
          // その後のレコードの出力前に吐き出してしまう
          rowNow.memoryKey = act.settings.getKeyLabel(step.text);
          rowNow = commitRow(rowNow,i);
        } else {
          // その他のキーの場合
          rowNow.memoryKey = act.settings.getKeyLabel(step.text);
          rowNow = commitRow(rowNow, i);
          if( step.text.equals("%") )
            rowNow.command = "=";
          rowNow.source = source;
          rowNow.kind = RowKind.Nrt;
        }
      }

      // 現在の計算値を末尾の行に反映する
      if( act.calc.entered || ! act.stepList.hasItems() ) {
        // Reached when input is entered or the history is empty: an open row with a value is
        // committed under the last step, and the row then shows the live engine.
        if( rowNow.kind != RowKind.None )
          rowNow = commitRow(rowNow, act.stepList.size()-1);
        rowNow.kind   = RowKind.Nrt;
        rowNow.source = act.calc;
      }
      // Stamped -2 only if it has content, so the next rebuild removes it first and builds it
      // again.
      commitRow(rowNow,-2);

      // 表示文字列を別スレッドで事前に生成する
      new Thread(this).start();
    }

    /** Rows are dropped under the lock that the text thread of the last rebuild reads them with. */
    @Override
    public synchronized void clear() {
      super.clear();
    }

    @Override
    public synchronized void run() {
      for( int i=0; i<size(); i++ ) {
        RowEntry row = get(i);
        row.getDisplayText();
        row.getCopyText();
      }
    }
  }
