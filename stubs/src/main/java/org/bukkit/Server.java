/*
 * Stand-in for the Bukkit API: the server a plug-in runs in. Beside the members the plug-in calls, it
 * loads plug-ins and is driven by the stand-in console (org.bukkit.craftbukkit.Main) or by tests.
 */
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLClassLoader;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final File folder;
    private final Properties properties = new Properties();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    /** A server whose folder holds server.properties and plugins/; it becomes Bukkit.getServer(). */
    public Server(File folder) throws IOException {
        this.folder = folder;
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                properties.load(in);
            }
        }
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player[] getOnlinePlayers() {
        return players.values().toArray(new Player[0]);
    }

    public String getMotd() {
        return properties.getProperty("motd", "A Minecraft Server");
    }

    public String getBukkitVersion() {
        // A fixed version string in this stub, unlike Bukkit, which reports the running server's
        // version.
        return "1.7.10-R0.1-stand-in";
    }

    public GameMode getDefaultGameMode() {
        String mode = properties.getProperty("gamemode", "SURVIVAL").trim();
        return mode.matches("\\d") ? GameMode.values()[Integer.parseInt(mode)] : GameMode.valueOf(mode.toUpperCase());
    }

    public int broadcastMessage(String message) {
        Player[] online = getOnlinePlayers();
        for (Player player : online) {
            // Every online player gets the message here; Bukkit sends it to holders of the user
            // broadcast permission and to the console.
            player.sendMessage(message);
        }
        return online.length;
    }

    /** Loads a plug-in jar (or classes folder) in its own class loader and enables it. */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = JavaPlugin.create(loader.loadClass(description.getMain()));
        String prefix = "[" + description.getName() + "] ";
        Logger logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader, logger);
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
        return plugin;
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Player join(String name, String... permissions) {
        Player player = new Player(name, permissions);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A chat line: a command when it starts with '/', else a chat event. */
    public void chat(Player player, String line) {
        if (!line.startsWith("/")) {
            // The chat event is handled on the caller's thread in this stub, whereas Bukkit fires
            // player chat asynchronously.
            pluginManager.callEvent(new AsyncPlayerChatEvent(player, line));
            return;
        }
        String[] words = line.substring(1).split(" ");
        for (Plugin plugin : pluginManager.getPlugins()) {
            Command command = plugin.getDescription().getCommand(words[0]);
            if (command != null) {
                if (!plugin.onCommand(player, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    player.sendMessage(command.getUsage().replace("<command>", words[0]));
                }
                return;
            }
        }
        player.sendMessage("Unknown command");
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    /** Disables every plug-in. */
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.onDisable();
        }
    }
}
