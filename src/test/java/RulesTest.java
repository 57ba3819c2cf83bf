/*
 * Tests the rules under the menus inside the booted emulator: high-score insertion, text wrapping,
 * the record store round trip and packet framing on the Bluetooth link. The link is built through
 * its private constructor. Its streams are set to byte arrays, so bytes it writes can be fed back
 * to its own reader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the menus, run on the game's classes inside the emulator.
 */
public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.boot(480, 800, "en-US");
	}

	@Test
	public void highScoresStaySortedAndTiesGoByLevel() throws Exception
	{
		// These arrays are fetched before the inserts and checked after them, so insertScore must
		// change them in place.
		int[] scores = (int[]) Emu.get("HighScoreScreen", "scores");
		int[] levels = (int[]) Emu.get("HighScoreScreen", "levels");
		Emu.call("HighScoreScreen", "insertScore", Emu.text("NEW"), 50000, 3);
		assertArrayEquals(new int[] {100000, 80000, 60000, 50000, 40000, 20000}, scores);
		// a tie goes below an entry of the same or a higher level, above a lower one
		Emu.call("HighScoreScreen", "insertScore", Emu.text("LOW"), 40000, 20);
		// LOW ties the 40000 entry and goes below it, to index 5; TOP, one level higher, goes
		// above it, to index 4.
		assertEquals(20, levels[5]);
		Emu.call("HighScoreScreen", "insertScore", Emu.text("TOP"), 40000, 21);
		assertEquals(21, levels[4]);
		assertEquals("TOP", Emu.str(((Object[]) Emu.get("HighScoreScreen", "names"))[4]));
	}

	@Test
	public void textWrapsAtSpacesAndKeepsLongWordsAndEmptyLines() throws Exception
	{
		Object font = ((Object[]) Emu.get("Screen", "fonts"))[0];
		// The wrap width is exactly the width of "aa bb", so that pair fits on one line and cc
		// moves to the next.
		int width = (Integer) Emu.call(font, "measureWidth", Emu.text("aa bb"));
		Object[] lines = (Object[]) Emu.call(Emu.text(" aa bb cc \n\n   \nlongerthanthewidth"), "wrapText", width, font);
		String[] got = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
			got[i] = Emu.str(lines[i]);
		// Spaces at the edges are dropped, the blank and all-space lines become empty strings, and
		// a word wider than the line stays whole.
		assertArrayEquals(new String[] {"aa bb", "cc", "", "", "longerthanthewidth"}, got);
	}

	@Test
	public void recordStoreReadsBackWhatWasWritten() throws Exception
	{
		Object store = Emu.get("GameContext", "recordStore");
		Object name = Emu.text("TEST_STORE");
		// Opening with 0 fails while the store does not exist yet; opening with 1 makes it
		// writable.
		assertFalse((Boolean) Emu.call(store, "open", name, 0));
		assertTrue((Boolean) Emu.call(store, "open", name, 1));
		Emu.call(store, "writeInt", 42);
		Emu.call(store, "writeText", Emu.text("ABC"));
		assertTrue((Boolean) Emu.call(store, "close"));
		assertTrue((Boolean) Emu.call(store, "open", name, 0));
		assertEquals(42, Emu.call(store, "readInt"));
		assertEquals("ABC", Emu.str(Emu.call(store, "readText")));
		// past the end: -1 and null
		assertEquals(-1, Emu.call(store, "readInt"));
		Emu.call(store, "close");
	}

	@Test
	public void packetsAreFramedAndWhatIsOutOfStepIsDropped() throws Exception
	{
		Constructor c = Emu.type("BluetoothConnection").getDeclaredConstructor();
		c.setAccessible(true);
		Object link = c.newInstance();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		Emu.set(link, "dataOut", new DataOutputStream(wire));
		assertTrue((Boolean) Emu.call(link, "sendPacket", new byte[] {2, 5}));
		assertTrue((Boolean) Emu.call(link, "sendBuffered", new byte[] {3}));
		// The buffered packet goes out only on flush.
		assertTrue((Boolean) Emu.call(link, "flush"));
		assertFalse((Boolean) Emu.call(link, "flush")); // nothing left to send

		ByteArrayOutputStream received = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(received);
		out.writeInt(12345); // four bytes out of step
		out.writeInt(1940661236); // an empty packet
		out.writeInt(0);
		out.write(wire.toByteArray());
		Emu.set(link, "dataIn", new DataInputStream(new ByteArrayInputStream(received.toByteArray())));
		// The first poll drops the four stray bytes and the second reads the empty packet, both
		// giving null; the third gets the packet written above.
		assertNull(Emu.call(link, "pollPacket"));
		assertNull(Emu.call(link, "pollPacket"));
		assertArrayEquals(new byte[] {2, 5}, (byte[]) Emu.call(link, "pollPacket"));
		assertArrayEquals(new byte[] {3}, (byte[]) Emu.call(link, "receiveWithTimeout", 1000L));
		long start = System.currentTimeMillis();
		// With nothing left to read, the wait runs its full 300 ms and then returns null.
		assertNull(Emu.call(link, "receiveWithTimeout", 300L));
		assertTrue(System.currentTimeMillis() - start >= 300);
	}
}
