/* Stand-in for the Bukkit API: the chat colours the plug-in uses, written as Minecraft's colour codes. */
package org.bukkit;

public enum ChatColor {
    GOLD('6'), YELLOW('e'), RED('c'), LIGHT_PURPLE('d');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
