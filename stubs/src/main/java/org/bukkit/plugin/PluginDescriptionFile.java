/* Stand-in for the Bukkit API: a plug-in's plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.bukkit.command.Command;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        yaml = new Yaml().load(in);
    }

    public String getName() {
        // A missing name gives the text "null" in this stub, whereas Bukkit rejects a plugin.yml
        // that lacks a name when it builds the description.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** The declared command of that name, or null. */
    @SuppressWarnings("unchecked")
    public Command getCommand(String label) {
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
            if (command.getKey().equalsIgnoreCase(label)) {
                return new Command(command.getKey(), String.valueOf(command.getValue().get("usage")));
            }
        }
        return null;
    }
}
