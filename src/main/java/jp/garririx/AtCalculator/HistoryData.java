package jp.garririx.AtCalculator;

import android.os.Handler;

import java.util.ArrayList;

import app.storage.DecimalUtils;
import app.storage.KeyValueFile;

// 履歴を格納する
public class HistoryData extends ArrayList<HistoryEntry>
  implements Runnable {

  public MainActivity act;

  public HistoryData(MainActivity caller) {
    this.act = caller;
  }

  private Handler handler;
  private Thread loader;

  private volatile boolean loaded = true;
  public boolean isLoading() {
    return loader != null && loader.isAlive();
  }

  public boolean hasIndex(int pos) {
    return pos < size();
  }

  private void joinLoader() {
    try {
      // スレッドが生きていたら結合する
      if( loader != null
       && loader.isAlive() )
        loader.join();

      loader = null;
    } catch(Exception e) {
      DecimalUtils.noOp("ListRirekiData",e.getMessage());
    }
  }

  @Override
  public void clear() {
    running=false;
    joinLoader();
    super.clear();
  }

  @Override
  public HistoryEntry get(int pos) {
    // 充填中は待つ
    while( ! loaded );

    // 範囲外は取得しない
    HistoryEntry h = null;
    if( 0 <= pos && pos < size() ) {
      h = super.get(pos);
      h.load(act);
    }
    return h;
  }

  // サイズがゼロでなければ、値をかえす
  public HistoryEntry getLastItem() {
    return 0 < size() ? get(size()-1) : null;
  }

  public void startLoad(String stepCount) {
    // 利用者選択によってロードを行うかが決まる
    if( DecimalUtils.parseInt(stepCount) == 0 )
      return;

    // 履歴のロード操作
    handler = new Handler();
    running = true;
    loader = new Thread(this);
    loader.start();
  }

  public boolean hasItems() {
    return 0 < size();
  }

  public HistoryEntry popLast() {
    return size() > 0 ? remove(size()-1) : null;
  }

  private String fileName = "rireki.pack";

  private volatile boolean running = true;

  public void parse(String dat) {
    // 履歴を先読みする
    if( dat != null
    &&  ! dat.equals("") ) {
      int c=0;

      // 充填が完了しているかのフラグを管理する
      loaded = false;

      // 履歴をクリアする
      super.clear();

      // 履歴をサイズ分だけ読み込む
      PackedList p = PackedList.parseWith(dat,"\u0003");

      // 登録する
      for( int i=0; i<p.size(); i++ )
        add(new HistoryEntry(p.nextString()));

      // 充填を完了する
      loaded = true;

      // 優先度を下げて各項目を先読みする
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST );
      while( running && c < size() ) {
        get(c);
        c++;
      }
    }
  }

  public String serialize() {
    PackedList p = new PackedList();
    for( int i=0; i<size(); i++ ) {
      p.addString(get(i).toSaveString());
    }
    return p.join("\u0003");
  }


  public void save() {
    KeyValueFile kvf = new KeyValueFile(act);
    kvf.save(fileName,1,serialize());
  }

  @Override
  public void run() {
    KeyValueFile kvf = new KeyValueFile(act);
    String s = "";

    // ファイルがある場合に限り、読み込みを行う
    if( kvf.load(fileName) && 1 <= kvf.getVersion() )
      s = kvf.getLines()[0];

    parse(s);
    running = false;
    handler.post(new Runnable() {
      @Override
      public void run() {
        act.updateDisplay();
      }
    });
  }

}
