// Build step: makes R and the resource package with Debian's aapt, for the compiler and Robolectric.
// Why it exists: Maven puts no AAR on a class path and has no aapt step, and Debian's aapt aborts
// with "First type is not attr!" unless attr is type 1, while the code's fixed ids put anim at type 1
// (DialogAnimations) and attr at type 2 (StyleableIds). So res/values/public.xml pins the anims at
// 0x7f02.... and the attrs at 0x7f01...., and this step swaps type ids 1 and 2 of package 0x7f
// afterwards, in the package's resources.arsc, its compiled XML files and the generated R.java files.
// Run by Maven as: java build/Resources.java <target dir>
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * main runs its steps in a fixed order: aapt builds the R sources and the package, then swapApk
 * and the R.java rewrite exchange type ids 1 and 2 in both, and last a config file names the
 * finished package for Robolectric. The swaps read aapt's output, so they can't run before it.
 */
public class Resources {

	/**
	 * Passed to aapt with -I, so android: references in the app's and the libraries' resources
	 * resolve against the framework package at this fixed path.
	 */
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	public static void main(String[] args) throws Exception {
		Path target = Paths.get(args[0]).toAbsolutePath();
		Path classes = target.resolve("classes"), gen = target.resolve("generated-sources/aapt");
		Path apk = target.resolve("resources.ap_");
		Files.createDirectories(classes);
		Files.createDirectories(gen);

		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
		List<String> packages = new ArrayList<>();
		// target/aars must already exist; if it is missing, listFiles gives null and the sort
		// below throws before aapt runs.
		File[] aars = target.resolve("aars").toFile().listFiles();
		// Sorting by file name fixes the order of the library -S directories and of
		// --extra-packages from run to run, since listFiles promises no order.
		Arrays.sort(aars);
		for (File aar : aars) {
			Path out = target.resolve("aar-res").resolve(aar.getName());
			try (ZipFile zip = new ZipFile(aar)) {
				for (ZipEntry e : Collections.list(zip.entries())) {
					if (e.isDirectory()) continue;
					// Library classes go straight into target/classes for the compiler; library
					// resources go under aar-res/<aar name>/res, so each AAR keeps its own tree.
					if (e.getName().equals("classes.jar")) unzip(zip.getInputStream(e), classes);
					else if (e.getName().startsWith("res/")) copy(zip.getInputStream(e), out.resolve(e.getName()));
					else if (e.getName().equals("AndroidManifest.xml")) {
						// The AAR manifest is read as text and only the first package attribute is
						// taken; an AAR without one adds no R package.
						Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
						if (m.find()) packages.add(m.group(1));
					}
				}
			}
			// Only AARs that had res/ entries add an -S, in sorted order after the app's own
			// src/main/res.
			if (Files.isDirectory(out.resolve("res"))) { cmd.add("-S"); cmd.add(out.resolve("res").toString()); }
		}
		// --extra-packages makes aapt write an R.java for every library package beside the app's
		// own; with no library packages the joined string is empty.
		cmd.addAll(List.of("-A", "src/main/assets", "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
				"--extra-packages", String.join(":", packages)));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// inheritIO sends aapt's messages to the build output; a nonzero exit stops the build
		// before any file is rewritten.
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

		// The binary ids and the R.java constants the code is compiled against must get the same
		// 1↔2 exchange, so both rewrites always run together.
		swapApk(apk);
		try (var files = Files.walk(gen)) {
			// 0x7f0X is a placeholder, so ids moved to type 2 are not moved back by the second
			// replace: 0x7f010003 becomes 0x7f0X0003, then 0x7f020003, while 0x7f020005 becomes
			// 0x7f010005. Only lowercase hex text is matched.
			for (Path r : (Iterable<Path>) files.filter(f -> f.toString().endsWith("R.java"))::iterator)
				Files.writeString(r, Files.readString(r).replace("0x7f01", "0x7f0X").replace("0x7f02", "0x7f01").replace("0x7f0X", "0x7f02"));
		}

		// Robolectric reads com/android/tools/test_config.properties from the test class path;
		// this file points it at the swapped package, the app manifest and the package whose R
		// class holds the ids.
		Path config = target.resolve("test-config/com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest="
				+ Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\nandroid_custom_package=jp.garririx.AtCalculator\n");
	}

	static void unzip(InputStream in, Path dir) throws IOException {
		// The embedded jar is read as a stream straight from the outer AAR entry, so it is never
		// written out first; directory entries are skipped because copy creates the parent
		// directories.
		ZipInputStream zin = new ZipInputStream(in);
		for (ZipEntry e; (e = zin.getNextEntry()) != null;)
			if (!e.isDirectory()) copy(zin, dir.resolve(e.getName()));
	}

	static void copy(InputStream in, Path file) throws IOException {
		// Parent directories are created first, so nested entry paths work, and an existing file
		// is replaced.
		Files.createDirectories(file.getParent());
		Files.write(file, in.readAllBytes());
	}

	/** Rewrites the package with type ids 1 and 2 of package 0x7f swapped in every binary chunk. */
	static void swapApk(Path apk) throws IOException {
		// Every entry is read into memory before the same path is opened for writing, because
		// opening the output truncates the package; the LinkedHashMap keeps the original entry
		// order.
		Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(apk.toFile())) {
			for (ZipEntry e : Collections.list(zip.entries())) entries.put(e, zip.getInputStream(e).readAllBytes());
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
			for (Map.Entry<ZipEntry, byte[]> en : entries.entrySet()) {
				byte[] data = en.getValue();
				// Binary resource chunks are little-endian. The buffer wraps data itself, so the
				// swaps edit the very bytes that are written below.
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				String name = en.getKey().getName();
				// 0x0003 marks a compiled XML file; other .xml entries are copied unchanged, and
				// the length check keeps the header reads inside the data.
				if (name.equals("resources.arsc")) swapTable(b);
				else if (name.endsWith(".xml") && data.length >= 8 && b.getShort(0) == 0x0003) swapXml(b);
				ZipEntry e = new ZipEntry(name);
				// A STORED entry needs its size and CRC before putNextEntry; the swaps never
				// change a length. Every other entry is written with the default method, deflated.
				if (en.getKey().getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					e.setMethod(ZipEntry.STORED);
					e.setSize(data.length);
					e.setCrc(crc.getValue());
				}
				out.putNextEntry(e);
				out.write(data);
				out.closeEntry();
			}
		}
	}

	/**
	 * Only ids of package 0x7f with type 1 or 2 move: 0x7f010004 becomes 0x7f020004 and back
	 * again, while 0x01010000 and 0x7f030001 stay as they are.
	 */
	static int swapId(int id) {
		int high = id >>> 16;
		return high == 0x7f01 ? (id & 0xffff) | 0x7f020000 : high == 0x7f02 ? (id & 0xffff) | 0x7f010000 : id;
	}

	static void swapAt(ByteBuffer b, int pos) {
		b.putInt(pos, swapId(b.getInt(pos)));
	}

	/** A Res_value at pos: size(2), res0(1), dataType(1), data(4). */
	static void swapValue(ByteBuffer b, int pos) {
		// Data types 1, 2, 7 and 8 are reference, attribute, dynamic reference and dynamic
		// attribute, whose data is a resource id; plain integers are left alone even when they
		// look like an id.
		int type = b.get(pos + 3) & 0xff;
		if (type == 1 || type == 2 || type == 7 || type == 8) swapAt(b, pos + 4);
	}

	static void swapTable(ByteBuffer b) {
		// The header size at offset 2 skips the table header, and the total size at offset 4
		// bounds the walk over the top-level chunks.
		int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
		while (pos < end) {
			int size = b.getInt(pos + 4);
			// 0x0200 is a package chunk with its id at offset 8; packages other than 0x7f are not
			// touched.
			if (b.getShort(pos) == 0x0200 && b.getInt(pos + 8) == 0x7f) swapPackage(b, pos, size);
			pos += size;
		}
	}

	static void swapPackage(ByteBuffer b, int start, int size) {
		// The type string pool: "attr" and "anim" are its first two strings, so their offsets swap.
		int pool = start + b.getInt(start + 268);
		// Offset 268 is the type-strings field of the package header, after 8 bytes of chunk
		// header, 4 of id and 256 of name. The string offsets follow the pool header, whose size
		// is at offset 2, and type names are indexed by type id minus one.
		int offsets = pool + (b.getShort(pool + 2) & 0xffff);
		int first = b.getInt(offsets);
		b.putInt(offsets, b.getInt(offsets + 4));
		b.putInt(offsets + 4, first);

		int pos = start + (b.getShort(start + 2) & 0xffff);
		while (pos < start + size) {
			int type = b.getShort(pos) & 0xffff, chunkSize = b.getInt(pos + 4);
			// 0x0202 is a type spec chunk and 0x0201 a type chunk; both hold the type id at offset
			// 8, and 3 - id turns 1 into 2 and 2 into 1.
			if (type == 0x0202 || type == 0x0201) {
				int id = b.get(pos + 8) & 0xff;
				if (id == 1 || id == 2) b.put(pos + 8, (byte) (3 - id));
			}
			// Only type chunks hold entry values; spec chunks hold only flags.
			if (type == 0x0201) swapEntries(b, pos);
			pos += chunkSize;
		}
	}

	static void swapEntries(ByteBuffer b, int chunk) {
		// Offset 12 holds the entry count and offset 16 the start of the entry data; the array of
		// entry offsets follows the chunk header.
		int count = b.getInt(chunk + 12), entries = chunk + b.getInt(chunk + 16);
		int offsets = chunk + (b.getShort(chunk + 2) & 0xffff);
		for (int i = 0; i < count; i++) {
			int offset = b.getInt(offsets + 4 * i);
			// -1 marks a configuration that has no value for this entry.
			if (offset == -1) continue;
			int entry = entries + offset, entrySize = b.getShort(entry) & 0xffff;
			// Flag 0x0001 marks a complex (bag) entry; a plain entry's single value follows its
			// header directly.
			if ((b.getShort(entry + 2) & 0x0001) == 0) {
				swapValue(b, entry + entrySize);
				continue;
			}
			// A bag's parent style and each map item's name, which is an attribute id, are ids
			// too. Each map item is 12 bytes: a 4-byte name, then an 8-byte value.
			swapAt(b, entry + 8); // parent
			int maps = b.getInt(entry + 12);
			for (int m = 0, map = entry + entrySize; m < maps; m++, map += 12) {
				swapAt(b, map); // name
				swapValue(b, map + 4);
			}
		}
	}

	static void swapXml(ByteBuffer b) {
		int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
		while (pos < end) {
			int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
			// Three chunk kinds hold ids: 0x0180 is the resource map, 0x0102 a start tag, and
			// 0x0104 CDATA, whose typed value follows a 4-byte string reference. All other chunks
			// are skipped by their size.
			if (type == 0x0180) {
				for (int id = pos + header; id < pos + size; id += 4) swapAt(b, id);
			}
			else if (type == 0x0102) {
				// The attribute start counts from the start of this extension, and each attribute
				// keeps its typed value 12 bytes in, after namespace, name and raw value.
				int ext = pos + header;
				int attrStart = ext + (b.getShort(ext + 8) & 0xffff), attrSize = b.getShort(ext + 10) & 0xffff;
				int count = b.getShort(ext + 12) & 0xffff;
				for (int i = 0; i < count; i++) swapValue(b, attrStart + i * attrSize + 12);
			}
			else if (type == 0x0104) swapValue(b, pos + header + 4);
			pos += size;
		}
	}
}
