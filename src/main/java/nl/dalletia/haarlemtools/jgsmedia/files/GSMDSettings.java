package nl.dalletia.haarlemtools.jgsmedia.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;

/****
 * 
 * This is the GSMDSettings Class which contains and controls a save file for
 * program settings.
 * 
 *
 */
public class GSMDSettings {
	/**
	 * gUndo records each change as the key and the value it replaced, in order, so undo and
	 * discardChanges can restore them newest first.
	 */
	private final Properties gSettings = new Properties();
	private final ArrayList<GSMDSettingsUndo> gUndo = new ArrayList<GSMDSettingsUndo>();
	private final File gAppDataFolder, gProgAppDataFolder;
	private final String gAppDataFolderPath, gProgAppDataFolderPath;
	private final String gAppName, gAppTitle;
	
	
	/****
	 * 
	 * This is the GSMDSettingsUndo Class which contains a settings key and value to restore/save.
	 * 
	 *
	 */
	class GSMDSettingsUndo {
		private final String gSetting, gValue;
		
		 /****
		  * 
		  * Construct a new GSMDSettingsUndo object.
		  *  
		  * @param setting The settings key.
		  * @param value The settings value.
		  */
		public GSMDSettingsUndo(String setting, String value) {
			gSetting = setting;
			gValue = value;
		}
		
		/****
		  * 
		  * This function retrieves the settings key.
		  *  
		  * @return The undo's settings key.
		  */
		public String getSetting() { return gSetting; }
		
		/****
		  * 
		  * This function retrieves the settings value.
		  *  
		  * @return The undo's settings value.
		  */
		public String getValue() { return gValue; }
	}
	
	/****
	  * 
	  * This constructs a new GSMDSettings object, taking in the app's name, own
	  * executable directory, and application title arguments.
	  * 
	  * @param appName The application's name for the settings file.
	  * @param exeDir The executable's directory.
	  * @param appTitle The application's title for the settings header.
	  */
	public GSMDSettings(String appName, File exeDir, String appTitle) {
		gAppName = appName;
		gAppTitle = appTitle;
		
		// On Windows the base folder comes from USERPROFILE, elsewhere from user.home.
		String userPath = System.getProperty("os.name").toLowerCase().contains("windows") ? System.getenv("USERPROFILE") : System.getProperty("user.home");
		File progData = new File(userPath + "/DALLETIA/" + gAppName);
		File progDataApp = new File(exeDir, "Settings/DALLETIA/" + gAppName);
		gAppDataFolder = progData;
		gProgAppDataFolder = progDataApp;
		
		// The user folder is created up front so the settings files can later be written into it;
		// the program folder beside the executable is never created.
		if(!gAppDataFolder.exists()) { gAppDataFolder.mkdirs(); }
		
		String appdatapath;
		try {
			appdatapath = gAppDataFolder.getCanonicalPath();
		} catch (IOException ex) {
			appdatapath = gAppDataFolder.getAbsolutePath();
		}
		gAppDataFolderPath = appdatapath;
		
		try {
			appdatapath = gProgAppDataFolder.getCanonicalPath();
		} catch (IOException ex) {
			appdatapath = gProgAppDataFolder.getAbsolutePath();
		}
		gProgAppDataFolderPath = appdatapath;
		
		loadProperties();
	}
	
	/****
	  * 
	  * This constructs a new GSMDSettings object, taking in the app's name, own
	  * executable directory, application title arguments, and loads the settings
	  * from a specified custom directory, otherwise the default user directory.
	  * 
	  * @param appName The application's name for the settings file.
	  * @param exeDir The executable's directory.
	  * @param appTitle The application's title for the settings header.
	  * @param appDir The custom settings directory, or null for the default user directory.
	  */
	public GSMDSettings(String appName, File exeDir, String appTitle, String appDir) {
		gAppName = appName;
		gAppTitle = appTitle;
		
		// Same layout as the other constructor, except that a non-null appDir replaces the user
		// folder entirely.
		String userPath = System.getProperty("os.name").toLowerCase().contains("windows") ? System.getenv("USERPROFILE") : System.getProperty("user.home");
		File progData = (appDir == null ? new File(userPath + "/DALLETIA/" + gAppName) : new File(appDir));
		File progDataApp = new File(exeDir, "Settings/DALLETIA/" + gAppName);
		gAppDataFolder = progData;
		gProgAppDataFolder = progDataApp;
		
		if(!gAppDataFolder.exists()) { gAppDataFolder.mkdirs(); }
		
		String appdatapath;
		try {
			appdatapath = gAppDataFolder.getCanonicalPath();
		} catch (IOException ex) {
			appdatapath = gAppDataFolder.getAbsolutePath();
		}
		gAppDataFolderPath = appdatapath;
		
		try {
			appdatapath = gProgAppDataFolder.getCanonicalPath();
		} catch (IOException ex) {
			appdatapath = gProgAppDataFolder.getAbsolutePath();
		}
		gProgAppDataFolderPath = appdatapath;
		
		loadProperties();
	}
	
	/**
	 * Null-aware equality: two nulls are equal and a null never equals a string.
	 */
	private boolean stringsEqual(String s1, String s2) {
		if(s1 == null) {
			return s2 == null;
		}
		if(s2 == null) {
			return false;
		}
		
		return s1.equals(s2);
	}
	
	/**
	 * Files.copy with replace is the first choice; the byte stream loop only runs if that method
	 * is missing at run time. Returns false on any I/O error.
	 */
	private boolean copyFile(File source, File dest) {
		try {
			Path sourcePath = source.toPath();
			Path destPath = dest.toPath();
			try {
				Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
				return true;
			} catch(IOException ex) {}
			
			return false;
		} catch(NoSuchMethodError er) {
			try {
				InputStream is = null;
				OutputStream os = null;
				boolean success = false;
				try {
					is = new FileInputStream(source);
					os = new FileOutputStream(dest);
					byte[] buffer = new byte[1024];
					int length;
					
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					success = true;
				} finally {
					if(is != null) {
						is.close();
					}
					if(os != null) {
						os.close();
					}
				}
				
				return success;
			} catch(IOException ex) {
				return false;
			}
		}
	}
	
	/**
	 * Merges one key from the shipped defaults into the user settings. Keys the user lacks are
	 * always taken. Keys the user has are only updated when the user value still equals the
	 * previous default, i.e. the user never changed it, and the default has since changed. Returns
	 * true when the user settings were modified.
	 */
	private boolean syncValue(String key, String value, String userValue, String backupValue, boolean remove) {
		if(userValue == null) {
			if(value == null) { return false; }
			gSettings.put(key, value);
			return true;
		} else {
			boolean isDefault = stringsEqual(backupValue, userValue);
			boolean isDefaultChanged = !stringsEqual(value, backupValue);
			boolean isRemoved = backupValue != null && value == null;
			
			if(isDefault && isDefaultChanged) {
				if(isRemoved && remove) {
					gSettings.remove(key);
				} else {
					gSettings.put(key, value);
				}
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Files in the user folder: .properties is the latest copy of the program defaults,
	 * .properties.last is the defaults as of the previous merge, and .properties.user holds the
	 * user's own settings.
	 */
	private void loadProperties() {
		File propertiesFile = new File(gAppDataFolder, gAppName + ".properties");
		File propertiesFileBackup = new File(gAppDataFolder, gAppName + ".properties.last");
		File propertiesFileUser = new File(gAppDataFolder, gAppName + ".properties.user");
		
		File propertiesFileApp = new File(gProgAppDataFolder, gAppName + ".properties");
		
		// A plain .properties left from an older layout becomes the user file when none exists
		// yet.
		if(!propertiesFileUser.exists() && propertiesFile.exists()) {
			propertiesFile.renameTo(propertiesFileUser);
		}
		
		if(propertiesFileApp.exists()) {
			long pt = propertiesFile.exists() ? propertiesFile.lastModified() : 0;
			long pat = propertiesFileApp.exists() ? propertiesFileApp.lastModified() : 0;
			
			// Defaults are refreshed from the program folder only when that copy is newer; the
			// first copy also seeds the user file.
			if(pat > pt) {
				copyFile(propertiesFileApp, propertiesFile);
				
				if(!propertiesFileUser.exists() && propertiesFile.exists()) {
					copyFile(propertiesFile, propertiesFileUser);
				}
			}
		}
		
		boolean loaded = false;
		
		if(propertiesFileUser.exists()) {
			InputStream propertyFile;
			try {
				propertyFile = new FileInputStream(propertiesFileUser);
				
				gSettings.load(propertyFile);
				loaded = true;
			} catch (IOException e) { }
			
		} else if(propertiesFileApp.exists()) {
			InputStream propertyFile;
			try {
				propertyFile = new FileInputStream(propertiesFileApp);
				
				gSettings.load(propertyFile);
				
				loaded = true;
				
				System.out.printf("Props loaded from: %s\n", propertiesFileApp.getAbsoluteFile());
				
				// This branch returns early, so no merge and no backup happen when only the
				// program defaults exist.
				return;
			} catch (IOException e) { }
		}
		
		boolean rootChanged = false;
		if(propertiesFile.exists()) {
			Properties props = new Properties();
			
			InputStream propertyFile;
			try {
				propertyFile = new FileInputStream(propertiesFile);
				
				props.load(propertyFile);
			} catch (IOException e) { return; }
			
			if(propertiesFileBackup.exists()) {
				Properties backup = new Properties();
				
				// With both user settings and a previous defaults snapshot, each key is merged so
				// only untouched user values follow the changed defaults.
				if(loaded) {
					InputStream propertyFile2;
					try {
						propertyFile2 = new FileInputStream(propertiesFileBackup);
						
						backup.load(propertyFile2);
					} catch (IOException e) { return; }
					
					TreeMap<String, String> propSorted = new TreeMap<String, String>(new GSMDStringComparator());
					
					for(Object key : props.keySet()) {
						propSorted.put((String) key, props.getProperty((String) key));
					}
					
					TreeMap<String, String> backSorted = new TreeMap<String, String>(new GSMDStringComparator());
					
					for(Object key : backup.keySet()) {
						backSorted.put((String) key, backup.getProperty((String) key));
					}
					
					// Both key sets are walked, so added keys and removed keys are not missed;
					// removal only applies when walking the backup.
					if(!propSorted.isEmpty()) {
						for(Map.Entry<String, String> p : propSorted.entrySet()) {
							String key = (String) p.getKey();
							String value = (String) p.getValue();
							String userValue = (gSettings.containsKey(key) ? gSettings.getProperty(p.getKey()) : null);
							String bvalue = backSorted.get(p.getKey());
							
							if(syncValue(key, value, userValue, bvalue, false)) {
								rootChanged = true;
							}
						}
					}
					if(!backSorted.isEmpty()) {
						for(Map.Entry<String, String> p : backSorted.entrySet()) {
							String key = (String) p.getKey();
							String value = propSorted.get(p.getKey());
							String userValue = (gSettings.containsKey(p.getKey()) ? gSettings.getProperty(p.getKey()) : null);
							String bvalue = p.getValue();
							
							if(syncValue(key, value, userValue, bvalue, true)) {
								rootChanged = true;
							}
						}
					}
				} else {
					gSettings.putAll(props);
					
					rootChanged = true;
				}
			} else {
				// Without a snapshot, every default the user lacks is added and existing user
				// values are kept.
				for(Object key : props.keySet()) {
					String value = (String) props.getProperty((String) key);
					String userValue = (gSettings.containsKey((String) key) ? gSettings.getProperty((String) key) : null);
					String bvalue = null;
					syncValue((String) key, value, userValue, bvalue, false);
				}
				
				rootChanged = true;
			}
		}
		
		// The merged user settings are written, then the current defaults become the new snapshot,
		// so the next load only sees changes made after this one.
		if(rootChanged && (loaded || !propertiesFileUser.exists())) {
			try {
				OutputStream out = new FileOutputStream(propertiesFileUser);
				gSettings.store(out, gAppTitle + " Settings");
				out.close();
				copyFile(propertiesFile, propertiesFileBackup);
			} catch (IOException e) { }
		}
	}
	
	/**
	 * 
	 * This function retrieves the application's name
	 * 
	 * @return The application's name
	 */
	public String getAppName() { return gAppName; }
	
	/**
	 * 
	 * This function gets the application's title
	 * 
	 * @return The application's title
	 */
	public String getAppTitle() { return gAppTitle; }
	
	/**
	 * 
	 * This function will set the value of a key in the settings. This does not save the value to
	 * the settings file, and changes will need to be either discarded or saved with the discardChanges()
	 * or saveChanges() functions.
	 * 
	 * @param setting The setting key.
	 * @param value The setting's new value.
	 * @return If the settings key value was set.
	 */
	public boolean setSetting(String setting, String value) {
		if(setting == null || setting.isEmpty()) { return false; }
		
		// A change is only recorded when the key is new or its value differs, so setting a value
		// to what it already is leaves no undo entry.
		if(!gSettings.containsKey(setting) || !gSettings.getProperty(setting, value).equals(value)) {
			String prop = (String) gSettings.setProperty(setting, value);
		
			GSMDSettingsUndo undo = new GSMDSettingsUndo(setting, prop);
			gUndo.add(undo);
		}
		
		return true;
	}
	
	/**
	 * 
	 * This function retrieves the value of a key. If the value doesn't exist, the value
	 * of the defaultValue is returned.
	 * 
	 * @param setting The desired key's value
	 * @param defaultValue The default value to return for non-existant keys.
	 * @return The value of the specified key
	 */
	public String getSetting(String setting, String defaultValue) { return gSettings.getProperty(setting, defaultValue); }
	
	/**
	 * 
	 * This function returns if the settings has been changed (Through setSetting(String setting, String value))
	 * 
	 * @return Whether the settings have changed.
	 */
	public boolean isChanged() { return (gUndo.size() > 0); }
	
	/**
	 * 
	 * This function returns if the settings has been changed (Through setSetting(String setting, String value))
	 * on the specified key.
	 * 
	 * @param setting The key to check if it has been changed
	 * @return Whether the settings for the specified key have changed.
	 */
	public boolean isChanged(String setting) {
		if(gUndo.size() <= 0) { return false; }
		
		for(GSMDSettingsUndo undo : gUndo) {
			// Keys are matched ignoring case here, although the Properties lookup itself is
			// case-sensitive.
			if(undo.getSetting().equalsIgnoreCase(setting)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * This function will undo the most recent change (Through setSetting(String setting, String value)).
	 * If there are no changes to the settings, null is returned.
	 * 
	 * @return The key which was undone if successful
	 */
	public String undo() {
		if(gUndo.size() > 0) {
			GSMDSettingsUndo undo = gUndo.remove(gUndo.size() - 1);
			if(undo != null) {
				// A null old value means the key did not exist before, so undo removes it.
				if(undo.getValue() == null) {
					gSettings.remove(undo.getSetting());
				} else {
					gSettings.setProperty(undo.getSetting(), undo.getValue());
				}
				
				return undo.getSetting();
			}
			
			return null;
		}
		
		return null;
	}
	
	/**
	 * 
	 * This function will revert all changes made (Through setSetting(String setting, String value)),
	 * undoing them from the most recent to the oldest.
	 * 
	 */
	public void discardChanges() {
		for(int i = gUndo.size() - 1; i >= 0; --i) {
			GSMDSettingsUndo undo = gUndo.remove(i);
			
			if(undo != null) {
				if(undo.getValue() == null) {
					gSettings.remove(undo.getSetting());
				} else {
					gSettings.setProperty(undo.getSetting(), undo.getValue());
				}
			}
		}
	}
	
	/**
	 * 
	 * This function will save the settings to the user settings file, clearing the
	 * undo history. This function will only save the user settings if the
	 * GSMDSettings has changed in any way or the file doesn't exist yet. To force saving
	 * of the user settings, See saveAll()
	 * 
	 */
	public void saveChanges() {
		File outFile = new File(gAppDataFolder, gAppName + ".properties.user");
		
		// Writes only when something changed or the user file is missing; the undo history is
		// kept if the write fails.
		if(!outFile.exists() || gUndo.size() > 0) {
			OutputStream out;
			try {
				out = new FileOutputStream(outFile);
				
				gSettings.store(out, gAppTitle + " Settings");
				gUndo.clear();
			} catch (IOException e) { }
		} else {
			gUndo.clear();
		}
	}
	
	/**
	 * 
	 * This function will save the settings to the user settings file, clearing the
	 * undo history. This function will save the user settings regardless of if
	 * the GSMDSettings has changed in any way. To only save the user settings if
	 * it has changed. see saveChanges()
	 * 
	 */
	public void saveAll() {
		File outFile = new File(gAppDataFolder, gAppName + ".properties.user");
		
		OutputStream out;
		try {
			out = new FileOutputStream(outFile);
			
			gSettings.store(out, gAppTitle + " Settings");
			gUndo.clear();
		} catch (IOException e) { }
	}
	
	/**
	 * 
	 * This function retrieves the application's data folder path (Usually for user settings)
	 * 
	 * @return The application's data folder path.
	 */
	public String getAppDataFolderPath() { return gAppDataFolderPath; }
	
	/**
	 * 
	 * This function returns a File Object containing the application's data folder.
	 * 
	 * @return The application's data {@link File} object.
	 */
	public File getAppDataFolder() { return gAppDataFolder; }
	
	/**
	 * 
	 * This function retrieves the application's program (EXE Directory) data folder path
	 * (Usually for program-specific settings)
	 * 
	 * @return The application's program data folder path.
	 */
	public String getProgAppDataFolderPath() { return gProgAppDataFolderPath; }
	
	/**
	 * 
	 * This function returns a File Object containing the application's program (EXE Directory) data folder.
	 * 
	 * @return The application's program data {@link File} object.
	 */
	public File getProgAppDataFolder() { return gProgAppDataFolder; }
	
	/**
	 * 
	 * This function returns if a settings key exists.
	 * 
	 * @param setting The key to check
	 * @return True if the key exists.
	 */
	public boolean containsSetting(String setting) { return gSettings.containsKey(setting); }
}
