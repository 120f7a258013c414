/**
 * Names the four places raw data can live, each with a two-bit id kept in the top two bits of a
 * 32-bit offset, and gives helpers to read, strip and set those bits.
 */
public enum RawLocation {
	THIS_MAP("Internal", 		0),
	MAIN_MENU("Main Menu", 		1),
	MULTI_PLAYER_SHARED("Shared", 		2),
	SINGLE_PLAYER_SHARED("SP Shared", 		3);

	public String name;
	public int id;
	 
	RawLocation(String name, int id) {
	  this.name  = name;
	  this.id    = id;
	}
	
	public static RawLocation getRawLocationByTopTwoBits(int bits)
	{
		switch(bits)
		{
		case 0: return THIS_MAP;
		case 1: return MAIN_MENU;
		case 2: return MULTI_PLAYER_SHARED;
		case 3: return SINGLE_PLAYER_SHARED;
		}
		// Reached for inputs outside 0 to 3; getRawLocation only passes masked values.
		return null;
	}
	
	public static RawLocation getRawLocation(long offset)
	{
		// gets the top two bits 
		int map = (int)((offset >> 30) & 0x3);
		return getRawLocationByTopTwoBits(map);
	}
	
	public static long getOffsetInSharedMap(long offset)
	{
		return offset & 0x3FFFFFFF;
	}
	
	public static long setRawLocation(long offset, RawLocation rawLocation)
	{
		int id = rawLocation.id;
		long newOffset = ((id & 0x3) << 30 ) | (offset & 0x3FFFFFFF);
		// Ids 2 and 3 shifted as an int become negative and sign-extend when widened, so this mask
		// keeps only the low 32 bits.
		return newOffset & (0xFFFFFFFFL);
	}
}
