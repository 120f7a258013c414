/**
 * Tag record whose instances print as their tag name and sort by that name, ignoring case.
 */
public class TagInstance implements Comparable<Object>
{
	public String tagType;
	public long tagID;
	public long tagOffset;
	public int tagSize;
	public String tagName;
	public boolean isBitm;
	public boolean isExternal = false;
	public boolean isAdded;
	public int bitmChunkCount;
	public BitmChunk[] bitmChunks;
	
	@Override
	public String toString()
	{
		return tagName;
	}

	public int compareTo(Object other) {
		// Casting makes any argument other than a TagInstance throw ClassCastException.
		return tagName.compareToIgnoreCase(((TagInstance)other).tagName);
	}
}
