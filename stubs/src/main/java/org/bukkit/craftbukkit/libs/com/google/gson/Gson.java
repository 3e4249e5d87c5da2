/* Stand-in for CraftBukkit's bundled Gson: hands fromJson on to the served com.google.code.gson:gson. */
package org.bukkit.craftbukkit.libs.com.google.gson;

/**
 * Only fromJson is passed on here; Bukkit's bundled Gson also has toJson and more.
 */
public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
