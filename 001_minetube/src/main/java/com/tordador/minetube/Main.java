package com.tordador.minetube;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.libs.com.google.gson.Gson;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

	public Main plugin;
	/**
	 * Shared secret read from config.yml, sent as skey on every request and read again on reload.
	 */
	public String serverKey;
	/**
	 * Random ID made by nextSessionId on each enable and sent as hb; reload keeps it, so it only
	 * changes when the plugin is enabled again.
	 */
	public String heartBeat;
	/**
	 * Sent as version in the CHECKME request; a reply whose info is OLDVERSION is reported to the
	 * player as outdated.
	 */
	public String buildForVersion = "1.1";
	public String chatTag;
	PluginDescriptionFile pdfFile;
	/**
	 * Handles kept so that onDisable and the reload subcommand can cancel the running schedules
	 * before replacing them; minetubebcTask stays null if broadcasting was never enabled.
	 */
	public ScheduledFuture<?> todoTask, minetubebcTask;
	
	public void onDisable(){
		pdfFile = this.getDescription();
		// Cancel scheduled tasks.
		if (todoTask != null){
			// cancel(true) also interrupts a run that is already in progress.
			todoTask.cancel(true);
		}
		if (minetubebcTask != null){
			minetubebcTask.cancel(true);
		}
	}
	
	public void onEnable(){
		// Get Plugin variables.
		pdfFile = this.getDescription();
		
		// Generate config.yml when it doesn't exist.
		File configFile = new File(this.getDataFolder() + "/config.yml");
		if (!configFile.exists()){
			// Written before any getConfig read below, so a first start reads the bundled default
			// values rather than missing keys.
			saveDefaultConfig();
		}
		
		// Init some default plugin variables.
		this.serverKey = getConfig().getString("serverKey");
		this.heartBeat = this.nextSessionId();
		this.chatTag = getConfig().getString("MineTubeTag");
		
		// Register Player Listeners.
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(new PlayerListener(this), this);
		
		// Check if the User wants to send all online players to MineTube on startup.
		if (getConfig().getBoolean("syncplayersonstartup") == true){
			// Runs before syncInfoWithMineTube; both only start background threads, so onEnable
			// does not wait on the network.
			this.syncPlayersWithMineTube();
		}
		
		// Sync the plugin informations with the MineTube Service.
		this.syncInfoWithMineTube();
		
		// Start a new HeartBeat check.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		Todo todo = new Todo(this);
		long updateinterval = getConfig().getLong("updateinterval");
		if (updateinterval < 20){
			updateinterval = 20; /** Update interval has to be >= 20. */
		}
		this.todoTask = scheduler.scheduleAtFixedRate(todo, 30, updateinterval, TimeUnit.SECONDS);

		// Start Broadcast Message if enabled in the config.
		if (getConfig().getBoolean("broadcastminetube") == true){
			MineTubeBC minetubebc = new MineTubeBC(this);
			this.minetubebcTask = scheduler.scheduleAtFixedRate(minetubebc, 30, getConfig().getLong("broadcastdelay"), TimeUnit.SECONDS);
		}
		
		// Plugin enabled.
		getLogger().info(pdfFile.getName() + " Version: " + pdfFile.getVersion() + " is enabled!");
	}
	
	// Generate a new ID for the server.
	private SecureRandom random = new SecureRandom();
	public String nextSessionId() {
		// 130 random bits written in base 32 (5 bits per digit, 0-9 and a-v) give at most 26
		// digits; leading zero bits make the ID shorter.
		return new BigInteger(130, random).toString(32);
	}
	
	// Command Manager
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Only players are handled; the console gets false, so Bukkit shows the command usage.
		if (sender instanceof Player) {
			Player player = (Player) sender;
			
			// Either permission lets the player in, and each subcommand below checks its own
			// permission again.
			if ((cmd.getName().equalsIgnoreCase("minetube") && player.hasPermission("minetube.admin")) ||
					(cmd.getName().equalsIgnoreCase("minetube") && player.hasPermission("minetube.user"))){
				// Handle subcommands.
				if (args.length > 0){
					
					// HeartBeat ID 
					if (args[0].equalsIgnoreCase("heartbeat") && player.hasPermission("minetube.admin")){
						player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Server HeartBeat: " + this.heartBeat);
					}
					
					// Check MineTube Connection
					if (args[0].equalsIgnoreCase("check") && player.hasPermission("minetube.admin")){
						// Runs on the thread that handles the command and can block it for up to
						// the 5 s connect timeout plus the 5 s read timeout.
						String result = this.checkMineTubeConnection();
						// Any answer other than YES or OLDVERSION, network errors included, leads
						// to the NOT okay message.
						if (result.equalsIgnoreCase("YES")){
							player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "MineTube Connection is okay!");
						} else if (result.equalsIgnoreCase("OLDVERSION")){
							player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "MineTube Version is " + ChatColor.RED + "OUTDATED" + ChatColor.YELLOW + "!");
						} else {
							player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "MineTube Connection is " + ChatColor.RED + "NOT" + ChatColor.YELLOW + " okay!");
						}
					}
					
					// Sync Online Players
					if (args[0].equalsIgnoreCase("sync") && player.hasPermission("minetube.admin")){
						// Both calls only start background requests, so the message below is sent
						// before they finish.
						this.syncPlayersWithMineTube();
						this.syncInfoWithMineTube();
						player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Synchronizing Info with MineTube!");
					}
					
					// Reload Configuration File
					if (args[0].equalsIgnoreCase("reload") && player.hasPermission("minetube.admin")){
						// Reloads config.yml from disk; serverKey and chatTag are cached in fields
						// and must be copied again, while heartBeat keeps its value.
						this.reloadConfig();
						this.serverKey = getConfig().getString("serverKey");
						this.chatTag = getConfig().getString("MineTubeTag");
						
						// Restart all our scheduled tasks.
						// Cancel scheduled tasks.
						if (todoTask != null){
							todoTask.cancel(true);
						}
						if (minetubebcTask != null){
							minetubebcTask.cancel(true);
						}
						
						// Repeats the onEnable scheduling on a new single-thread scheduler, with
						// the same minimum of 20 s for updateinterval.
						ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
						Todo todo = new Todo(this);
						long updateinterval = getConfig().getLong("updateinterval");
						if (updateinterval < 20){
							updateinterval = 20; /** Update interval has to be >= 20. */
						}
						this.todoTask = scheduler.scheduleAtFixedRate(todo, 30, updateinterval, TimeUnit.SECONDS);
						
						// Start Broadcast Message if enabled in the config.
						if (getConfig().getBoolean("broadcastminetube") == true){
							MineTubeBC minetubebc = new MineTubeBC(this);
							this.minetubebcTask = scheduler.scheduleAtFixedRate(minetubebc, 30, getConfig().getLong("broadcastdelay"), TimeUnit.SECONDS);
						}
						
						player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Configuration reloaded!");
					}
					
					// Get Server Key
					if (args[0].equalsIgnoreCase("key") && player.hasPermission("minetube.admin")){
						player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Server Key: " + this.serverKey);
					}
					
					// Set Player Password
					if ((args[0].equalsIgnoreCase("password") && player.hasPermission("minetube.user")) ||
							(args[0].equalsIgnoreCase("pwd") && player.hasPermission("minetube.user"))){
						// Needs exactly one word after the subcommand, as in /minetube pwd secret;
						// a password containing spaces splits into more args and gets the usage
						// text.
						if (args.length != 2){
							player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Usage /minetube pwd PASSWORD");
						} else {
							long seconds = System.currentTimeMillis() / 1000;
							// Player name and password are percent-encoded so that characters such
							// as & or = cannot break up the query string.
							String urlString = "http://api.service.example/?do=SETPASSWORDFORPLAYER&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&player=" + encodeURIcomponent(player.getName()) + "&pwd=" + encodeURIcomponent(args[1]);		
							// sendSyncRequest returns true as soon as the request thread starts,
							// so this branch is taken before the remote server answers.
							if (this.sendSyncRequest(urlString) == true){
								player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Password set to: " + ChatColor.RED + args[1]);
							} else {
								player.sendMessage(ChatColor.RED + this.chatTag + " " + ChatColor.YELLOW + "Error connecting to the MineTube Server!");
							}
						}
					}
					
					// Get Download Link
					if (args[0].equalsIgnoreCase("link") && player.hasPermission("minetube.user")){
						player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "You can download MineTube at:");
						player.sendMessage(ChatColor.LIGHT_PURPLE + "https://itunes.apple.com/us/app/APP_NAME/idAPP_ID");
					}
					
					// Get Server Tag
					if (args[0].equalsIgnoreCase("tag") && player.hasPermission("minetube.user")){
						player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Server Tag is: " + ChatColor.RED + getConfig().getString("serverTag"));
					}
				
				} else {
					player.sendMessage(ChatColor.GOLD + this.chatTag + " " + ChatColor.YELLOW + "Commands");
					
					// Print Admin Commands.
					if (player.hasPermission("minetube.admin")){
						player.sendMessage(ChatColor.GOLD + "Reload the Config:" + ChatColor.YELLOW + " /minetube reload");
						player.sendMessage(ChatColor.GOLD + "Sync Online Players:" + ChatColor.YELLOW + " /minetube sync");
						player.sendMessage(ChatColor.GOLD + "Check MineTube:" + ChatColor.YELLOW + " /minetube check");
						player.sendMessage(ChatColor.GOLD + "Display Server Key:" + ChatColor.YELLOW + " /minetube key");
						player.sendMessage(ChatColor.GOLD + "Display HeartBeat Key:" + ChatColor.YELLOW + " /minetube heartbeat");
					}
					
					// Print User Commands.
					if (player.hasPermission("minetube.user")){
						player.sendMessage(ChatColor.GOLD + "Set your Password:" + ChatColor.YELLOW + " /minetube password PASSWORD");
						player.sendMessage(ChatColor.GOLD + "Download MineTube:" + ChatColor.YELLOW + " /minetube link");
						player.sendMessage(ChatColor.GOLD + "Display Server Tag:" + ChatColor.YELLOW + " /minetube tag");
					}
				}
				// Also true for a subcommand that matches none of the branches above, in which
				// case nothing is sent.
				return true;
			}
			return false;
		}
		return false;
	}
	
	// Send the main plugin information to MineTube.
	public void syncInfoWithMineTube(){
		long seconds = System.currentTimeMillis() / 1000;
		String pluginList = "";
		Plugin[] plugins = this.getServer().getPluginManager().getPlugins();
		// Comma-separated names from the config; each one is trimmed and compared with plugin
		// names ignoring case.
		String[] hiddenplugins = getConfig().getString("hiddenplugins").split(",");
		
		// Collect all plugins that are not hidden.
		for (Plugin plugin : plugins){
			boolean skip = false;
			if (hiddenplugins.length > 0){
				for (String pluginname : hiddenplugins){
					if (pluginname.trim().equalsIgnoreCase(plugin.getName())){
						skip = true;
					}
				}
			}
			if (!skip){
				pluginList += plugin.getName() + ", ";
			}
		}
		// Drops the trailing separator, so "Foo, Bar, " becomes "Foo, Bar"; an empty list stays
		// empty.
		if (pluginList.length() > 3){
			pluginList = pluginList.substring(0, pluginList.length() - 2);
		}
		String motd = this.getServer().getMotd();
		String version = this.getServer().getBukkitVersion();
		GameMode gamemode = this.getServer().getDefaultGameMode();
		
		// Server default Flags
		String flags = "";
		// flags always ends up with five comma-joined entries, one per setting; with all five true
		// it is CHAT,PCHAT,VOTE,CLOG,MOD.
		if (getConfig().getBoolean("allowclientchat") == true){
			flags = "CHAT";
		} else {
			flags = "NOCHAT";
		}
		if (getConfig().getBoolean("allowclientprivatechat") == true){
			flags += ",PCHAT";
		} else {
			flags += ",NOPCHAT";
		}
		if (getConfig().getBoolean("allowvotes") == true){
			flags += ",VOTE";
		} else {
			flags += ",NOVOTE";
		}
		if (getConfig().getBoolean("allowchatlog") == true){
			flags += ",CLOG";
		} else {
			flags += ",NOCLOG";
		}
		if (getConfig().getBoolean("allowremotemod") == true){
			flags += ",MOD";
		} else {
			flags += ",NOMOD";
		}
		String tag = getConfig().getString("serverTag");
		String urlString = "http://api.service.example/?do=SYNCMAIN&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&plugins=" + encodeURIcomponent(pluginList) + "&motd=" + encodeURIcomponent(motd) + "&version=" + encodeURIcomponent(version) + "&gamemode=" + encodeURIcomponent(gamemode.name()) + "&flags=" + encodeURIcomponent(flags) + "&tag=" + encodeURIcomponent(tag);
		// The result is ignored here; a failure shows up only in Sync's log output.
		this.sendSyncRequest(urlString);
	}
	
	// Check if this plugin is connected to MineTube.
	public String checkMineTubeConnection(){
		long seconds = System.currentTimeMillis() / 1000;
		try {
			String inputLine = "";
		    // Unlike the other requests, this one is read on the calling thread, with 5 s connect
		    // and read timeouts.
		    URL url = new URL("http://api.service.example/?do=CHECKME&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&version=" + this.buildForVersion);
		    URLConnection connection = url.openConnection();
		    connection.setConnectTimeout(5000);
		    connection.setReadTimeout(5000);
		    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    // Only the first line of the reply is read and parsed as JSON.
		    inputLine = in.readLine();
		    if (getConfig().getBoolean("debug") == true){
				getLogger().info("[Debug] " + inputLine);
			}
		    in.close();
		    
		    Gson gson = new Gson();
		    // An empty reply makes fromJson return null, which is handled as NO; JSON without a
		    // result field throws in the test below, and the catch turns that into NO.
		    CheckObject obj = gson.fromJson(inputLine, CheckObject.class);
		    
		    if (obj == null){
		    	return "NO";
		    } else {
		    	if (obj.result.equalsIgnoreCase("YES")){
			    	return "YES";
			    } else if (obj.info.equalsIgnoreCase("OLDVERSION")){ // Server is connected but the version is outdated!
			    	return "OLDVERSION";
			    } else { // Server is not connected or any other error.
			    	return "NO";
			    }
		    }
		} catch (Exception ex){
			getLogger().info("[Debug] Something went wrong! Error code: Main:0001"); /** Error: Main:0001 - No Connection to a MineTube Server or invalid URL Request. */
			return "NO";
		}
	}
	
	// Send all Online Players to the MineTube Server.
	public void syncPlayersWithMineTube(){
		// Each online player gets its own Sync thread and PLAYERJOIN request, so 50 players start
		// 50 threads; Sync's random delay of up to 5 s spreads out their requests.
		for (Player player: Bukkit.getServer().getOnlinePlayers()) {
			long seconds = System.currentTimeMillis() / 1000;
			String urlString = "http://api.service.example/?do=PLAYERJOIN&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&player=" + encodeURIcomponent(player.getName()) + "&reload=YES";
			this.sendSyncRequest(urlString);
		}
	}
	
	/**
	 * The URL is set before start() because Sync.run reads it, and the returned true only means
	 * the thread was started, not that the request succeeded.
	 */
	public boolean sendSyncRequest(String urlString){
		Sync syncRequest = new Sync(this);
		syncRequest.setUrlString(urlString);
		Thread thread = new Thread(syncRequest);
		thread.start();
		return true;
	}
	
	// URL Encoding, as UTF-8 bytes
	public static String encodeURIcomponent(String s) {
	  // Percent-encodes the UTF-8 bytes of s one at a time: a space (byte 32) becomes %20, é
	  // (bytes 0xC3 0xA9) becomes %C3%A9, and other bytes are copied as single characters.
	  StringBuilder o = new StringBuilder();
	  for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
	     // Masking with 0xFF turns negative bytes into 128-255, so multi-byte characters are
	     // escaped as unsigned hex.
	     char ch = (char) (b & 0xFF);
	     if (isUnsafe(ch)) {
	         // Writes the high and low four bits; for 0xC3 = 195, 195 / 16 = 12 gives C and 195 %
	         // 16 = 3 gives 3.
	         o.append('%'); o.append(toHex(ch / 16)); o.append(toHex(ch % 16));
	     }
	     else o.append(ch);
	  }
	  return o.toString();
	}
	
	private static char toHex(int ch) {
		// Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; for example, 12 gives 'A' + 2 = 'C'.
		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}
	
	private static boolean isUnsafe(char ch) {
		// Every non-ASCII byte is escaped, but ASCII only when it appears in the list below, so
		// letters, digits and marks such as - _ . ~ pass through unchanged.
		if (ch > 127 || ch < 0)
			return true;
		return " %$&+,/:;=?@<>#%\"\\^`{|}".indexOf(ch) >= 0;
	}
}
