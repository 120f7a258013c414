/*
 * Checks the two tag lists through GuiBase. The top list holds the map's external bitm tags in
 * sorted order, A, B, C, D. Search filters it, and Add, Remove and Clear move tags between it and
 * the bottom list of chosen tags while honouring the active search. Reset Tag List drops that
 * search.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TagListTest extends GuiBase
{
	@Test
	public void selectingATagShowsItsOwnFields() throws Exception
	{
		startAndOpen();
		select(gui.tagList, C);
		// The offset is the meta start MapBuilder recorded, shown as upper-case hex.
		assertEquals(Arrays.asList("196", "0x" + Integer.toHexString(maps.metaOffsets.get(C)).toUpperCase(), "DXT 1", "Shared"), fields());
		select(gui.tagList, D);
		assertEquals(Arrays.asList("A8R8G8B8", "Main Menu"), fields().subList(2, 4));
	}

	@Test
	public void addTagMovesTheSelectedTagDown() throws Exception
	{
		start();
		// With no map open, Add only reports it; the second click has a map but no selected tag.
		click(gui.addBtn);
		open(map);
		click(gui.addBtn);
		add(C);
		assertEquals(Arrays.asList(A, B, D), names(gui.tagListModel));
		assertEquals(Arrays.asList(C), names(gui.chosenListModel));
		assertEquals("No map is currently open.", dialogs.messages.get(0));
		assertEquals("No tag is selected.", dialogs.messages.get(1).split("\n")[0]);
	}

	@Test
	public void removeTagPutsTheTagBackAtItsSortedPlace() throws Exception
	{
		startAndOpen();
		click(gui.removeBtn);
		assertEquals(Arrays.asList("No tag selected.\nPlease select a tag from the bottom list"), dialogs.messages);
		add(C, D);
		select(gui.chosenList, D);
		click(gui.removeBtn);
		assertEquals(Arrays.asList(A, B, D), names(gui.tagListModel));
		add(A, B);
		select(gui.chosenList, B);
		click(gui.removeBtn);
		// B returns ahead of D in the top list, while the bottom list keeps the order tags were
		// added: C then A.
		assertEquals(Arrays.asList(B, D), names(gui.tagListModel));
		assertEquals(Arrays.asList(C, A), names(gui.chosenListModel));
	}

	@Test
	public void clearTagsPutsEveryTagBack() throws Exception
	{
		startAndOpen();
		add(B, A);
		click(gui.clearBtn);
		assertEquals(Arrays.asList(A, B, C, D), names(gui.tagListModel));
		assertEquals(0, gui.chosenListModel.getSize());
		add(C);
		dialogs.input = "nothing";
		click(gui.search);
		click(gui.clearBtn);
		// Clear refills the top list only with tags matching the active search, and C does not
		// match "nothing".
		assertEquals(Collections.emptyList(), names(gui.tagListModel));
	}

	@Test
	public void searchListsMatchingExternalTagsNotChosen() throws Exception
	{
		startAndOpen();
		add(D);
		dialogs.input = "bitmaps";
		click(gui.search);
		// D is chosen and the local bitmap is internal, so neither is listed; matching is
		// case-sensitive, since "objects" finds C but not B's "Objects".
		assertEquals(Arrays.asList(A, B, C), names(gui.tagListModel));
		dialogs.input = "objects";
		click(gui.search);
		assertEquals(Arrays.asList(C), names(gui.tagListModel));
		dialogs.input = "nothing";
		click(gui.search);
		// Each search prompt's message is recorded, so three prompts come before the single result
		// message.
		assertEquals(Arrays.asList("Enter all or part of the tag name.", "Enter all or part of the tag name.",
			"Enter all or part of the tag name.", "No Results Found"), dialogs.messages);
	}

	@Test
	public void aCancelledSearchKeepsTheCurrentOne() throws Exception
	{
		startAndOpen();
		dialogs.input = "o";
		click(gui.search);
		add(C);
		dialogs.input = null;
		// A null input cancels the prompt; the "o" search stays, so removing C puts it back beside
		// D.
		click(gui.search);
		select(gui.chosenList, C);
		click(gui.removeBtn);
		assertEquals(Arrays.asList(C, D), names(gui.tagListModel));
		assertEquals("Please enter text.", dialogs.messages.get(2));
	}

	@Test
	public void resetTagListShowsEveryExternalTagAgain() throws Exception
	{
		startAndOpen();
		dialogs.input = "o";
		click(gui.search);
		click(gui.clearSearch);
		assertEquals(Arrays.asList(A, B, C, D), names(gui.tagListModel));
		add(C);
		click(gui.clearSearch);
		select(gui.chosenList, C);
		click(gui.removeBtn);
		// Reset dropped the search, so the removed C returns to the full list.
		assertEquals(Arrays.asList(A, B, C, D), names(gui.tagListModel));
	}
}
