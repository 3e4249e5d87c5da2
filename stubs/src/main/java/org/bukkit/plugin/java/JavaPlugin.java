/* Stand-in for the Bukkit API: a plug-in loaded from a jar, with its data folder and config.yml. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final ThreadLocal<Boolean> LOADING = new ThreadLocal<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;

    /** As on the host: a plug-in is made only by the server that loads it, see create. */
    protected JavaPlugin() {
        if (LOADING.get() == null) {
            throw new IllegalStateException(getClass().getName() + " is made outside the loading of a plug-in");
        }
        LOADING.remove();
    }

    /** Makes the plug-in's main class, for the server that loads it. */
    public static JavaPlugin create(Class<?> main) throws ReflectiveOperationException {
        LOADING.set(true);
        try {
            return (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    /** Called by the server that loads the plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads the data folder's config.yml over the defaults in the jar's config.yml. */
    public void reloadConfig() {
        FileConfiguration fresh = new FileConfiguration();
        File file = new File(dataFolder, "config.yml");
        // Without a config.yml in the jar this throws, unlike Bukkit, which then loads the file
        // with no defaults.
        try (InputStream defaults = loader.findResource("config.yml").openStream()) {
            fresh.load(defaults);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    fresh.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        config = fresh;
    }

    /** Writes the jar's config.yml to the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = loader.findResource("config.yml").openStream()) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
