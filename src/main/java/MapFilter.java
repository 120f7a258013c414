import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets the file choosers show folders and map files only.
 */
public class MapFilter extends FileFilter
{
	@Override
	public boolean accept(File file)
	{
		// Folders must pass so the chooser can still be navigated; the extension check ignores
		// case.
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".map");
	}

	@Override
	public String getDescription()
	{
		return "Map Files (*.map)";
	}
}
