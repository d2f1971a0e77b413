// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    OfflinePlayer getOfflinePlayer(String name);

    Player getPlayer(String name);
}
