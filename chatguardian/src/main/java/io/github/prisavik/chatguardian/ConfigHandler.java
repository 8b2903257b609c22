/*
 * Wraps the plugin's Bukkit configuration. The constructor makes sure config.yml exists on disk
 * and loads it. The typed getters return the stored value, or a sentinel (-1 or null) after
 * logging a hint when the key is absent. The write helpers change the in-memory config, and
 * addToPath and removeSection also save it to disk. ChatGuardian builds a fresh instance on enable
 * and on every reload, so creating one is what rereads the file.
 */
package io.github.prisavik.chatguardian;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.ChatColor;

public class ConfigHandler{
	ChatGuardian main;
	
	/**
	 * main is assigned before the file check because createConfigIfNotExists uses it; an
	 * IOException from the backup copy is only printed, so construction always completes.
	 */
	public ConfigHandler(ChatGuardian mainClass){main = mainClass;
	try {
		createConfigIfNotExists();
	} catch (IOException e) {
		
		e.printStackTrace();
	}
	
	}
	
	/**
	 * isLog lets callers probe for a key without logging; -1 signals a missing key, so a stored -1
	 * looks the same as none.
	 */
	public int getInt(String key, boolean isLog) {
		if (main.getConfig().contains(key)) {
			return main.getConfig().getInt(key);
		}
		if(isLog){
			main.getLogger().info("Could not locate " + key + " in the config.yml inside of the " + main.getName() + " folder! (Try generating a new one by deleting the current)");
		}
		return -1;
	}

	public Boolean getBoolean(String key) {
		if (main.getConfig().contains(key)) {
			return main.getConfig().getBoolean(key);
		}

		main.getLogger().info("Could not locate " + key + " in the config.yml inside of the " + main.getName() + " folder! (Try generating a new one by deleting the current)");
		return null;
	}
	
	public String getString(String key) {
		if (main.getConfig().contains(key)) {
			// The & codes are translated here, so callers already receive colour-coded text.
			return ChatColor.translateAlternateColorCodes('&', main.getConfig().getString(key));
		}

		main.getLogger().info("Could not locate " + key + " in the config.yml inside of the " + main.getName() + " folder! (Try generating a new one by deleting the current)");
		return null;
	}
	public List<String> getStringList(String key, Boolean isLog){
		if (main.getConfig().contains(key)) {
			return main.getConfig().getStringList(key);
		  }
		if(isLog){
			main.getLogger().info("Could not locate " + key + " in the config.yml inside of the " + main.getName() + " folder! (Try generating a new one by deleting the current)");
		}
		  
		return null;
	}
	
	
	public void addToPath(String path, String value) {
		main.getConfig().set(path, value);
		main.saveConfig();
	}
	
	public void createSection(String section) {

		main.getConfig().createSection(section);
	}
	
	/**
	 * Changes only the in-memory config; unlike addToPath, nothing reaches disk until saveConfig
	 * runs.
	 */
	public void writeLineInt(String key, int value) {
		main.getConfig().set(key, value);
	}
	
	public void writeLineString(String key, String value) {
		main.getConfig().set(key, value);
	}

	public void createConfigIfNotExists() throws IOException
	{
		// The path is relative to the server's working directory, and mkdir creates only this one
		// folder level.
		File pluginFolder = new File("plugins" + System.getProperty("file.separator") + main.getName());
		if (!pluginFolder.exists())
		{
			pluginFolder.mkdir();
		}
		File configFile = new File("plugins" + System.getProperty("file.separator") + main.getName() + System.getProperty("file.separator") + "config.yml");
		if (!configFile.exists()){
			
			main.getLogger().info("No config file found! Creating new one...");
			// The freshly written default file is then copied byte for byte to "comment backup
			// config.yml" next to it.
			main.saveDefaultConfig();
			File backupFile = new File("plugins" + System.getProperty("file.separator") + main.getName() + System.getProperty("file.separator") + "comment backup config.yml");
			ByteSource source  = Files.asByteSource(configFile);
			source.copyTo(Files.asByteSink(backupFile));
	
		}

		try
		{
			main.getLogger().info("Loading the config file...");
			// A load failure is logged and not rethrown, so callers carry on with the in-memory
			// config.
			main.getConfig().load(configFile);
		}
		catch (Exception e)
		{
			main.getLogger().severe("Could not load the config file! You need to regenerate the config! Error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void removeSection(String key) {
		
		if(main.getConfig().getString(key) != null) {
			
			// Setting the key to null removes it, and the change is saved at once.
			main.getConfig().set(key, null);
			main.saveConfig();
			return;
		}
		main.getLogger().info("Could not locate " + key + " in the config.yml inside of the " + main.getName() + " folder! (Try generating a new one by deleting the current)");
		
	}

	public void exampleConfig(){
		writeLineInt("permGroups.groups-exampleGroup1", 90);
		writeLineInt("permGroups.groups-exampleGroup2", 45);
		
		writeLineString("lore.bat.name", "bat");
		writeLineString("lore.chicken.name", "chicken");
		writeLineString("lore.cow.name", "cow");
		writeLineString("lore.mooshroom.name", "mooshroom");
		writeLineString("lore.pig.name", "pig");
		writeLineString("lore.rabbit.name", "rabbit");
		writeLineString("lore.sheep.name", "sheep");
		writeLineString("lore.skeletonhorse.name", "skeleton horse");
		writeLineString("lore.squid.name", "squid");
		writeLineString("lore.villager.name", "villager");
				
		writeLineString("lore.cavespider.name", "cave spider");
		writeLineString("lore.Enderman.name", "Enderman");
		writeLineString("lore.Polarbear.name", "polar bear");
		
	}
		
}
