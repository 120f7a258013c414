import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program on a freshly written standard map, with its preferences cleared and its
 * dialogs answered by a Dialogs helper; presses its buttons and menu items on the event thread.
 */
abstract class GuiBase
{
	static final RawLocation[] SHARED = {RawLocation.MAIN_MENU, RawLocation.MULTI_PLAYER_SHARED, RawLocation.SINGLE_PLAYER_SHARED};
	static final String A = "effects\\bitmaps\\spark", B = "Objects\\Vehicles\\bitmaps\\hull",
		C = "objects\\weapons\\rifle\\bitmaps\\rifle", D = "ui\\mainmenu\\bitmaps\\logo";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final Preferences prefs = Preferences.userNodeForPackage(EditorGUI.class);
	Dialogs dialogs;
	MapBuilder maps;
	File map;
	EditorGUI gui;

	@Before
	public void setUp() throws Exception
	{
		// Preferences outlive the test, so stored shared-map paths from an earlier run are
		// cleared.
		prefs.clear();
		// Started before any click, so no modal dialog blocks the test.
		dialogs = new Dialogs();
		maps = MapBuilder.standard(folder.newFolder());
		map = maps.write("test.map");
	}

	@After
	public void tearDown() throws Exception
	{
		dialogs.stop();
		if (gui != null) {
			onEdt(gui::dispose);
			// The program's map file is closed after dispose, so its handle does not outlive the
			// test.
			if (gui.raf != null)
				gui.raf.close();
		}
	}

	/** Starts the program with the three shared paths already stored. */
	void start() throws Exception
	{
		for (RawLocation location : SHARED)
			prefs.put(location.name, maps.file(location).getPath());
		onEdt(() -> gui = new EditorGUI());
	}

	/** Starts the program and opens the standard map. */
	void startAndOpen() throws Exception
	{
		start();
		open(map);
	}

	void open(File file) throws Exception
	{
		// Queued before the click, because the chooser opens inside the click and takes the next
		// queued file.
		dialogs.files.add(file);
		click(gui.open);
	}

	void click(AbstractButton button) throws Exception
	{
		onEdt(button::doClick);
	}

	void select(JList list, String name) throws Exception
	{
		onEdt(() -> {
			// An unknown name leaves the selection as it was. Of several equal names the last is
			// selected.
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (list.getModel().getElementAt(i).toString().equals(name))
					list.setSelectedIndex(i);
		});
	}

	/** Selects the named tag in the top list and presses Add Tag. */
	void add(String... names) throws Exception
	{
		for (String name : names) {
			// An unknown name keeps the previous selection, so Add Tag would move that tag
			// instead.
			select(gui.tagList, name);
			click(gui.addBtn);
		}
	}

	/** The four fields: size, offset, format and location. */
	List<String> fields()
	{
		return Arrays.asList(gui.bitmSizeTxt.getText(), gui.bitmOffTxt.getText(), gui.bitmTypeTxt.getText(), gui.bitmLocTxt.getText());
	}

	static List<String> names(ListModel model)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++)
			names.add(model.getElementAt(i).toString());
		return names;
	}

	static void onEdt(Runnable runnable) throws Exception
	{
		// Blocks until the runnable has run, so the test sees its effect. Must not be called from
		// the event thread.
		SwingUtilities.invokeAndWait(runnable);
	}
}
