/*
 * Sends one HTTP request in the background and, when debug is on, logs the reply.
 * Main.sendSyncRequest sets the URL with setUrlString and then runs this object on a new thread,
 * so the wait never blocks the caller. The first reply line is parsed as a CheckObject.
 */
package com.tordador.minetube;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.libs.com.google.gson.Gson;
import org.bukkit.plugin.Plugin;

public class Sync implements Runnable {

    private String urlString;

    public void run() {

        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("MineTube");
        
        // Randomly choose a dealy to reduce the same load at the same time
        Random generator = new Random();
        // nextInt(5000) gives 0 to 4999 milliseconds, so requests started together spread over
        // about five seconds.
        int reduceRequestSpam = generator.nextInt(5000);
        try {
            Thread.sleep(reduceRequestSpam);
        } catch (InterruptedException ex) {
            // An interrupted sleep only cuts the delay short; the request is still sent.
            if (plugin.getConfig().getBoolean("debug")) {
                plugin.getLogger().info("[Debug] Something went wrong!");
            }
        }

        // Send the actual request
        try {

            URL url = new URL(this.urlString);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine = "";

            // Only the first line is read, so the reply must be single-line JSON.
            inputLine = in.readLine();
            if (plugin.getConfig().getBoolean("debug")) {
                plugin.getLogger().info("[Debug] " + inputLine);
            }

            in.close();

            Gson gson = new Gson();
            CheckObject obj = gson.fromJson(inputLine, CheckObject.class);

            if (obj != null) {
                if (!obj.result.equalsIgnoreCase("YES")) {
                    if (plugin.getConfig().getBoolean("debug")) {
                        plugin.getLogger().info("[Debug] Request failed with: " + obj.info);
                    }
                }
            }
            
        } catch (Exception e) {
            // Errors stop here unseen by the caller, since sendSyncRequest has already returned
            // true.
            if (plugin.getConfig().getBoolean("debug")) {
                plugin.getLogger().info("[Debug] Something went wrong!");
            }
        }

    }

    /**
     * @return the urlString
     */
    public String getUrlString() {
        return urlString;
    }

    /**
     * @param urlString the urlString to set
     */
    public void setUrlString(String urlString) {
        // Must be called before the thread starts, as run reads this field.
        this.urlString = urlString;
    }

}
