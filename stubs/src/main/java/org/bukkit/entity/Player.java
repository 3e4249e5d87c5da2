/* Stand-in for the Bukkit API: an online player, holding the permissions given when joining; what it is told goes to the console. */
package org.bukkit.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final Set<String> permissions;
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public Player(String name, String... permissions) {
        this.name = name;
        this.permissions = new HashSet<>(Arrays.asList(permissions));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }
}
