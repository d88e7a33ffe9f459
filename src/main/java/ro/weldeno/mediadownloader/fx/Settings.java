/*
 * Keeps the program's user settings in memory and stores them as a properties file under the
 * directory returned by Download.getEngineDirectory(). The constructor makes sure the file exists
 * and then calls load(), which replaces a field's built-in default only when its key is present in
 * the file. Every setter and every lazy default in a getter calls save(), which rewrites the whole
 * file from the current field values. The key names used in save() and load() must stay identical,
 * because load() matches them exactly and ignores any other key.
 */
package ro.weldeno.mediadownloader.fx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.filechooser.FileSystemView;

public class Settings
{
	/**
	 * Static constants that save() and load() never touch, so they never reach the properties
	 * file.
	 */
	static final String VERSION = "3.1.2-200501";
	static final String VERSION_LOG = "3.1";
	static final int VERSION_NUMBER = 6;
	/**
	 * These three strings stay null until load() finds their key or their getter fills in a
	 * default, and save() leaves out any that are still null.
	 */
	private String downloadPath;
	private String conversionFormat;
	private String simultaneousDownloads;

	/**
	 * Each initializer is the value used when the file has no matching key, as with a freshly
	 * created empty file.
	 */
	Boolean notifyDownloadComplete = false;

	Boolean monitorClipboard = true;
	Boolean expandMultipleSources = true;
	Boolean preventPlaylistDownload = false;
	Boolean restrictFileNames = false;
	Boolean keepSourceOnComplete = false;
	Boolean deleteIncompleteDownloads = false;
	Boolean emptyDownloadsTableOnExit = false;
	Boolean openFolderOnHyperlink = false;

	Boolean showNotifications = true;
	Boolean notificationsAutoClose = true;
	Integer notificationsAutoCloseDelay = 10;

	/**
	 * Unlike the three strings above, this has a non-null default, so save() always writes it
	 * unless a caller sets it to null.
	 */
	private String engineVersion = "2020.03.24";


	Boolean notifyAllCompleted = true;
	Boolean notifyError = true;

	Boolean playSoundNotifications = true;
	Boolean playDownloadStart = true;
	Boolean playMultipleSources = true;
	Boolean playError = true;
	Boolean playComplete = true;
	Boolean playAllComplete = true;

	File configFile;

	public Settings()
	{

		configFile = new File(Download.getEngineDirectory(),"config.properties");
		try
		{
			// createNewFile() returns false without error when the file already exists, so
			// existing settings are kept. If creation fails, the trace is printed and load() still
			// runs; its open then fails too and is printed, leaving every default in place.
			configFile.createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		load();
	}

	public void save()
	{
		Properties prop = new Properties();
		OutputStream output = null;

		try
		{

			// Opening the stream truncates the file at once, and the whole set of keys is written
			// again below, so any key not written here is dropped on every save.
			output = new FileOutputStream(configFile);

			if(downloadPath != null)
			prop.setProperty("downloadPath", downloadPath);
			if(conversionFormat != null)
			prop.setProperty("conversionFormat", conversionFormat);
			if(simultaneousDownloads != null)
			prop.setProperty("simultaneousDownloads", simultaneousDownloads);
			if(engineVersion != null)
			prop.setProperty("engineVersion", engineVersion);

			prop.setProperty("monitorClipboard", monitorClipboard.toString());
			prop.setProperty("expandMultipleSources", expandMultipleSources.toString());
			prop.setProperty("preventPlaylistDownload", preventPlaylistDownload.toString());
			prop.setProperty("restrictFileNames", restrictFileNames.toString());
			prop.setProperty("keepSourceOnComplete", keepSourceOnComplete.toString());
			prop.setProperty("deleteIncompleteDownloads", deleteIncompleteDownloads.toString());
			prop.setProperty("emptyDownloadsTableOnExit", emptyDownloadsTableOnExit.toString());

			prop.setProperty("showNotifications", showNotifications.toString());
			prop.setProperty("notifyDownloadComplete", notifyDownloadComplete.toString());
			prop.setProperty("notifyAllCompleted", notifyAllCompleted.toString());
			prop.setProperty("notifyError", notifyError.toString());

			prop.setProperty("playSoundNotifications", playSoundNotifications.toString());
			prop.setProperty("playDownloadStart", playDownloadStart.toString());
			// The key name differs from the field name; load() reads the same key, so the two must
			// change together.
			prop.setProperty("playConversionStart", playMultipleSources.toString());
			prop.setProperty("playComplete", playComplete.toString());
			prop.setProperty("playAllComplete", playAllComplete.toString());
			prop.setProperty("playError", playError.toString());

			prop.setProperty("notificationsAutoClose", notificationsAutoClose.toString());
			// Stored as decimal text, for example "10", which load() turns back into an Integer
			// with Integer.parseInt.
			prop.setProperty("notificationsAutoCloseDelay", notificationsAutoCloseDelay.toString());

			prop.setProperty("openFolderOnHyperlink", openFolderOnHyperlink.toString());

			// Properties.store escapes keys and values as needed, so a path with backslashes or
			// colons reads back unchanged.
			prop.store(output, null);

		}
		catch(IOException io)
		{
			io.printStackTrace();
		}
		finally
		{
			if(output != null)
			{
				try
				{
					output.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	public void load()
	{

		Properties prop = new Properties();
		InputStream input = null;

		try
		{

			input = new FileInputStream(configFile);


			// load a properties file
			if(input != null)
			{
				// Keys missing from the file leave the current field values untouched, so an empty
				// file yields only defaults.
				prop.load(input);

				if(prop.containsKey("downloadPath"))
					downloadPath = prop.getProperty("downloadPath");
				if(prop.containsKey("conversionFormat"))
					conversionFormat = prop.getProperty("conversionFormat");
				if(prop.containsKey("simultaneousDownloads"))
					simultaneousDownloads = prop.getProperty("simultaneousDownloads");
				if(prop.containsKey("engineVersion"))
					engineVersion = prop.getProperty("engineVersion");

				if(prop.containsKey("monitorClipboard"))
					monitorClipboard = Boolean.parseBoolean(prop.getProperty("monitorClipboard"));
				if(prop.containsKey("restrictFileNames"))
					restrictFileNames = Boolean.parseBoolean(prop.getProperty("restrictFileNames"));
				if(prop.containsKey("expandMultipleSources"))
					expandMultipleSources = Boolean.parseBoolean(prop.getProperty("expandMultipleSources"));
				if(prop.containsKey("preventPlaylistDownload"))
					preventPlaylistDownload = Boolean.parseBoolean(prop.getProperty("preventPlaylistDownload"));
				if(prop.containsKey("keepSourceOnComplete"))
					keepSourceOnComplete = Boolean.parseBoolean(prop.getProperty("keepSourceOnComplete"));
				if(prop.containsKey("deleteIncompleteDownloads"))
					deleteIncompleteDownloads = Boolean.parseBoolean(prop.getProperty("deleteIncompleteDownloads"));
				if(prop.containsKey("emptyDownloadsTableOnExit"))
					emptyDownloadsTableOnExit = Boolean.parseBoolean(prop.getProperty("emptyDownloadsTableOnExit"));

				if(prop.containsKey("openFolderOnHyperlink"))
					openFolderOnHyperlink = Boolean.parseBoolean(prop.getProperty("openFolderOnHyperlink"));

				if(prop.containsKey("showNotifications"))
					showNotifications = Boolean.parseBoolean(prop.getProperty("showNotifications"));
				if(prop.containsKey("notifyDownloadComplete"))
					notifyDownloadComplete = Boolean.parseBoolean(prop.getProperty("notifyDownloadComplete"));
				if(prop.containsKey("notifyAllCompleted"))
					notifyAllCompleted = Boolean.parseBoolean(prop.getProperty("notifyAllCompleted"));
				if(prop.containsKey("notifyError"))
					notifyError = Boolean.parseBoolean(prop.getProperty("notifyError"));

				if(prop.containsKey("playSoundNotifications"))
					playSoundNotifications = Boolean.parseBoolean(prop.getProperty("playSoundNotifications"));
				if(prop.containsKey("playDownloadStart"))
					playDownloadStart = Boolean.parseBoolean(prop.getProperty("playDownloadStart"));
				if(prop.containsKey("playConversionStart"))
					playMultipleSources = Boolean.parseBoolean(prop.getProperty("playConversionStart"));
				if(prop.containsKey("playComplete"))
					playComplete = Boolean.parseBoolean(prop.getProperty("playComplete"));
				if(prop.containsKey("playAllComplete"))
					playAllComplete = Boolean.parseBoolean(prop.getProperty("playAllComplete"));
				if(prop.containsKey("playError"))
					playError = Boolean.parseBoolean(prop.getProperty("playError"));

				if(prop.containsKey("notificationsAutoClose"))
					notificationsAutoClose = Boolean.parseBoolean(prop.getProperty("notificationsAutoClose"));
				if(prop.containsKey("notificationsAutoCloseDelay"))
					notificationsAutoCloseDelay = Integer.parseInt(prop.getProperty("notificationsAutoCloseDelay"));

			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}

		}
	}



	public String getDownloadPath()
	{
		// On the first call, the default folder is created beneath the platform's default user
		// directory and saved, so later calls and later runs reuse the same path.
		if(downloadPath == null)
		{
			File home = FileSystemView.getFileSystemView().getDefaultDirectory();
			File downloadDir = new File(home, "Pontes Media Downloader");

			// The result of mkdirs() is not checked, so the path is stored and returned even if
			// the folder could not be created.
			downloadDir.mkdirs();
			downloadPath = downloadDir.getAbsolutePath();
			save();
		}
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath)
	{
		this.downloadPath = downloadPath;
		save();
	}

	public String getConversionFormat()
	{
		if(conversionFormat == null)
		{
			// The first read stores "auto" and saves it, so the default is written to the file.
			conversionFormat = "auto";
			save();
		}
		return conversionFormat;
	}

	public void setConversionFormat(String conversionFormat)
	{
		this.conversionFormat = conversionFormat;
		save();
	}

	public String getSimultaneousDownloads()
	{
		if(simultaneousDownloads == null)
		{
			// The default is the text "3", which getSimultaneousDownloadsCount() parses to the int
			// 3.
			simultaneousDownloads = 3 + "";
			save();
		}
		return simultaneousDownloads;
	}

	public void setSimultaneousDownloads(String simultaneousDownloads)
	{
		this.simultaneousDownloads = simultaneousDownloads;
		save();
	}

	public int getSimultaneousDownloadsCount()
	{
		// Goes through the getter so the default applies; a stored value such as "abc" makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(getSimultaneousDownloads());
	}

	public String getEngineVersion()
	{
		// Unlike the other getters, this one never saves, because the field already has a non-null
		// default.
		return engineVersion;
	}

	public void setEngineVersion(String engineVersion)
	{
		this.engineVersion = engineVersion;
		save();
	}

}
