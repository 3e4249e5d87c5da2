/* Stand-in for the Bukkit API: a plug-in's settings, read from YAML. */
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    /** Reads YAML settings over the ones already held. */
    public void load(InputStream in) {
        Map<String, Object> read = new Yaml().load(in);
        if (read != null) {
            values.putAll(read);
        }
    }

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(values.get(path));
    }

    public long getLong(String path) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }
}
