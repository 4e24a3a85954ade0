/*
 * Keeps an ordered list of strings that is split from or joined into one string with a delimiter,
 * "\1" by default. Values go in as text through typed add methods (int, "T"/"F" booleans, enum
 * ordinals) and come out through typed getters. Each get*At call moves a shared cursor, so next*
 * calls read the element after the last one read, e.g. parse("5\1T") gives getIntAt(0)=5 and then
 * nextBoolean()=true. Reads outside the list return false, 0, "" or the first enum constant.
 */
package jp.garririx.AtCalculator;

import app.storage.DecimalUtils;

import java.util.ArrayList;

/**
 * 配列形式のパックされたデータをあつかうクラス。
 * 行区切りなどの区切り文字によって連続した文字列を
 * 分割・連結した配列を取り扱う。
 */

public class PackedList
{
	private ArrayList<String> items;
	/**
	 * -1 makes the first next* call read index 0.
	 */
	private int cursor = -1;

	public static PackedList parse(final String packed)
	{
		return parseWith(packed, "\1");
	}

	public static PackedList parseWith(final String packed, final String delimiter)
	{
		PackedList result = new PackedList();
		// Null or empty input yields an empty list, whose join() returns "" again.
		if (packed == null || packed.equals(""))
		{
			return result;
		}
		String[] splList = DecimalUtils.split(delimiter, packed);
		for (int i = 0; i < splList.length; i++)
		{
			result.items.add(splList[i]);
		}
		return result;
	}

	public Boolean getBooleanAt(final int index)
	{	cursor = index;
		// Only the exact string "T" reads as true.
		return (items.size() == 0 || index < 0 || index >= items.size() ? false
				: (items.get(index).equals("T") ? true : false));
	}

	public boolean nextBoolean()
	{
		return getBooleanAt(++cursor);
	}

	public <E extends Enum<E>> E getEnumAt(final int index, final Class<E> enumClass)
	{
		cursor = index;
		E[] items = enumClass.getEnumConstants();
		// The stored value is taken as an ordinal of enumClass.
		return (this.items.size() == 0 || index < 0 || index >= this.items.size() ? items[0]
				: items[DecimalUtils.parseInt(this.items.get(index))]);
	}

	public <E extends Enum<E>> E nextEnum(final Class<E> enumClass)
	{
		return getEnumAt(++cursor, enumClass);
	}

	public int nextInt()
	{
		return getIntAt(++cursor);
	}

	public int getIntAt(final int index)
	{
		cursor = index;
		return (items.size() == 0 || index < 0 || index >= items.size() ? 0
				: DecimalUtils.parseInt(items.get(index)));
	}

	public String nextString()
	{
		return getStringAt(++cursor);
	}

	public String getStringAt(final int index)
	{
		cursor = index;
		return (items.size() == 0 || index < 0 || index >= items.size() ? ""
				: items.get(index));
	}

	public String join()
	{
		return join("\1");
	}

	public String join(final String delimiter)
	{
		// An empty list joins to ""; otherwise the delimiter goes only between items.
		String[] joinList = items.toArray(new String[0]);
		if (joinList.length == 0)
		{
			return "";
		}
		StringBuilder buf = new StringBuilder(joinList[0]);
		for (int i = 1; i < joinList.length; i++)
		{
			buf.append(delimiter).append(joinList[i]);
		}
		return buf.toString();
	}

	public PackedList()
	{
		cursor = -1;
		items = new ArrayList<String>();
	}

	public PackedList addInt(final int value)
	{
		items.add(Integer.toString(value));
		return this;
	}

	public PackedList addBoolean(final Boolean value)
	{
		items.add(value ? "T" : "F");
		return this;
	}

	public <E extends Enum<E>> PackedList addEnum(final Enum<E> value)
	{
		items.add(Integer.toString(value.ordinal()));
		return this;
	}

	public PackedList addString(final String value)
	{
		items.add(value);
		return this;
	}

	public int size()
	{
		return items.size();
	}

}
