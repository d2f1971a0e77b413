// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.event.player;

import java.util.UUID;

public class AsyncPlayerPreLoginEvent {
    /**
     * Bukkit also has KICK_FULL, KICK_WHITELIST and KICK_OTHER results.
     */
    public enum Result { ALLOWED, KICK_BANNED }

    private final UUID uniqueId;
    private Result loginResult = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void disallow(Result result, String message) {
        loginResult = result;
        kickMessage = message;
    }

    public Result getLoginResult() {
        return loginResult;
    }

    public String getKickMessage() {
        return kickMessage;
    }
}
