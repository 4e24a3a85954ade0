/*
 * Holds the calculator's settings: number display format, rounding, key layout, theme, screen
 * options, input order, division sign and four tax rate slots. New instances start with defaults;
 * load() replaces them from a packed settings file, or else from older SharedPreferences keys with
 * old values renamed, and save() clears those preferences and writes the file. serialize and
 * deserialize share one PackedList layout of 11 scalar fields followed by three fields per tax
 * slot, which is also how settings are saved within each history step.
 */
package jp.garririx.AtCalculator;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.storage.KeyValueFile;

/**
 * アプリの設定情報を扱います。
 *	・設定ファイルのロード/セーブ
 *	・設定値の安全な取得
 * また、指定要素のクローンの生成なども行います。
 */
public class Settings
{
	/**	定義済みの計算式表示形式 */
	public class NumberFormat
	{
		/**
		 * name and example are display text; the other four fields give the grouping sizes and
		 * separator characters of the format.
		 */
		public String name = "";
		public int integerGrouping = 3; // 整数部の桁区切り
		public int fractionGrouping = 3; // 小数部の桁区切り
		public String groupSeparator = ","; // 桁区切り文字
		public String decimalSeparator = "."; // 小数点文字
		public String example = "";

		public NumberFormat(final String name,
				final int integerGrouping,
				final int fractionGrouping,
				final String groupSeparator,
				final String decimalSeparator,
				final String example)
		{
			this.name=name;
			this.integerGrouping=integerGrouping;
			this.fractionGrouping=fractionGrouping;
			this.groupSeparator=groupSeparator;
			this.decimalSeparator=decimalSeparator;
			this.example=example;
		}
	}

	/**	任意の消費税率の設定値 */
	public class TaxRate
	{
		/**
		 * The rate is kept as text; a new slot starts at "0" with rounding 1 and digits -1.
		 */
		public String rate = "";
		public int rounding = 1;
		public int digits = -1;

		public TaxRate()
		{
			rate = "0";
			rounding = 1;
			digits = -1;
		}
	}

	private MainActivity activity;

	private String settingsFileName = "setting.pack";

	/**
	 * Index into formats; the getFormat*, getDecimalSeparator and getNumberFormat methods read
	 * formats[displayMode] without a range check.
	 */
	public int displayMode = 0;
	public int roundingMode = 1;
	public int digitCount = -1;
	public String keyType = "";
	public String theme = "";
	public boolean clickFeedback = false;
	public boolean keepScreenOn = false;
	public String rotation = "";

	/**
	 * 0 makes joinWithAt put the second text first.
	 */
	public int inputOrder = 0;
	public String divChar = "/";
	/**
	 * Selects the taxRates slot that the getTax* and setTax* methods use; selectTaxIndex sets it
	 * to 0–3.
	 */
	public int taxIndex = 0;
	public TaxRate[] taxRates;

	/**
	 * Stored settings keep displayMode as a position in this array, so the order of the six
	 * formats must stay fixed.
	 */
	public final NumberFormat[] formats = { //
	new NumberFormat("US/JP1/UK", 3, 3, ",", ".", "(US/JP1/UK) 1,234,567.12345"),
			new NumberFormat("India", 3, 2, ",", ".", "(India) 12,34,567.12345"),
			new NumberFormat("Eu1", 3, 3, ".", ",", "(Eu1) 1.234.567,12345"), new NumberFormat("Eu2", 3, 3, " ", ",",
					"(Eu2) 1 234 567,12345"), new NumberFormat("JP2",
							4, 4, ",", ".", "(JP2) 123,4567.12345"), new NumberFormat("SI", 3, 3, " ", ".",
									"(SI) 1 234 567.12345") //
	};

	public boolean simpleKeys = false;

	/**
	 * コンストラクタ
	 * 
	 * @param acc
	 */
	public Settings(final MainActivity acc)
	{
		super();

		activity=acc;

		displayMode=0;
		roundingMode=1;
		digitCount=-1;
		keyType=activity.getString(R.string.tagKeytypeBasic);
		theme=activity.getString(R.string.tagThemeGreen);
		clickFeedback=false;
		keepScreenOn=false;
		rotation=activity.getString(R.string.tagRotateAuto);

		inputOrder=0;
		divChar="/";
		taxRates=new TaxRate[4];
		for(int i=0;i<taxRates.length;i++) taxRates[i]=new TaxRate();

		// Simple keys are the default when the ClientTypeCode dimension resource is 0; load() then
		// uses the simple key type as the preference default.
		simpleKeys=acc.getResources().getDimension(R.dimen.ClientTypeCode)==0f;
	}

	/**
	 * Maps an internal key name to its label; the division key shows the chosen divChar, and
	 * unknown names give "".
	 */
	public String getKeyLabel(final String keyname)
	{
		switch(keyname)
		{
			case "%":{
				return "%";
			}
			case "CLR":{
				return "C";
			}
			case "+":{
				return "\uff0b";// "＋";
			}
			case "-":{
				return "\uff0d";// "－";
			}
			case "\u00d7":{
				return "\u00d7";// "×";
			}
			case "\u00f7":{
				return divChar;
			}
			case "=":{
				return "\uff1d";// "＝";
			}
			case "+TAX":{
				return activity.getString(R.string.strAddTax);
			}
			case "-TAX":{
				return activity.getString(R.string.strDelTax);
			}
			case "M+":{
				return "M+";
			}
			case "M-":{
				return "M-";
			}
			case "MC":{
				return "MC";
			}
			case "MR":{
				return "MR";
			}
			case "RT":{
				return "\u221a";
			}
		}
		return "";
	}

	/**
	 * インスタンスを構築
	 */
	public static Settings deserialize(final MainActivity act,final String data)
	{
		Settings newInst=new Settings(act);

		PackedList splDt=PackedList.parse(data);
		// With four tax slots the packed data must hold 4*3+11 = 23 fields; any other count
		// returns the defaults unchanged.
		if(splDt.size()!=newInst.taxRates.length*3+11) return newInst;

		//	ワークを抜き出す
		newInst.displayMode=splDt.getIntAt(0);
		newInst.roundingMode=splDt.nextInt();
		newInst.digitCount=splDt.nextInt();
		newInst.keyType=splDt.nextString();
		newInst.theme=splDt.nextString();
		newInst.clickFeedback=splDt.nextBoolean();
		newInst.keepScreenOn=splDt.nextBoolean();
		newInst.rotation=splDt.nextString();
		newInst.inputOrder=splDt.nextInt();
		newInst.divChar=splDt.nextString();
		newInst.taxIndex=splDt.nextInt();
		for(int j=0;j<newInst.taxRates.length;j++)
		{
			newInst.taxRates[j].rate=splDt.nextString();
			newInst.taxRates[j].rounding=splDt.nextInt();
			newInst.taxRates[j].digits=splDt.nextInt();
		}

		return newInst;
	}

	/**
	 * 自身の値を引数の値で置き換えます。
	 * 
	 * @param src
	 */
	public void copyFrom(final Settings src)
	{
		// Values are copied into this instance's own TaxRate objects, so the two instances never
		// share slots; formats, simpleKeys and activity are not copied.
		this.displayMode=src.displayMode;
		this.roundingMode=src.roundingMode;
		this.digitCount=src.digitCount;
		this.keyType=src.keyType;
		this.theme=src.theme;
		this.clickFeedback=src.clickFeedback;
		this.keepScreenOn=src.keepScreenOn;
		this.rotation=src.rotation;
		this.inputOrder=src.inputOrder;
		this.divChar=src.divChar;
		this.taxIndex=src.taxIndex;
		for(int i=0;i<this.taxRates.length;i++)
		{
			this.taxRates[i].rate=src.taxRates[i].rate;
			this.taxRates[i].rounding=src.taxRates[i].rounding;
			this.taxRates[i].digits=src.taxRates[i].digits;
		}
	}

	@Override
	public Settings clone()
	{
		// Starts from a fresh instance with defaults, then takes over every value that copyFrom
		// copies.
		Settings copy=new Settings(activity);
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * 設定値を行区切り付きの文字列として、直列化します。
	 */
	public String serialize()
	{
		// The order here must match deserialize field for field.
		PackedList workDt=new PackedList()
				.addInt(this.displayMode)
				.addInt(this.roundingMode)
				.addInt(this.digitCount)
				.addString(this.keyType)
				.addString(this.theme)
				.addBoolean(this.clickFeedback)
				.addBoolean(this.keepScreenOn)
				.addString(this.rotation)
				.addInt(this.inputOrder)
				.addString(this.divChar)
				.addInt(this.taxIndex);
		for(int i=0;i<this.taxRates.length;i++)
		{
			workDt
					.addString(this.taxRates[i].rate)
					.addInt(this.taxRates[i].rounding)
					.addInt(this.taxRates[i].digits);
		}

		// The default "\1" delimiter differs from the "\2" that HistoryEntry uses, so this string
		// can be nested in a history entry.
		return workDt.join();
	}

	public String joinWithAt(final String txt1,final String txt2)
	{
		// With txt1 "3" and txt2 "100", inputOrder 0 gives "100 @ 3" and any other value gives "3
		// @ 100"; a null or empty txt2 returns "3".
		return (txt2==null||txt2.equals(""))?txt1
				:(inputOrder==0)?(txt2+" @ "+txt1):(txt1+" @ "+txt2);
	}

	public String getFormatExample()
	{
		return formats[displayMode].example;
	}

	public String getFormatName()
	{
		return formats[displayMode].name;
	}

	public String getDecimalSeparator()
	{
		return formats[displayMode].decimalSeparator;
	}

	public NumberFormat getNumberFormat()
	{
		return formats[displayMode];
	}

	public String getTaxLabel(final int id)
	{
		// The slot letter, a newline and the rate with "%", e.g. id 1 with rate "8" gives "B\n8%";
		// ids outside 0–3 give "".
		return (id<0||id>=taxRates.length)?""
				:(("ABCD").charAt(id)+"\n"+taxRates[id].rate+"%");
	}

	public int getTaxDigit()
	{
		return taxRates[taxIndex].digits;
	}

	public String getTaxRate()
	{
		return taxRates[taxIndex].rate;
	}

	public String getTaxRateText()
	{
		// An empty rate is shown as "0%".
		return taxRates[taxIndex].rate.equals("")?"0%":(taxRates[taxIndex].rate+"%");
	}

	public int getTaxRounding()
	{
		return taxRates[taxIndex].rounding;
	}

	/**
	 * - 外部設定ファイルからの読取り
	 * - SharedPrefrencesからの読取り
	 */
	public Settings load()
	{

		// Stays true unless the file loads with version 1 and exactly one line.
		boolean standardLoad=true;

		/** 設定ファイルからの設定情報の読込み */
		KeyValueFile kvf=new KeyValueFile(activity);
		if(kvf.load(settingsFileName))
		{
			if(kvf.getVersion()==1&&kvf.getLines().length==1)
			{
				// deserialize inside applyString falls back to defaults when the field count is
				// wrong, so a malformed file line still counts as a file load.
				this.applyString(kvf.getLines()[0]);
				standardLoad=false;
			}
		}

		/** Preferencesからの設定情報の読込み */
		if(standardLoad)
		{
			final String dflt1=activity.getString(R.string.tagKeytypeBasic);
			final String dflt2=activity.getString(R.string.tagKeytypeSimple);

			final SharedPreferences shPref=PreferenceManager.getDefaultSharedPreferences(activity);

			// The preference defaults are not the constructor's defaults: digitCount 4,
			// keepScreenOn true and tax digits 0.
			displayMode=shPref.getInt("SwHyoji",0);
			roundingMode=shPref.getInt("SwRounding",1);
			digitCount=shPref.getInt("SwDigit",4);
			keyType=shPref.getString("SwKeytype",(simpleKeys?dflt2:dflt1));
			// The older key names SwSkin and SwKeepScreen take priority when present over SwTheme
			// and SwStayAwake.
			theme=shPref.getString(shPref.contains("SwSkin")?"SwSkin":"SwTheme",activity.getString(R.string.tagThemeGreen));
			clickFeedback=shPref.getBoolean("SwClick",false);
			keepScreenOn=shPref.getBoolean(shPref.contains("SwKeepScreen")?"SwKeepScreen":"SwStayAwake",true);
			rotation=shPref.getString("SwRotate",activity.getString(R.string.tagRotateAuto));
			inputOrder=shPref.getInt("SwInputOrder",0);
			divChar=shPref.getString("SwDivChar","/");
			taxIndex=shPref.getInt("TaxIndex",0);
			for(int i=0;i<taxRates.length;i++)
			{
				taxRates[i].rate=shPref.getString("SwTaxRate"+i,"0");
				taxRates[i].rounding=shPref.getInt("SwTaxRounding"+i,1);
				taxRates[i].digits=shPref.getInt("SwTaxDigit"+i,0);
			}
		}

		//	互換性対応
		if(standardLoad)
		{
			//	旧初期値が入っていた場合、新初期値に置き換える
			if(theme.equals(activity.getString(R.string.OLD_tagSkinDay))){
				theme=activity.getString(R.string.tagThemeGreen);
			}
			if(theme.equals(activity.getString(R.string.OLD_tagSkinNight))){
				theme=activity.getString(R.string.tagThemeDark);
			}
			if(keyType.equals(activity.getString(R.string.OLD_tagKeytypeAdder))){
				keyType=activity.getString(R.string.tagKeytypeSimple);
			}
		}

		return this;
	}

	/**
	 * インスタンスの値を置き換えます。
	 * 他の設定ファイルからの読込み等のために使用します。
	 * 
	 * @param dataPackStr
	 */
	public void applyString(final String dataPackStr)
	{
		// Null or empty input leaves every value as it is.
		if(dataPackStr!=null&&!dataPackStr.equals(""))
		{
			copyFrom(deserialize(activity, dataPackStr));
		}
	}

	/**
	 * - SharedPrefrencesの設定の削除
	 * - 外部設定ファイルへの保存
	 */
	public void save()
	{
		/** 以前に設定情報保存のために使っていたPreferencesの設定は削除する。 */
		SharedPreferences shPref=PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit=shPref.edit();
		// clear() removes every key in the default preferences, and commit() writes the change
		// synchronously before the file is saved.
		edit.clear().commit();

		KeyValueFile kvf=new KeyValueFile(activity);
		// Version 1 is the only version that load() accepts.
		kvf.save(settingsFileName, 1, this.serialize());
	}

	/**
	 * 選択されている税率設定のインデックスを引数の値に従って変更します。<br>
	 * 引数の値がA,B,C,D以外なら、動作しません。
	 * 
	 * @param indexStr
	 */
	public void selectTaxIndex(final String indexStr)
	{
		// A string other than "A" to "D" matches no slot and leaves taxIndex unchanged.
		for(int i=0;i<4;i++)
		{
			if(indexStr.equals(""+"ABCD".charAt(i)))
			{
				taxIndex=i;
			}
		}
	}

	/**
	 * The three setters write to the slot that taxIndex currently selects.
	 */
	public void setTaxDigit(final int digit)
	{
		taxRates[taxIndex].digits=digit;
	}

	public void setTaxRate(final String rate)
	{
		taxRates[taxIndex].rate=rate;
	}

	public void setTaxRounding(final int round)
	{
		taxRates[taxIndex].rounding=round;
	}
}
