/*
 * Runnable that, on each scheduled run, broadcasts a fixed chat message to all online players,
 * prefixed with the plugin's chatTag as read at that moment.
 */
package com.tordador.minetube;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class MineTubeBC implements Runnable {
	private Main plugin;
	
	public MineTubeBC(Main plugin){
		this.plugin = plugin;
	}
	
	@Override
	public void run(){
		Bukkit.broadcastMessage(ChatColor.GOLD + this.plugin.chatTag + " " + ChatColor.YELLOW + "Monitor this Server anywhere with " + ChatColor.RED + "MineTube" + ChatColor.YELLOW + ". Type " + ChatColor.LIGHT_PURPLE +  "/minetube" + ChatColor.YELLOW + " for information's!");
	}
}
