/*
 * Stand-in for the CraftBukkit server: java -jar bukkit-stub.jar PLUGIN.jar... in the server's folder
 * loads the plug-ins, then reads console lines: join NAME [PERMISSION...], chat NAME TEXT, quit NAME, stop.
 */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server(new File("."));
        for (String jar : args) {
            server.loadPlugin(new File(jar));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // Only join, chat, quit and stop are understood, unlike the CraftBukkit console, which
        // dispatches server commands.
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            String[] words = line.trim().split(" ");
            Player player = words.length > 1 ? server.getPlayer(words[1]) : null;
            if (words[0].equals("join") && words.length > 1) {
                server.join(words[1], Arrays.copyOfRange(words, 2, words.length));
            } else if (words[0].equals("chat") && player != null && words.length > 2) {
                server.chat(player, line.trim().split(" ", 3)[2]);
            } else if (words[0].equals("quit") && player != null) {
                server.quit(player);
            } else {
                System.out.println("Console: join NAME [PERMISSION...] | chat NAME TEXT | quit NAME | stop");
            }
        }
        server.stop();
        System.exit(0);
    }
}
