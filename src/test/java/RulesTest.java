/*
 * Checks helpers the editor relies on: RandomAccessFileSP shifting a file's tail, reading back
 * after writes and shifts, and handling unsigned little-endian ints. It also checks that
 * RawLocation packs a location into a raw pointer's top two bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File fileOf100Bytes() throws Exception
	{
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i + 1);
		File file = folder.newFile();
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void shiftMovesTheTailUpOrDown() throws Exception
	{
		File file = fileOf100Bytes();
		byte[] old = Files.readAllBytes(file.toPath());
		try (RandomAccessFileSP raf = new RandomAccessFileSP(file, "rw")) {
			raf.shift(40, 16);
		}
		byte[] up = Files.readAllBytes(file.toPath());
		assertEquals(116, up.length);
		assertArrayEquals(Arrays.copyOf(old, 40), Arrays.copyOf(up, 40));
		assertArrayEquals(new byte[16], Arrays.copyOfRange(up, 40, 56));
		assertArrayEquals(Arrays.copyOfRange(old, 40, 100), Arrays.copyOfRange(up, 56, 116));

		File other = fileOf100Bytes();
		try (RandomAccessFileSP raf = new RandomAccessFileSP(other, "rw")) {
			// A negative shift drops the 16 bytes just below 40, so old bytes 24 to 40 vanish and
			// the tail starts at 24.
			raf.shift(40, -16);
		}
		byte[] down = Files.readAllBytes(other.toPath());
		assertEquals(84, down.length);
		assertArrayEquals(Arrays.copyOf(old, 24), Arrays.copyOf(down, 24));
		assertArrayEquals(Arrays.copyOfRange(old, 40, 100), Arrays.copyOfRange(down, 24, 84));
	}

	@Test
	public void theReadBufferFollowsWritesAndShifts() throws Exception
	{
		try (RandomAccessFileSP raf = new RandomAccessFileSP(fileOf100Bytes(), "rw", 20)) {
			assertEquals(51, raf.getByte(50));
			raf.putInt(39, 0);
			// putInt zeroed bytes 39 to 42, so this read must see the write rather than the old
			// value 43.
			assertEquals(0, raf.getByte(42));
			raf.shift(40, 16);
			// Byte 60 now holds old byte 60 - 16 = 44, whose value is 45.
			assertEquals(45, raf.getByte(60));
		}
	}

	@Test
	public void unsignedIntsAreLittleEndianAboveTheSignBit() throws Exception
	{
		File file = fileOf100Bytes();
		try (RandomAccessFileSP raf = new RandomAccessFileSP(file, "rw")) {
			raf.setByteOrder(ByteOrder.LITTLE_ENDIAN);
			// 0xFEDCBA98 has the sign bit set, so it only round-trips as a long.
			raf.putUInt(8, 0xFEDCBA98L);
			assertEquals(0xFEDCBA98L, raf.getUInt(8));
			raf.seek(8);
			// After seek, the no-argument getUInt reads at the file pointer.
			assertEquals(0xFEDCBA98L, raf.getUInt());
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[] {(byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE}, Arrays.copyOfRange(bytes, 8, 12));
	}

	@Test
	public void rawPointersKeepTheLocationInTheTopTwoBits()
	{
		// Indexed by location id: the top two bits become the id, while the low 30 bits, 0x123456,
		// stay.
		long[] expected = {0x00123456L, 0x40123456L, 0x80123456L, 0xC0123456L};
		for (RawLocation location : RawLocation.values()) {
			long pointer = RawLocation.setRawLocation(0xC0123456L, location);
			assertEquals(expected[location.id], pointer);
			assertEquals(location, RawLocation.getRawLocation(pointer));
			assertEquals(0x123456L, RawLocation.getOffsetInSharedMap(pointer));
		}
	}
}
