/*
 * Holds one recorded step: its input text together with the calculator engine and settings that
 * belong to it. An entry is either built from live objects or from a packed string that load()
 * unpacks on first use, with fields split by "\2" in the same order toSaveString writes them.
 */
package jp.garririx.AtCalculator;

import app.storage.DecimalUtils;

/**
 * アプリの開始・復帰時に履歴などの情報を復元するためのクラスです。
 * ・遅延ロード対応
 */
public class HistoryEntry
{
	public String text="";
	public CalculatorEngine calcState;
	public Settings settings;

	/**
	 * false only for entries made from a packed string, until load() has unpacked them.
	 */
	private boolean loaded=true;
	private String pendingData="";

	public HistoryEntry(final String text,final CalculatorEngine calcState,final Settings settings){
		this.text=text;
		this.calcState=calcState;
		this.settings=settings;
	}
	
	public HistoryEntry(final String dt)
	{
		loaded = false;
		pendingData = dt;
	}

	public boolean isNumberInput()
	{
		return DecimalUtils.isNumericOrRatio(this.text);
	}

	public synchronized HistoryEntry load(final MainActivity activity)
	{
		//	遅延ロード対応
		//	　遅延ロードが発生した時点で初めて実データが展開される
		if(!pendingData.equals(""))
		{
			String dt=pendingData;
			// The pending string is cleared before parsing, so later calls skip the unpacking;
			// synchronized keeps two threads from both unpacking it.
			pendingData="";
			PackedList splDt=PackedList.parseWith(dt, "\2");
			// The fields are read as text, then engine state, then settings, mirroring
			// toSaveString.
			text=splDt.getStringAt(0);
			calcState=CalculatorEngine.restore(activity, splDt.nextString());
			settings=Settings.deserialize(activity, splDt.nextString());
			loaded=true;
		}

		//	別スレッドで復元処理されている場合、その処理の完了を待つ。
		while(!loaded){}

		return this;
	}

	/**	PackedListを使ってデータを文字列に直列化する */
	public String toSaveString()
	{
		PackedList workDt=new PackedList();
		workDt.addString(text);
		workDt.addString(calcState.saveState());
		workDt.addString(settings.serialize());
		//	PackedListのデータを文字列化する
		return workDt.join("\2");
	}
}
