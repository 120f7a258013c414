import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TagListTest extends GuiBase
{
	@Test
	public void selectingATagShowsItsOwnFields() throws Exception
	{
		startAndOpen();
		select(gui.tagList, C);
		assertEquals(Arrays.asList("196", "0x" + Integer.toHexString(maps.metaOffsets.get(C)).toUpperCase(), "DXT 1", "Shared"), fields());
		select(gui.tagList, D);
		assertEquals(Arrays.asList("A8R8G8B8", "Main Menu"), fields().subList(2, 4));
	}
}
