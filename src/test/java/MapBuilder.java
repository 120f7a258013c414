import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a small synthetic map and the three shared maps in the little-endian layout that
 * EditorGUI.loadMap and bitmSelected read: a 2048-byte header, the map's own raw, the names table,
 * the index and then the tag meta. Every LOD gets raw bytes of its own, so a copy can be told apart.
 */
final class MapBuilder
{
	/**
	 * Index addresses are stored as magic plus file offset. The primary one is used for the index
	 * header, the secondary one for meta.
	 */
	static final long PRIMARY_MAGIC = 0x80000000L;
	static final long SECONDARY_MAGIC = 0x90000000L;

	record Chunk(int format, long[] pointers, int[] sizes) {}
	record Tag(String type, String name, List<Chunk> chunks) {}

	final File dir;
	/** The raw bytes of each tag's LODs, chunk after chunk, by tag name. */
	final Map<String, List<byte[]>> raws = new HashMap<>();
	final List<Tag> tags = new ArrayList<>();
	/** Where each tag's meta starts in the map as written. */
	final Map<String, Integer> metaOffsets = new HashMap<>();
	private final Map<RawLocation, ByteArrayOutputStream> data = new EnumMap<>(RawLocation.class);
	private int serial = 1;

	MapBuilder(File dir)
	{
		this.dir = dir;
		for (RawLocation location : RawLocation.values()) {
			data.put(location, new ByteArrayOutputStream());
			// Every map starts with a 2048-byte header, so no raw offset falls inside it.
			data.get(location).writeBytes(new byte[2048]);
		}
	}

	/** The map used by most tests: four external bitm tags, one internal and two of other types. */
	static MapBuilder standard(File dir)
	{
		return new MapBuilder(dir)
			.tag("scnr", "scenarios\\test")
			.bitm("ui\\mainmenu\\bitmaps\\logo", RawLocation.MAIN_MENU, 11, 1024, 256)
			.bitm("effects\\bitmaps\\spark", RawLocation.SINGLE_PLAYER_SHARED, 0, 700, 64)
			.chunk(RawLocation.SINGLE_PLAYER_SHARED, 6, 512)
			.bitm("objects\\weapons\\rifle\\bitmaps\\rifle", RawLocation.MULTI_PLAYER_SHARED, 14, 2048, 512, 128)
			.bitm("internal\\bitmaps\\local", RawLocation.THIS_MAP, 0, 300)
			.tag("shad", "shaders\\test")
			.bitm("Objects\\Vehicles\\bitmaps\\hull", RawLocation.MULTI_PLAYER_SHARED, 16, 600);
	}

	MapBuilder tag(String type, String name)
	{
		tags.add(new Tag(type, name, new ArrayList<>()));
		raws.put(name, new ArrayList<>());
		return this;
	}

	MapBuilder bitm(String name, RawLocation location, int format, int... lodSizes)
	{
		return tag("bitm", name).chunk(location, format, lodSizes);
	}

	/** Adds a chunk to the last tag, its raw written at the end of the map it lives in. */
	MapBuilder chunk(RawLocation location, int format, int... lodSizes)
	{
		// Chunks go to the last tag added. Calling this before any tag throws.
		Tag tag = tags.get(tags.size() - 1);
		long[] pointers = new long[lodSizes.length];
		for (int i = 0; i < lodSizes.length; i++) {
			byte[] raw = new byte[lodSizes[i]];
			for (int j = 0; j < raw.length; j++)
				raw[j] = (byte) (serial * 41 + j * 7 + 3);
			serial++;
			// The pointer keeps the location in its top two bits and the offset within that
			// location's own map.
			pointers[i] = RawLocation.setRawLocation(data.get(location).size(), location);
			data.get(location).writeBytes(raw);
			raws.get(tag.name()).add(raw);
		}
		tag.chunks().add(new Chunk(format, pointers, lodSizes));
		return this;
	}

	/** A bitm tag's meta is a 0x50-byte header and its chunks; other tags get 0x20 bytes. */
	static int metaSize(Tag tag)
	{
		// E.g. the rifle's one chunk gives 0x50 + 0x74 = 0xC4, the 196 the size field shows.
		return tag.chunks().isEmpty() ? 0x20 : 0x50 + tag.chunks().size() * 0x74;
	}

	File file(RawLocation location)
	{
		// E.g. "Main Menu" becomes mainmenu.map.
		return new File(dir, location.name.replace(" ", "").toLowerCase() + ".map");
	}

	/** Writes the three shared maps and the map itself, whose file it returns. */
	File write(String fileName) throws IOException
	{
		ByteArrayOutputStream main = data.get(RawLocation.THIS_MAP);
		int namesOffset = main.size();
		for (Tag tag : tags)
			main.writeBytes((tag.name() + "\0").getBytes(StandardCharsets.ISO_8859_1));
		int namesSize = main.size() - namesOffset;
		// Pads to a 512 boundary. A size already on one still gets a full 512 bytes.
		main.writeBytes(new byte[512 - main.size() % 512]);

		int indexOffset = main.size();
		// A 0x20 header, two 0xC entries from 0x20 to 0x38, then 0x10 per tag.
		int indexSize = 0x20 + 2 * 0xC + tags.size() * 0x10;
		int metaSize = 0;
		for (Tag tag : tags)
			metaSize += metaSize(tag);
		ByteBuffer index = ByteBuffer.allocate(indexSize + metaSize).order(ByteOrder.LITTLE_ENDIAN);
		// E.g. an index at 0x1000 stores 0x80001020 here.
		index.putInt(0x0, (int) (PRIMARY_MAGIC + indexOffset + 0x20));
		index.putInt(0x4, 2);
		index.putInt(0x8, (int) (PRIMARY_MAGIC + indexOffset + 0x38));
		index.putInt(0x18, tags.size());
		int entry = 0x38, meta = indexSize;
		for (Tag tag : tags) {
			int size = metaSize(tag);
			// This is a file offset, not the magic address written into the index.
			metaOffsets.put(tag.name(), indexOffset + meta);
			index.position(entry);
			// The type is written reversed, "bitm" as "mtib".
			index.put(new StringBuilder(tag.type()).reverse().toString().getBytes(StandardCharsets.ISO_8859_1));
			// The ID comes from the entry's position, so each tag's is unique.
			index.putInt(0xE0000000 + entry);
			index.putInt((int) (SECONDARY_MAGIC + indexOffset + meta));
			index.putInt(size);
			if (!tag.chunks().isEmpty()) {
				// Meta at +0x44 holds the chunk count and at +0x48 the address of the first chunk.
				index.putShort(meta + 0x44, (short) tag.chunks().size());
				index.putInt(meta + 0x48, (int) (SECONDARY_MAGIC + indexOffset + meta + 0x50));
			}
			for (int c = 0; c < tag.chunks().size(); c++) {
				Chunk chunk = tag.chunks().get(c);
				int at = meta + 0x50 + c * 0x74;
				index.putShort(at + 0xC, (short) chunk.format());
				// Six LOD slots per chunk. Unused slots get pointer -1 and size 0.
				for (int j = 0; j < 6; j++) {
					index.putInt(at + 0x1C + j * 4, j < chunk.sizes().length ? (int) chunk.pointers()[j] : -1);
					index.putInt(at + 0x34 + j * 4, j < chunk.sizes().length ? chunk.sizes()[j] : 0);
				}
			}
			entry += 0x10;
			meta += size;
		}
		main.writeBytes(index.array());

		ByteBuffer map = ByteBuffer.wrap(main.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		// Header: file size at 0x8, index offset at 0x10, index size at 0x14, names at 0x2C4 and
		// 0x2C8.
		map.putInt(0x8, map.capacity());
		map.putInt(0x10, indexOffset);
		map.putInt(0x14, indexSize);
		map.putInt(0x2C4, namesOffset);
		map.putInt(0x2C8, namesSize);
		// A known signature, so the resign test can see it change.
		map.putInt(720, 0x12345678);
		map.putInt(2044, 0x0BADF00D);
		for (RawLocation location : RawLocation.values())
			if (location != RawLocation.THIS_MAP)
				Files.write(file(location).toPath(), data.get(location).toByteArray());
		File file = new File(dir, fileName);
		Files.write(file.toPath(), map.array());
		return file;
	}
}
