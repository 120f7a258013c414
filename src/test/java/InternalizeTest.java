/*
 * Drives the program's Internalize, Internalize All, Clear Shared Map Paths and Resign actions
 * through GuiBase on a freshly written standard map, then reads the saved file back. Internalizing
 * grows the map by each chosen tag's raw padded to 512 bytes and moves every tag meta up by that
 * total. It also points each LOD at its copy, which assertInternal checks against the meta offsets
 * MapBuilder recorded before the move.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class InternalizeTest extends GuiBase
{
	/** The raw of these tags padded to 512 bytes each: what internalizing them adds to the map. */
	long paddedRaw(String... names)
	{
		long total = 0;
		// Each LOD rounds up on its own: spark's 700, 64 and 512 give 1024 + 512 + 512 = 2048, and
		// logo's 1024 and 256 give 1536.
		for (String name : names)
			for (byte[] raw : maps.raws.get(name))
				total += (raw.length + 511) / 512 * 512;
		return total;
	}

	ByteBuffer readMap() throws Exception
	{
		// Read from disk on every call so the bytes are what the program saved, in the
		// little-endian order MapBuilder writes.
		return ByteBuffer.wrap(Files.readAllBytes(map.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Checks that every LOD pointer of the tag, its meta moved up by shift, points at its own raw in this map. */
	void assertInternal(String name, long shift) throws Exception
	{
		ByteBuffer bytes = readMap();
		MapBuilder.Tag tag = maps.tags.stream().filter(t -> t.name().equals(name)).findFirst().get();
		int lod = 0;
		for (int c = 0; c < tag.chunks().size(); c++) {
			for (int k = 0; k < tag.chunks().get(c).sizes().length; k++) {
				// Same layout MapBuilder writes: chunks start 0x50 into the meta, each is 0x74
				// bytes, and LOD pointers run from 0x1C in steps of 4.
				long pointer = Integer.toUnsignedLong(bytes.getInt((int) (maps.metaOffsets.get(name) + shift + 0x50 + c * 0x74 + 0x1C + k * 4)));
				// The top two bits hold the raw's location and must be clear once the raw lives in
				// this map.
				assertEquals(0, pointer >>> 30);
				byte[] raw = maps.raws.get(name).get(lod++);
				assertArrayEquals(raw, Arrays.copyOfRange(bytes.array(), (int) pointer, (int) pointer + raw.length));
			}
		}
		// lod visited every LOD in the meta, so this proves there are exactly as many as the raws
		// written.
		assertEquals(maps.raws.get(name).size(), lod);
	}

	@Test
	public void internalizeCopiesTheChosenRawIntoTheMap() throws Exception
	{
		startAndOpen();
		click(gui.internBtn);
		// With the bottom list empty, only this message appears and nothing is written.
		assertEquals(Arrays.asList("No tags are selected.\nPlease add tags to the bottom list."), dialogs.messages);
		ByteBuffer before = readMap();
		add(A, D);
		click(gui.internBtn);

		long total = paddedRaw(A, D);
		ByteBuffer after = readMap();
		// Header 0x8 holds the file size and 0x10 the index offset, both pushed up by the inserted
		// raw.
		assertEquals(before.capacity() + total, after.capacity());
		assertEquals(before.getInt(0x8) + total, after.getInt(0x8));
		assertEquals(before.getInt(0x10) + total, after.getInt(0x10));
		assertInternal(A, total);
		assertInternal(D, total);
		assertTrue(dialogs.messages.get(1).startsWith("Complete!\nInternalized 2 bitmap(s)"));
		assertEquals(Arrays.asList(B, C), names(gui.tagListModel));
		assertEquals(0, gui.chosenListModel.getSize());

		click(gui.close);
		open(map);
		// Reopened from disk, A and D are now internal, so only B and C are listed, and C's offset
		// shows its meta moved by total.
		assertEquals(Arrays.asList(B, C), names(gui.tagListModel));
		select(gui.tagList, C);
		assertEquals(Arrays.asList("196", "0x" + Long.toHexString(maps.metaOffsets.get(C) + total).toUpperCase(), "DXT 1", "Shared"), fields());
	}

	@Test
	public void internalizeAsksAgainForASharedMapThatIsGone() throws Exception
	{
		startAndOpen();
		// The stored Main Menu path names a missing file, so internalizing must ask again in a
		// second chooser, after the one open(map) used.
		prefs.put("Main Menu", maps.dir + "/gone.map");
		add(D);
		dialogs.files.add(maps.file(RawLocation.MAIN_MENU));
		click(gui.internBtn);
		assertEquals(Arrays.asList("Open", "Open Main Menu"), dialogs.choosers);
		assertInternal(D, paddedRaw(D));
	}

	@Test
	public void clearSharedMapPathsForgetsThePathsUntilInternalizeAsks() throws Exception
	{
		startAndOpen();
		click(gui.clearPrefs);
		for (RawLocation location : SHARED)
			assertNull(prefs.get(location.name, null));
		add(A);
		dialogs.files.add(maps.file(RawLocation.SINGLE_PLAYER_SHARED));
		click(gui.internBtn);
		assertEquals(Arrays.asList("Open", "Open SP Shared"), dialogs.choosers);
		// The path picked in the chooser is stored again under its location name.
		assertEquals(maps.file(RawLocation.SINGLE_PLAYER_SHARED).getPath(), prefs.get("SP Shared", null));
		assertInternal(A, paddedRaw(A));
	}

	@Test
	public void internalizeAllTakesEveryExternalTagWhateverTheListsHold() throws Exception
	{
		startAndOpen();
		dialogs.input = "o";
		click(gui.search);
		// Search "o" leaves C and D in the top list, and C then moves down, yet Internalize All
		// still takes all four.
		add(C);
		click(gui.internAll);
		long total = paddedRaw(A, B, C, D);
		assertEquals(Collections.emptyList(), names(gui.tagListModel));
		assertEquals(Collections.emptyList(), names(gui.chosenListModel));
		for (String name : Arrays.asList(A, B, C, D))
			assertInternal(name, total);
	}

	@Test
	public void paddingFillsUpToTheNextMultiple() throws Exception
	{
		start();
		assertEquals(0, gui.genPaddingSize(1024, 512));
		// 700 bytes fill up to 1024, so 324 are added, while an exact multiple needs none.
		assertEquals(324, gui.genPaddingSize(700, 512));
	}

	@Test
	public void resignWritesTheXorOfTheMapAfterItsHeader() throws Exception
	{
		start();
		click(gui.resign);
		open(map);
		click(gui.resign);
		ByteBuffer bytes = readMap();
		int signature = 0;
		// XOR of 4-byte words from the end of the 2048-byte header up to the file size stored at
		// 0x8.
		for (int i = 2048; i < bytes.getInt(0x8); i += 4)
			signature ^= bytes.getInt(i);
		// 0x12345678 is the signature MapBuilder wrote, so the stored value must have changed.
		assertTrue(signature != 0x12345678);
		assertEquals(signature, bytes.getInt(720));
		assertEquals(Arrays.asList("No map is currently open.", "Sig succesfully written!\nOld Sig = 0x12345678\nNew Sig = 0x"
			+ Integer.toHexString(signature).toUpperCase()), dialogs.messages);
	}
}
