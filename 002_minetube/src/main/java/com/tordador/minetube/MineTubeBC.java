package com.tordador.minetube;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 *
 * Sends a recurring message about MineTube to all Players
 * 
 */
public class MineTubeBC implements Runnable {
    
    /**
     * Simple Message about MineTube
     */
    @Override
    public void run() {
        // Runs on the executor thread every broadcastdelay seconds, after an initial 30 seconds.
        Bukkit.broadcastMessage(ChatColor.GOLD + "[MineTube] " + ChatColor.YELLOW + "Monitor this Server anywhere with " + ChatColor.RED + "MineTube" + ChatColor.YELLOW + ". Type " + ChatColor.LIGHT_PURPLE + "/minetube" + ChatColor.YELLOW + " for information's!");
        return;
    }
}
