/*
 * Plain data holder for a bitmap chunk: its offset, format value, raw location and LOD
 * pointer-and-size pairs.
 */
import java.util.ArrayList;

public class BitmChunk
{
	public int chunkOffset;
	public ArrayList<LOD> lods = new ArrayList<LOD>();
	public int formatValue;
	public RawLocation rawLocation;
	
	public static class LOD
	{
		public long rawPointer;
		public int rawSize;
		
		public LOD(long rawPointer, int rawSize)
		{
			this.rawPointer = rawPointer;
			this.rawSize = rawSize;
		}
	}
}
