/*
 * Keeps the list of library file paths and the library version in the PreferenceStore singleton.
 * It uses one key per index plus a stored count. setLogger must be called before any other method,
 * since every method logs through the static logger.
 */
package proj.entry;

import java.io.File;
import java.util.ArrayList;

import proj.debug.Logger;
import proj.store.PreferenceStore;

public class LibraryHelper implements Constant
{
	private static Logger logger = null;
	private static LibraryHelper instance = null;

	private LibraryHelper()
	{
	}

	public static LibraryHelper getInstance()
	{
		if (instance == null)
		{
			instance = new LibraryHelper();
		}
		return instance;
	}

	private String getKey(int index)
	{
		// For example, index 3 gives "library_prefix_3".
		return String.format("library_prefix_%1$d", index);
	}

	public static void setLogger(Logger l)
	{
		logger = l;
	}

	public ArrayList<File> getLibraries()
	{
		ArrayList<File> list = new ArrayList<File>();

		// Only the first library_count keys are read, so stale keys past the count are ignored.
		int size = PreferenceStore.getInstance().getInt("library_count");
		for (int index = 0; index < size; index++)
		{
			String name = PreferenceStore.getInstance().getString(getKey(index));
			list.add(new File(name));
			logger.debug("getLibrary:" + name);
		}
		logger.debug("getLibrary,size:" + size);

		return list;
	}

	public int getVersion()
	{
		int version = -1;
		// With no stored version, -1 is returned and a warning is logged.
		if (!PreferenceStore.getInstance().contain("library_version"))
		{
			logger.warn("Share Preference has no lib ver key, use " + version);
		}
		else
		{
			version = PreferenceStore.getInstance().getInt("library_version");
		}
		return version;
	}

	public void saveLibraries(ArrayList<File> files)
	{
		int size = files.size();
		// Keys 0 to size-1 are overwritten. Higher keys from a longer earlier list remain but fall
		// outside the new count.
		for (int index = 0; index < size; index++)
		{
			String key = getKey(index);
			String value = files.get(index).getAbsolutePath();
			PreferenceStore.getInstance().put(key, value);
			logger.debug("saveLibrary:" + value);
		}
		PreferenceStore.getInstance().put("library_count", size);
		logger.debug("saveLibraries,size:" + size);
	}

	public void saveVersion(int version)
	{
		PreferenceStore.getInstance().put("library_version", version);
		logger.debug("saveLibraryVersion:" + version);
	}
}
