/*
 * Stores a version number on the first line of a file in the app's private storage and keeps the
 * remaining lines as text. load resets version to -1 and lines to empty before reading, so a
 * failed read leaves those values. save replaces the file with the version, a newline and one
 * line. Both methods report failure by returning false after printing the stack trace.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads and writes a private file holding a version number followed by lines of text.
 */
public class KeyValueFile {
	
	private Activity activity;
	/**
	 * This stays 0 until load runs.
	 */
	private int version       = 0;
	private String[] lines;
	
	
	public KeyValueFile(Activity activity) {
		this.activity = activity;
	}
	
	
	public String[] getLines() { return lines; }
	public int getVersion()    { return version; }
	
	
	public boolean load(String fileName) {
        version = -1;
        lines = new String[0];
        try {
        	FileInputStream stream = activity.openFileInput(fileName);
            // The whole file is read into one buffer sized by available().
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            // Trailing empty strings are kept, so "1\nT" gives version 1 and ["T"], and "1\n"
            // gives version 1 and [""].
            String[] parts = new String(data).split("\n", -1);
            // Text with no newline, such as "1", is rejected.
            if (parts.length < 2) return false;
            // A first line that is not an integer sets version to -1, yet load still returns true.
            version = DecimalUtils.parseIntOr(parts[0], -1);
            lines = new String[parts.length - 1];
            for (int i = 0; i < lines.length; i++) lines[i] = parts[1 + i];
            return true;
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	return false;
        }
    }
	
	
	public boolean save(String fileName, int version, String line) {
		// String.getBytes here and new String(data) in load both use the platform default charset.
		byte[] bytes = (String.valueOf(version) + "\n" + line).getBytes();
        try {
        	// MODE_PRIVATE replaces any existing content.
        	FileOutputStream stream = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
        	stream.write(bytes);
        	stream.close();
        	return true;
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	return false;
        }
	}
}
