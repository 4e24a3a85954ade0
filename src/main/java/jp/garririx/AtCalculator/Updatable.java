package jp.garririx.AtCalculator;

// 表示更新用Interface
interface Updatable {
  // 対象パネルの表示状態を更新する
  public void refresh();
}
