/*
 * Keeps the downloader's user preferences in memory and persists them as a Java properties file
 * named config.properties in the user data directory. The constructor makes sure the file exists
 * and then calls load, which replaces field defaults only for keys present in the file. The
 * setters, and the getters that fill in a missing default, call save, which rewrites every key
 * from the current fields. Fields that other classes in the package assign directly reach disk
 * only on the next save. The static constants describe the build and are read elsewhere, for
 * example in the exported shortcuts header.
 */
package ro.weldeno.mediadownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.filechooser.FileSystemView;

public class Settings {
	
	final static String APP_DIR_NAME = "MediaDownloader";	
	final static String APP_DIR_AUTHOR = "Northwind";
	final static String FFMPEG_VERSION = "5.0.1";
	final static String VERSION = "3.5.2-230327";
	final static String VERSION_LOG = "3.5.2";
	final static int    VERSION_NUMBER = 11;
	/**
	 * Unlike the three fields below, this starts non-null, so save writes it unless
	 * setEngineVersion(null) was called; load replaces it when the file has the key.
	 */
	private String engineVersion = "2023.03.04";

	/**
	 * These three start null so their getters can tell that no value was loaded and store a
	 * default; save leaves them out while they are null.
	 */
	private String downloadPath;
	private String conversionFormat;
	private String simultaneousDownloads;
	
	/**
	 * Package-private boxed flags whose initializers apply when the file lacks the key. Other
	 * classes may change them directly. Because save calls toString on each one, none of them may
	 * be set to null.
	 */
	Boolean notifyDownloadComplete = false;
	Boolean monitorClipboard = true;
	Boolean expandMultipleSources = true;
	Boolean preventPlaylistDownload = false;
	Boolean restrictFileNames = false;
	Boolean keepSourceOnComplete = false;
	Boolean deleteIncompleteDownloads = true;
	Boolean emptyDownloadsTableOnExit = false;
	Boolean openFolderOnHyperlink = true;
	Boolean showNotifications = true;
	Boolean notificationsAutoClose = true;
	Integer notificationsAutoCloseDelay = 10;
	Boolean notifyAllCompleted = true;
	Boolean notifyError = true;
	
	Boolean playSoundNotifications = true;
	Boolean playDownloadStart = true;
	/**
	 * Persisted under the key playConversionStart rather than its own name; save and load must
	 * keep using that same key or the stored value is lost.
	 */
	Boolean playMultipleSources = true;
	Boolean playError = true;
	Boolean playComplete = true;
	Boolean playAllComplete = true;
	Boolean playSoundOnProgramAlerts = true;

	/**
	 * Base name of a stylesheet that getThemeFile turns into Css/<theme>.css. save passes it
	 * straight to Properties.setProperty, which rejects null.
	 */
	String  theme = "dark-green";
	
	/**
	 * Assigned once by the constructor and shared by save and load.
	 */
	File configFile;
	Integer ignoredUpdateVersion = 0;
	
	public Settings() {
		
		// Utils.getUserDataDir supplies the folder, and the file name is always config.properties.
		configFile = new File(Utils.getUserDataDir(), "config.properties");
		
		try {
			// createNewFile does nothing when the file already exists, so earlier settings are
			// kept. On a first run it leaves an empty file, which load reads as having no keys. An
			// IOException is only printed, and load still runs.
			configFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs last so that values from the file replace the field initializers.
		load();
	}
	
	public void save(){
		
		Properties prop = new Properties();
		OutputStream output = null;
		 
		try {
			// Opening the stream truncates the file before any property is set, so every save
			// writes the full set of keys afresh.
			output = new FileOutputStream(configFile);
			
			// Null strings are skipped, so a value no getter has defaulted yet stays absent from
			// the file, and load then leaves that field null.
			if(downloadPath != null) prop.setProperty("downloadPath", downloadPath);
			if(conversionFormat != null) prop.setProperty("conversionFormat", conversionFormat);
			if(simultaneousDownloads != null) prop.setProperty("simultaneousDownloads", simultaneousDownloads);	
			if(engineVersion != null) prop.setProperty("engineVersion", engineVersion);							
			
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
			prop.setProperty("playConversionStart", playMultipleSources.toString());
			prop.setProperty("playComplete", playComplete.toString());
			prop.setProperty("playAllComplete", playAllComplete.toString());
			prop.setProperty("playError", playError.toString());						
			prop.setProperty("playSoundOnProgramAlerts", playSoundOnProgramAlerts.toString());						
			
			prop.setProperty("notificationsAutoClose", notificationsAutoClose.toString());
			prop.setProperty("notificationsAutoCloseDelay", notificationsAutoCloseDelay.toString());
			
			prop.setProperty("openFolderOnHyperlink", openFolderOnHyperlink.toString());
			
			prop.setProperty("ignoredUpdateVersion", ignoredUpdateVersion.toString());
			
			prop.setProperty("theme", theme);
			
			prop.store(output, null);
			
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			// The null check covers the case where the FileOutputStream constructor itself threw.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void load() {
		
		Properties prop = new Properties();
		InputStream input = null;
		 
		try {
			input = new FileInputStream(configFile);
			
			if (input != null) {
				
				prop.load(input);
				
				// Each key is copied only if present, so a missing key keeps the field's current
				// value; on the first load that is the initializer.
				if(prop.containsKey("downloadPath")) {
					downloadPath = prop.getProperty("downloadPath");
				}
				
				if(prop.containsKey("conversionFormat")) {
					conversionFormat = prop.getProperty("conversionFormat");
				}
				
				if(prop.containsKey("simultaneousDownloads")) {
					simultaneousDownloads = prop.getProperty("simultaneousDownloads");
				}
				
				if(prop.containsKey("engineVersion")) {
					engineVersion = prop.getProperty("engineVersion");
				}				
				
				// Boolean.parseBoolean returns true only for "true" in any letter case; any other
				// text, such as "yes" or "1", loads as false.
				if(prop.containsKey("monitorClipboard")) {
					monitorClipboard = Boolean.parseBoolean(prop.getProperty("monitorClipboard"));
				}
				
				if(prop.containsKey("restrictFileNames")) {
					restrictFileNames = Boolean.parseBoolean(prop.getProperty("restrictFileNames"));
				}
				
				if(prop.containsKey("expandMultipleSources")) {
					expandMultipleSources = Boolean.parseBoolean(prop.getProperty("expandMultipleSources"));
				}
				
				if(prop.containsKey("preventPlaylistDownload")) {
					preventPlaylistDownload = Boolean.parseBoolean(prop.getProperty("preventPlaylistDownload"));
				}
				
				if(prop.containsKey("keepSourceOnComplete")) {
					keepSourceOnComplete = Boolean.parseBoolean(prop.getProperty("keepSourceOnComplete"));
				}
				
				if(prop.containsKey("deleteIncompleteDownloads")) {
					deleteIncompleteDownloads = Boolean.parseBoolean(prop.getProperty("deleteIncompleteDownloads"));
				}
								
				if(prop.containsKey("emptyDownloadsTableOnExit")) {
					emptyDownloadsTableOnExit = Boolean.parseBoolean(prop.getProperty("emptyDownloadsTableOnExit"));
				}
					
				if(prop.containsKey("openFolderOnHyperlink")) {
					openFolderOnHyperlink = Boolean.parseBoolean(prop.getProperty("openFolderOnHyperlink"));
				}
							
				if(prop.containsKey("showNotifications")) {
					showNotifications = Boolean.parseBoolean(prop.getProperty("showNotifications"));
				}
				
				if(prop.containsKey("notifyDownloadComplete")) {
					notifyDownloadComplete = Boolean.parseBoolean(prop.getProperty("notifyDownloadComplete"));
				}
				
				if(prop.containsKey("notifyAllCompleted")) {
					notifyAllCompleted = Boolean.parseBoolean(prop.getProperty("notifyAllCompleted"));
				}
				if(prop.containsKey("notifyError")) {
					notifyError = Boolean.parseBoolean(prop.getProperty("notifyError"));
				}
													
				if(prop.containsKey("playSoundOnProgramAlerts")) {
					playSoundOnProgramAlerts = Boolean.parseBoolean(prop.getProperty("playSoundOnProgramAlerts"));
				}
									
				if(prop.containsKey("playSoundNotifications")) {
					playSoundNotifications = Boolean.parseBoolean(prop.getProperty("playSoundNotifications"));
				}
				
				if(prop.containsKey("playDownloadStart")) {
					playDownloadStart = Boolean.parseBoolean(prop.getProperty("playDownloadStart"));
				}
				
				// Read back from playConversionStart, the key that save uses for
				// playMultipleSources.
				if(prop.containsKey("playConversionStart")) {
					playMultipleSources = Boolean.parseBoolean(prop.getProperty("playConversionStart"));
				}
				
				if(prop.containsKey("playComplete")) {
					playComplete = Boolean.parseBoolean(prop.getProperty("playComplete"));
				}
				
				if(prop.containsKey("playAllComplete")) {
					playAllComplete = Boolean.parseBoolean(prop.getProperty("playAllComplete"));
				}
				
				if(prop.containsKey("playError")) {
					playError = Boolean.parseBoolean(prop.getProperty("playError"));
				}

				if(prop.containsKey("notificationsAutoClose")) {
					notificationsAutoClose = Boolean.parseBoolean(prop.getProperty("notificationsAutoClose"));
				}
				
				if(prop.containsKey("notificationsAutoCloseDelay")) {
					// Only IOException is caught here, so a non-numeric value makes
					// Integer.parseInt throw NumberFormatException out of load and, on
					// construction, out of the constructor.
					notificationsAutoCloseDelay = Integer.parseInt(prop.getProperty("notificationsAutoCloseDelay"));
				}
				
				if(prop.containsKey("ignoredUpdateVersion")) {
					ignoredUpdateVersion = Integer.parseInt(prop.getProperty("ignoredUpdateVersion"));
				}
				
				if(prop.containsKey("theme")) {
					theme = prop.getProperty("theme");
				}				
				
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getDownloadPath() {
		
		// On first use this creates a folder named for the program inside FileSystemView's default
		// directory and saves its absolute path, so later calls and later runs return the stored
		// path.
		if(downloadPath == null) {

			File home = FileSystemView.getFileSystemView().getDefaultDirectory();
			File downloadDir = new File(home, "Northwind Media Downloader");
			downloadDir.mkdirs();
			
			downloadPath = downloadDir.getAbsolutePath();
			save();
		}
		
		return downloadPath;
	}
	
	public void setDownloadPath(String downloadPath) {
		// Each setter persists immediately, rewriting the whole file.
		this.downloadPath = downloadPath;

		save();
	}
	
	public String getConversionFormat() {
		
		if(conversionFormat == null) {
			// "auto" is the default, stored the first time it is read.
			conversionFormat = "auto";
			
			save();
		}
		
		return conversionFormat;
	}
	
	public void setConversionFormat(String conversionFormat) {
		this.conversionFormat = conversionFormat;

		save();
	}
	
	public String getSimultaneousDownloads() {
		
		if(simultaneousDownloads == null) {
			// Kept as text. The default "5" becomes 5 in getSimultaneousDownloadsCount.
			simultaneousDownloads = "5";
			
			save();
		}
		
		return simultaneousDownloads;
	}
	
	public void setSimultaneousDownloads(String simultaneousDownloads) {
		this.simultaneousDownloads = simultaneousDownloads;
		
		save();
	}
	
	public int getSimultaneousDownloadsCount() {
		
		// Parses the stored text, so a non-numeric value that came from the file or from
		// setSimultaneousDownloads throws NumberFormatException here.
		return Integer.parseInt(getSimultaneousDownloads());
	}
	
	public String getEngineVersion() {		
		return engineVersion;
	}
	
	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
		
		save();
	}
	
	public String getThemeFile() {
		
		try {
			// With the initial theme "dark-green" the resource requested is Css/dark-green.css.
			// Whatever Utils.getFileFromResource returns is passed back unchanged.
			return Utils.getFileFromResource("Css/" + theme + ".css");
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		// Reached only when the lookup throws. The fallback is a plain resource path that is not
		// resolved through Utils.
		return "Css/default.css";
	}
	
}
