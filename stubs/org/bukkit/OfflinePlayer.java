// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();
}
