package com.tordador.minetube;

import org.bukkit.Bukkit;

/**
 *
 * Synchronizes the online Players and the Server Info with the MineTube Server
 * 
 */
public class Todo implements Runnable {

    // Reference to the Main Class
    private Main plugin;

    /**
     * Constructor with the plugin
     *
     * @param plugin
     */
    public Todo(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Constructor that looks the plugin up by its name
     */
    public Todo() {
        this((Main) Bukkit.getServer().getPluginManager().getPlugin("MineTube"));
    }

    /**
     * Sync all online Players and the Server Info
     */
    @Override
    public void run() {
        plugin.syncPlayersWithMineTube();
        plugin.syncInfoWithMineTube();
    }
}
