/*
 * Runnable that sends one GET request to the URL given through setUrlString, which must be called
 * before the thread starts. It waits a random delay, reads the first reply line, parses it as a
 * CheckObject and only logs the outcome; nothing is passed back to the caller.
 */
package com.tordador.minetube;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import org.bukkit.craftbukkit.libs.com.google.gson.Gson;

public class Sync implements Runnable {
	private Main plugin;
	private String urlString;
	
	public Sync(Main plugin){
		this.plugin = plugin;
	}

	@Override
	public void run(){
		Random generator = new Random();
		// Delay of 0 to 4999 ms, so requests started together, as in a player sync, reach the
		// server at different times.
		int reduceRequestSpam = generator.nextInt(5000);
		try {
			Thread.sleep(reduceRequestSpam);
		} catch (InterruptedException ex) {
			// An interrupt only cuts the delay short; the request below is still sent.
			plugin.getLogger().info("[Debug] Something went wrong! Error code: Sync:0001");
		} // Prevent request spam
		try {
			URL url = new URL(this.urlString);
		    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		    String inputLine = "";
		    inputLine = in.readLine();
		    if (plugin.getConfig().getBoolean("debug") == true){
				plugin.getLogger().info("[Debug] " + inputLine);
			}
		    in.close();
		    
		    Gson gson = new Gson();
		    CheckObject obj = gson.fromJson(inputLine, CheckObject.class);
		    
		    // A reply whose result is not YES is logged as Sync:0003, while a reply with no result
		    // field throws and is logged as Sync:0002.
		    if (obj != null){
		    	if (!obj.result.equalsIgnoreCase("YES")){
			    	plugin.getLogger().info("[Debug] Something went wrong! Error code: Sync:0003"); /** The MineTube Server did not accept the request. */
			    }
		    }
		} catch (Exception ex){
			plugin.getLogger().info("[Debug] Something went wrong! Error code: Sync:0002"); /** Error: Sync:0002 - Request to the MineTube Server failed. */
		}
	}
	
	public String getUrlString(){
		return this.urlString;
	}
	
	public void setUrlString(String urlString){
		this.urlString = urlString;
	}
}
