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

    // Reference to the Main Class
    public Main plugin;

    // Build for the Version
    public String buildForVersion = "1.1";

    // Server Key and Session ID
    public String serverKey;
    public String heartBeat;

    PluginDescriptionFile pdfFile;

    /**
     * The futures are kept so that onDisable and the reload sub command can cancel the running
     * schedules.
     */
    public ScheduledFuture<?> todoTask;
    public ScheduledFuture<?> minetubebcTask;

    public void onDisable() {
        pdfFile = this.getDescription();

        // Stop Tasks
        if (this.todoTask != null) {
            // cancel(true) stops later runs and also interrupts a run that is in progress.
            this.todoTask.cancel(true);
        }
        if (this.minetubebcTask != null) {
            this.minetubebcTask.cancel(true);
        }
    }

    @SuppressWarnings("deprecation")
    public void onEnable() {
        pdfFile = this.getDescription();

        // Create Config
        File configFile = new File(this.getDataFolder() + "/config.yml");
        if (!configFile.exists()) {
            // The default config is only written when config.yml is absent, so existing edits
            // survive.
            this.saveDefaultConfig();
        }

        // Create Key & Session ID
        serverKey = this.getConfig().getString("serverKey");
        // The heartbeat is not stored in the config. A new one is made on each enable and sent as
        // "hb" with every request until the next enable; reload keeps it.
        heartBeat = nextSessionId();

        // Events
        PluginManager pm = getServer().getPluginManager();
        // The listener is registered before the startup syncs, so joins that happen from here on
        // are also reported.
        pm.registerEvents(new PlayerListener(this), this);

        // Sync all online Players
        if (this.getConfig().getBoolean("syncplayersonstartup")) {
            // This only starts one request thread per online player. Enable does not wait for the
            // replies.
            this.syncPlayersWithMineTube();
        }

        // Sync Server Info
        this.syncInfoWithMineTube();

        // Start Tasks with a scheduled executor
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        // Schedule the players and plugins sync (min 20 sec!)
        Todo updateServer = new Todo();
        long updateinterval = this.getConfig().getLong("updateinterval");
        // Values under 20 are raised to 20, including zero or negatives. scheduleAtFixedRate
        // throws IllegalArgumentException for a period of zero or less.
        if (updateinterval < 20) {
            updateinterval = 20;
        }
        // The first run comes 30 seconds after enable, then every updateinterval seconds. It runs
        // on the executor's own thread, not the server main thread.
        this.todoTask = scheduler.scheduleAtFixedRate(updateServer, 30, updateinterval, TimeUnit.SECONDS);

        // Schedule the MineTube Broadcast
        if (this.getConfig().getBoolean("broadcastminetube")) {
            MineTubeBC minetube = new MineTubeBC();
            // broadcastdelay is used as read, without the lower bound applied to updateinterval. A
            // value of zero or less makes scheduleAtFixedRate throw here.
            this.minetubebcTask = scheduler.scheduleAtFixedRate(minetube, 30, this.getConfig().getLong("broadcastdelay"), TimeUnit.SECONDS);
        }

        // Print enabled
        getLogger().info(pdfFile.getName() + " Version: " + pdfFile.getVersion() + " is enabled!");
    }

    /**
     * Create new random Session ID / HeartBeat Key
     *
     * @return HeartBeat Key
     */
    private SecureRandom random = new SecureRandom();

    public String nextSessionId() {
        // 130 random bits written in base 32 give at most 26 digits (130 / 5), using 0-9 and a-v.
        // Leading zero bits make the string shorter, so the length is not fixed.
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Handle the /minetube command and its sub commands
     *
     * @return boolean
     */
    
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Only Players can use the command
        if (sender instanceof Player == false) {
            // Returning false makes Bukkit show the command's usage text.
            return false;
        }

        // Get the Player
        Player player = (Player) sender;

        // Check that the Player has the right permissions
        if (!(cmd.getName().equalsIgnoreCase("minetube") && player.hasPermission("minetube.admin"))
                && !(cmd.getName().equalsIgnoreCase("minetube") && player.hasPermission("minetube.user"))) {
            // Either minetube.admin or minetube.user passes this gate. Each sub command below
            // checks its own permission again.
            return false; // No Permission or wrong Command - Send to Help
        }

        // Check if we have extra Commands
        if (args.length > 0) {
            
            // Display current HeartBeat
            if (args[0].equalsIgnoreCase("heartbeat") && player.hasPermission("minetube.admin") ) {
                player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + "Server HeartBeat: " + this.heartBeat);
            }
            
            // Check for correct connection to MineTubeServer
            if (args[0].equalsIgnoreCase("check") && player.hasPermission("minetube.admin") ) {
                // This call blocks the command thread for up to about 10 seconds: a 5 s connect
                // timeout plus a 5 s read timeout.
                String resultCheck = this.checkMineTubeConnection();
                if (resultCheck.equalsIgnoreCase("YES")) {
                    player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " MineTube Connection is okay!");
                } else if (resultCheck.equalsIgnoreCase("OLDVERSION")) {
                    player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " MineTube Version is " + ChatColor.RED + "OUTDATED" + ChatColor.YELLOW + "!");
                } else {
                    player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " MineTube Connection is " + ChatColor.RED + "NOT" + ChatColor.YELLOW + " okay!");
                }
            }
            
            // Sync online Players and Server Info with MineTubeServer
            if (args[0].equalsIgnoreCase("sync") && player.hasPermission("minetube.admin") ) {
                // Both calls return once their threads are started, so the message below means the
                // sync has begun, not that it finished.
                this.syncPlayersWithMineTube();
                this.syncInfoWithMineTube();
                player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Synchronizing Info with MineTube!");
            }
            
            // Reload the Plugin
            if (args[0].equalsIgnoreCase("reload") && player.hasPermission("minetube.admin")) {

                // Reload the Config
                this.reloadConfig();
                // Only serverKey is re-read here. heartBeat keeps its value, so the server sees
                // the same session after a reload.
                serverKey = this.getConfig().getString("serverKey");

                // Stop MineTube Task
                if (this.todoTask != null) {
                    // The old schedules must be cancelled before new ones are made; otherwise both
                    // sets keep firing.
                    this.todoTask.cancel(true);
                }
                if (this.minetubebcTask != null) {
                    this.minetubebcTask.cancel(true);
                }

                // Restart Tasks with a new scheduled executor
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

                // Schedule the players and plugins sync (min 20 sec!)
                Todo updateServer = new Todo();
                // The same 20-second lower bound as at enable.
                long updateinterval = this.getConfig().getLong("updateinterval");
                if (updateinterval < 20) {
                    updateinterval = 20;
                }
                this.todoTask = scheduler.scheduleAtFixedRate(updateServer, 30, updateinterval, TimeUnit.SECONDS);

                // Schedule the MineTube Broadcast
                if (this.getConfig().getBoolean("broadcastminetube")) {
                    MineTubeBC minetube = new MineTubeBC();
                    // As at enable, a broadcastdelay of zero or less throws here.
                    this.minetubebcTask = scheduler.scheduleAtFixedRate(minetube, 30, this.getConfig().getLong("broadcastdelay"), TimeUnit.SECONDS);
                }

                // Display that the configuration was reloaded
                player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Configuration reloaded! ");
            }
            
            // Display Server Key
            if (args[0].equalsIgnoreCase("key") && player.hasPermission("minetube.admin")) {
                player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Server Key: " + serverKey );
            }

            // Password
            if ((args[0].equalsIgnoreCase("password") && player.hasPermission("minetube.user") )
                    || (args[0].equalsIgnoreCase("pwd") && player.hasPermission("minetube.user") )) {
                // Exactly one argument after the sub command is required. A password containing
                // spaces arrives split into several args and gets the usage line.
                if (args.length != 2) {
                    player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Usage /minetube pwd PASSWORD");
                } else {
                    long seconds = System.currentTimeMillis() / 1000;
                    // sec is the current Unix time in whole seconds. Every request type sends it.
                    String urlString = "http://api.monitor-relay.example/?do=SETPASSWORDFORPLAYER&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&player=" + encodeURIcomponent(player.getName()) + "&pwd=" + encodeURIcomponent(args[1]);
                    // sendSyncRequest returns true as soon as its thread starts. The server's
                    // answer to the password request is only visible in the debug log.
                    if (this.sendSyncRequest(urlString)) {
                        player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Password set to: " + ChatColor.RED + args[1]);
                    } else {
                        player.sendMessage(ChatColor.RED + "[MineTube]" + ChatColor.YELLOW + " Error connecting to the MineTube Server!");
                    }
                }
            }
            
            // Download Link
            if (args[0].equalsIgnoreCase("link") && player.hasPermission("minetube.user")) {
                player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " You can download MineTube at:");
                player.sendMessage(ChatColor.LIGHT_PURPLE + "https://itunes.apple.com/us/app/minetube/idAPP_ID");
            }
            
            // Show Server Tag
            if (args[0].equalsIgnoreCase("tag") && player.hasPermission("minetube.user")) {
                player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Server Tag is: " + ChatColor.RED + this.getConfig().getString("serverTag"));
            }
            
        } else {
            // Display the Help Information
            player.sendMessage(ChatColor.GOLD + "[MineTube]" + ChatColor.YELLOW + " Commands");
            if(player.hasPermission("minetube.admin")) {
                player.sendMessage(ChatColor.GOLD + "Reload the Config:" + ChatColor.YELLOW + " /minetube reload");
                player.sendMessage(ChatColor.GOLD + "Sync Online Players:" + ChatColor.YELLOW + " /minetube sync");
                player.sendMessage(ChatColor.GOLD + "Check MineTube:" + ChatColor.YELLOW + " /minetube check");
                player.sendMessage(ChatColor.GOLD + "Display Server Key:" + ChatColor.YELLOW + " /minetube key");
                player.sendMessage(ChatColor.GOLD + "Display HeartBeat Key:" + ChatColor.YELLOW + " /minetube heartbeat");
            }
            if(player.hasPermission("minetube.user")) {
                player.sendMessage(ChatColor.GOLD + "Set your Password:" + ChatColor.YELLOW + " /minetube password PASSWORD");
                player.sendMessage(ChatColor.GOLD + "Download MineTube:" + ChatColor.YELLOW + " /minetube link");
                player.sendMessage(ChatColor.GOLD + "Display Server Tag:" + ChatColor.YELLOW + " /minetube tag");
            }
        }
        // The method returns true even for an unknown sub command or one the player lacks
        // permission for. In that case the player gets no message and no usage text.
        return true;
    }

    /**
     * Synchronize various Server Informations with the MineTube Server
     */
    public void syncInfoWithMineTube () {
        
        long seconds = System.currentTimeMillis() / 1000;
        
        // Loaded Plugins
        String pluginList = "";
        Plugin[] plugins = getServer().getPluginManager().getPlugins();
        // Names are matched after trimming and without regard to case, so "worldedit , Vault"
        // hides WorldEdit and Vault.
        String[] hiddenplugins = this.getConfig().getString("hiddenplugins").split(",");
        for (Plugin plugin : plugins) {
            boolean skip = false;
            if (hiddenplugins.length > 0) {
                for (String pluginname : hiddenplugins) {
                    if (pluginname.trim().equalsIgnoreCase(plugin.getName())) {
                        skip = true;
                    }
                }
            }
            if (!skip) {
                pluginList += plugin.getName() + ", ";
            }
        }
        // Drops the trailing ", " left by the loop; for example "Essentials, Vault, " becomes
        // "Essentials, Vault".
        if (pluginList.length() > 3) {
            pluginList = pluginList.substring(0, pluginList.length() - 2);
        }

        // Server MOTD
        String motd = getServer().getMotd();

        // Server Version
        String version = getServer().getBukkitVersion();

        // Default GameMode
        GameMode gamemode = getServer().getDefaultGameMode();

        // Server Flags
        String flags = "";
        
        // Check if we allow Chat over MineTube
        if(this.getConfig().getBoolean("allowclientchat")) {
            // The flags are always five tokens in a fixed order, for example
            // "CHAT,NOPCHAT,VOTE,NOCLOG,MOD". The first one replaces the string, so the result has
            // no leading comma.
            flags = "CHAT";
        } else {
            flags = "NOCHAT";
        }
        
        // Check if we allow Private Chat over MineTube
        if(this.getConfig().getBoolean("allowclientprivatechat")) {
            flags += ",PCHAT";
        } else {
            flags += ",NOPCHAT";
        }
        
        // Check if we allow Vote over MineTube
        if(this.getConfig().getBoolean("allowvotes")) {
            flags += ",VOTE";
        } else {
            flags += ",NOVOTE";
        }
        
        // Check if we allow Chat Log over MineTube
        if(this.getConfig().getBoolean("allowchatlog")) {
            flags += ",CLOG";
        } else {
            flags += ",NOCLOG";
        }

        // Check if we allow Remote Moderator over MineTube
        if(this.getConfig().getBoolean("allowremotemod")) {
            flags += ",MOD";
        } else {
            flags += ",NOMOD";
        }
        
        // Server Tag
        String tag = this.getConfig().getString("serverTag");

        // Create the full URL
        String urlString = "http://api.monitor-relay.example/?do=SYNCMAIN&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&plugins=" + encodeURIcomponent(pluginList) + "&motd=" + encodeURIcomponent(motd) + "&version=" + encodeURIcomponent(version) + "&gamemode=" + encodeURIcomponent(gamemode.name()) + "&flags=" + encodeURIcomponent(flags) + "&tag=" + encodeURIcomponent(tag);
            
        // Send the Sync request to the MineTubeServer
        this.sendSyncRequest(urlString);

        return;
    }

    /**
     * Check the Status of the MineTube Server Communication
     *
     * @return "YES", "OLDVERSION" or "NO"
     */
    public String checkMineTubeConnection () {
        
        long seconds = System.currentTimeMillis() / 1000;
        
        try {
            
            String inputLine = "";
            
            // buildForVersion is sent so the server can answer with info "OLDVERSION".
            String urlString = "http://api.monitor-relay.example/?do=CHECKME&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&version=" + this.buildForVersion;
            
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // Only the first line of the response is parsed as JSON.
            inputLine = in.readLine();
            if (this.getConfig().getBoolean("debug")) {
                getLogger().info("[Debug] " + inputLine);
            }
            in.close();

            Gson gson = new Gson();
            // Gson returns null for null or empty input, which is why the null check follows.
            CheckObject obj = gson.fromJson(inputLine, CheckObject.class);
            if (obj == null) {
                return "NO";
            } else {
                if (obj.result.equalsIgnoreCase("YES")) {
                    return "YES";
                } else {
                    // info is only consulted when result is not "YES".
                    if (obj.info.equalsIgnoreCase("OLDVERSION")) {
                        return "OLDVERSION";
                    } else {
                        return "NO";
                    }
                }
            }
            
        } catch (Exception e) {
            if (this.getConfig().getBoolean("debug")) {
                getLogger().info("[Debug] Something went wrong!");
            }
        }
        // Any exception above, such as a timeout, an IO error or malformed JSON, ends here as
        // "NO". It is logged only when debug is on.
        return "NO";
    }

    /**
     * Loop through the Array of Online Players and send a join request for each of them
     */
    public void syncPlayersWithMineTube() {
        
        // Every online player gets a separate request thread, all started at once. Sync spreads
        // them out with its random delay of up to 5 s.
        Player[] onlinePlayerList = Bukkit.getServer().getOnlinePlayers();
        for (Player player : onlinePlayerList) {
            
            long seconds = System.currentTimeMillis() / 1000;
            String urlString = "http://api.monitor-relay.example/?do=PLAYERJOIN&hb=" + this.heartBeat + "&skey=" + this.serverKey + "&sec=" + seconds + "&player=" + encodeURIcomponent(player.getName());

            this.sendSyncRequest(urlString);
            
        }

        return;
    }

    /**
     * Starts a Sync Thread and sends the request to the MineTube Server. Makes sure originating delays do not influence the MineCraftServer
     *
     * @param urlString the request URL
     *
     * @return boolean
     */
    public boolean sendSyncRequest(String urlString) {

        // Create a new RunnableObject with the URL
        Sync syncRequest = new Sync();
        syncRequest.setUrlString(urlString);

        // Start a new Thread and start the task
        Thread t = new Thread(syncRequest);
        // A new thread is created for each request, so this method returns at once and the server
        // thread never waits on the network.
        t.start();

        // The return value is always true. It does not report whether the request succeeded.
        return true;
    }

    /**
     * Percent-encodes the unsafe characters of a string, as UTF-8 bytes
     *
     * @param s the string to encode
     *
     * @return the encoded string
     */
    public static String encodeURIcomponent(String s) {
        StringBuilder o = new StringBuilder();
        // The string is encoded as UTF-8 bytes. Masking with 0xFF maps negative bytes to 128-255,
        // so every non-ASCII byte is escaped; for example "é" becomes C3 A9, written "%C3%A9".
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xFF);
            if (isUnsafe(ch)) {
                o.append('%');
                // Dividing by 16 gives the high hex digit and the remainder gives the low one; for
                // example a space (32) gives 2 and 0, written "%20".
                o.append(toHex(ch / 16));
                o.append(toHex(ch % 16));
            } else {
                o.append(ch);
            }
        }
        return o.toString();
    }

    private static char toHex(int ch) {
        // Expects a value from 0 to 15 and returns an uppercase hex digit.
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private static boolean isUnsafe(char ch) {
        if (ch > 127 || ch < 0) {
            return true;
        }
        // Printable ASCII not in this list passes through unchanged, for example letters, digits
        // and - _ . ! ~ * ' ( ) [ ].
        return " %$&+,/:;=?@<>#%\"\\^`{|}".indexOf(ch) >= 0;
    }
}
