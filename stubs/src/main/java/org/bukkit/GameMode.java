/* Stand-in for the Bukkit API: the game modes of a 1.7-era server, in the order of their numbers. */
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE
}
