/*
 * Holds a list of booleans as "T" and "F" strings, serialized joined by tabs. Values are read by
 * index, or in order through next, which shares a cursor with getFlag.
 */
package app.storage;

import java.util.ArrayList;

public class FlagList {
	
	/**
	 * The cursor starts at -1 so the first next reads index 0. getFlag moves it, so next after
	 * getFlag(3) reads index 4.
	 */
	private int index              = -1;
	private ArrayList<String> flags = new ArrayList<String>();
	
	
	public static FlagList parse(String line) {
		return parseWithSeparator(line, "\t");
	}
	
	
	public static FlagList parseWithSeparator(String line, String separator) {
		FlagList fl = new FlagList();
		if (line != null && !line.equals("")) {
			String[] parts = DecimalUtils.split(separator, line);
			for (int i = 0; i < parts.length; i++) fl.flags.add(parts[i]);
		}
		return fl;
	}
	
	
	public Boolean getFlag(int index) {
		this.index = index;
		if (flags.size() == 0 || index < 0 || index >= flags.size())
			return false;
		return flags.get(index).equals("T");
	}
	
	
	public boolean next() {
		return getFlag(++index);
	}
	
	
	public String serialize() {
		return join("\t");
	}
	
	
	public String join(String separator) {
		String[] array = flags.toArray(new String[0]);
		if (array.length == 0) return "";
		StringBuilder b = new StringBuilder(array[0]);
		for (int i = 1; i < array.length; i++) {
			b.append(separator);
			b.append(array[i]);
		}
		return b.toString();
	}
	
	
	public void add(Boolean b) { flags.add(b ? "T" : "F"); }
}
