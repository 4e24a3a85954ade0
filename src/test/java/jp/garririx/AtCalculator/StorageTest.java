package jp.garririx.AtCalculator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.consent.ConsentForm;
import app.storage.FlagList;
import app.storage.KeyValueFile;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void keyValueFileChecksVersionAndLines() throws Exception {
		MainActivity app = Host.agreed().activity;
		KeyValueFile file = new KeyValueFile(app);
		assertTrue(file.save("x.pack", 3, "a\nb"));
		assertTrue(file.load("x.pack"));
		assertEquals(3, file.getVersion());
		assertArrayEquals(new String[] { "a", "b" }, file.getLines());

		file.save("x.pack", 1, "");
		assertTrue(file.load("x.pack"));
		assertEquals(1, file.getVersion());
		assertArrayEquals(new String[] { "" }, file.getLines());
		file.save("x.pack", 1, "\nb");
		assertTrue(file.load("x.pack"));
		assertArrayEquals(new String[] { "", "b" }, file.getLines());

		Files.write(new File(app.getFilesDir(), "x.pack").toPath(), "v1\nT".getBytes());
		assertTrue(file.load("x.pack"));
		assertEquals(-1, file.getVersion());
		assertFalse(file.load("missing.pack"));

		// The consent form takes only version 1 with exactly one line.
		assertTrue(new ConsentForm(app).isAgreed());
		file.save("consentinfo.pack", 2, "T");
		assertFalse(new ConsentForm(app).isAgreed());
		file.save("consentinfo.pack", 1, "T\nT");
		assertFalse(new ConsentForm(app).isAgreed());
	}

	@Test
	public void flagListReadsInOrderAndDefaultsToFalse() {
		FlagList flags = FlagList.parse("T\tF\tX");
		assertTrue(flags.next());
		assertFalse(flags.next());
		assertFalse(flags.next());
		assertFalse(flags.next());
		assertTrue(flags.getFlag(0));
		FlagList written = new FlagList();
		written.add(true);
		written.add(false);
		assertEquals("T\tF", written.serialize());
		assertEquals(0, FlagList.parse("").serialize().length());
	}

	@Test
	public void packedListCursorsAndDefaults() {
		PackedList list = new PackedList().addInt(7).addString("s").addBoolean(true)
				.addEnum(CalculatorEngine.CalcState.StateOver);
		PackedList read = PackedList.parse(list.join());
		assertEquals(4, read.size());
		assertEquals("s", read.getStringAt(1));
		assertTrue(read.nextBoolean());
		assertEquals(CalculatorEngine.CalcState.StateOver, read.nextEnum(CalculatorEngine.CalcState.class));
		assertEquals("", read.nextString());
		assertEquals(0, read.getIntAt(-1));
		assertEquals(7, read.nextInt());
		assertFalse(read.getBooleanAt(9));
		assertEquals(CalculatorEngine.CalcState.StateTotal, read.getEnumAt(9, CalculatorEngine.CalcState.class));
		assertEquals("", new PackedList().join());
		assertEquals(0, PackedList.parse("").size());
		assertEquals(2, PackedList.parseWith("a\2b", "\2").size());
	}

	@Test
	public void settingsSerialiseAndCheckTheItemCount() {
		MainActivity app = Host.agreed().activity;
		Settings settings = new Settings(app);
		settings.displayMode = 4;
		settings.divChar = ":";
		settings.selectTaxIndex("C");
		settings.setTaxRate("8");
		settings.setTaxDigit(3);
		Settings read = Settings.deserialize(app, settings.serialize());
		assertEquals(settings.serialize(), read.serialize());
		assertEquals(2, read.taxIndex);
		assertEquals("8", read.getTaxRate());

		read = Settings.deserialize(app, settings.serialize() + "\1extra");
		assertEquals(new Settings(app).serialize(), read.serialize());
		settings.applyString("");
		assertEquals(4, settings.displayMode);
		settings.selectTaxIndex("E");
		assertEquals(2, settings.taxIndex);
	}

	@Test
	public void engineStateSavesAndLoads() {
		MainActivity app = Host.agreed().tap("btn3", "btnMemAdd", "btn5", "btnAdd", "btn2").activity;
		CalculatorEngine loaded = CalculatorEngine.restore(app, app.calc.saveState());
		assertEquals(app.calc.saveState(), loaded.saveState());
		assertEquals("3", loaded.memory);
		assertEquals("+", loaded.pendingOp);
		assertEquals(CalculatorEngine.CalcState.StateInp, loaded.state);

		loaded.loadState("1\u00012");
		assertEquals(app.calc.saveState(), loaded.saveState());
	}
}
