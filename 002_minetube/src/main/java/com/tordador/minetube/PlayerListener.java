package com.tordador.minetube;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 *
 * The Main Listener for Players
 * 
 */
public class PlayerListener implements Listener {

    // Reference to the Main Class
    private Main plugin;

    /**
     * Constructor to start listening
     *
     * @param plugin
     */
    public PlayerListener(Main plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Event where the Player sends a Message in the Chat
     *
     * @param event
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        
        // Messages shorter than minimumchatchars are not sent; with 0 every message is sent. This
        // handler runs off the main thread and reads the config for each message.
        if (event.getMessage().length() >= plugin.getConfig().getInt("minimumchatchars") ) {
            // A player is hidden when a trimmed entry matches their name, ignoring case. Hidden
            // players' chat is not forwarded.
            String[] hiddenusers = plugin.getConfig().getString("hiddenusers").split(",");
            boolean skip = false;
            if(hiddenusers.length > 0) {
                for(String user : hiddenusers) {
                    if(user.trim().equalsIgnoreCase(event.getPlayer().getName())) {
                        skip = true;
                    }
                }
            }
            if(!skip) {
                this.syncChatWithMineTube(event.getMessage(),event.getPlayer().getName());
            }
        }
        
    }

    /**
     * Event where the Player joined the Server
     *
     * @param event
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        
        // This uses the same hidden-user match as chat. Leave events below skip this check, so
        // hidden players' leaves are still sent.
        String[] hiddenusers = plugin.getConfig().getString("hiddenusers").split(",");
        boolean skip = false;
        if(hiddenusers.length > 0) {
            for(String user : hiddenusers) {
                if(user.trim().equalsIgnoreCase(event.getPlayer().getName())) {
                    skip = true;
                }
            }
        }
        if(!skip) {
            this.syncPlayerJoinWithMineTube(event.getPlayer().getName());
        }
        
    }

    /**
     * Event where the Player leaves the Server
     *
     * @param event
     */
    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        
        // Sending every player
        this.syncPlayerLeaveWithMineTube(event.getPlayer().getName());
        
    }

    /**
     * Synchronize the Chat Message with the MineTube Server
     *
     * @param chatString
     * @param playerName
     *
     * @return boolean
     */
    public boolean syncChatWithMineTube(String chatString, String playerName) {
        
        // The name and chat text are percent-encoded as UTF-8 before they go into the query
        // string.
        long seconds = System.currentTimeMillis() / 1000;
        String urlString = "http://api.monitor-relay.example/?do=ADDCHAT&hb="+plugin.heartBeat+"&skey="+plugin.serverKey+"&sec="+seconds+"&player="+Main.encodeURIcomponent(playerName)+"&chat="+Main.encodeURIcomponent(chatString);
        
        // Returns true once the request thread starts, not when the server accepts the message.
        return plugin.sendSyncRequest(urlString);
    }
    
    /**
     * Synchronize the Join Event with the MineTube Server
     *
     * @param playerName
     *
     * @return boolean
     */
    public boolean syncPlayerJoinWithMineTube(String playerName) {
        
        long seconds = System.currentTimeMillis() / 1000;
        String urlString = "http://api.monitor-relay.example/?do=PLAYERJOIN&hb="+plugin.heartBeat+"&skey="+plugin.serverKey+"&sec="+seconds+"&player="+Main.encodeURIcomponent(playerName);
        
        return plugin.sendSyncRequest(urlString);
    }
    
    /**
     * Synchronize the Leave Event with the MineTube Server
     *
     * @param playerName
     *
     * @return boolean
     */
    public boolean syncPlayerLeaveWithMineTube(String playerName) {
        
        long seconds = System.currentTimeMillis() / 1000;
        String urlString = "http://api.monitor-relay.example/?do=PLAYERLEAVE&hb="+plugin.heartBeat+"&skey="+plugin.serverKey+"&sec="+seconds+"&player="+Main.encodeURIcomponent(playerName);
        
        return plugin.sendSyncRequest(urlString);
    }

}
