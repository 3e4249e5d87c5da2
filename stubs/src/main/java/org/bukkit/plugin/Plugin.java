/* Stand-in for the Bukkit API: a loaded plug-in. */
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin also declares getServer, isEnabled and more.
 */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    Logger getLogger();

    void onEnable();

    void onDisable();

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
