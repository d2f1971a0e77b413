/*
 * Bukkit plug-in that bans, temporarily bans, mutes, kicks and lifts bans and mutes through one
 * /eb command, keeping every record in bans.yml in the plug-in's data folder. onCommand routes on
 * the first argument to a handler that checks its own permission, stores a record under
 * bans.<uuid> or mutes.<uuid> with name, reason, admin, expiry and date, saves the file and
 * appends a history line. onLogin and onChat read those same records to refuse a banned login or
 * cancel a muted player's chat, deleting a record once its expiry has passed. An expiry of -1
 * marks a permanent entry; otherwise it is an epoch time in milliseconds.
 */
package me.local.easyban;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EasyBan extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Handle to bans.yml, set by createBansFile and reused by saveBans for every write.
     */
    private File bansFile;
    /**
     * In-memory copy of bans.yml that every read and write goes through; changes reach disk only
     * when saveBans runs, and a reload replaces this object with what is on disk.
     */
    private FileConfiguration bansConfig;
    
    @Override
    public void onEnable() {
        // Завантаження конфігу
        saveDefaultConfig();
        // saveDefaultConfig runs first and writes config.yml into the data folder, which leaves
        // that folder in place for bans.yml; both steps come before registration because the
        // command and listeners read bansConfig.
        createBansFile();
        
        // Реєстрація команд та івентів
        getCommand("eb").setExecutor(this);
        getCommand("eb").setTabCompleter(this);
        getServer().getPluginManager().registerEvents(this, this);
        
        getLogger().info("EasyBan loaded successfully!");
    }

    @Override
    public void onDisable() {
        getLogger().info("EasyBan disabled.");
    }
    
    // --- Робота з базою даних (bans.yml) ---
    
    private void createBansFile() {
        bansFile = new File(getDataFolder(), "bans.yml");
        // The file is only created when missing, so an existing bans.yml keeps its records and is
        // loaded below.
        if (!bansFile.exists()) {
            try {
                bansFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create bans.yml!");
                e.printStackTrace();
            }
        }
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
    }
    
    private void saveBans() {
        try {
            // Writes the whole configuration, with bans, mutes and history together; a failure is
            // only logged, so the in-memory change stays in effect until the next reload.
            bansConfig.save(bansFile);
        } catch (IOException e) {
            getLogger().severe("Could not save bans.yml!");
        }
    }

    // --- Логіка Команд ---

    // Commands run on the main thread, onLogin and onChat on async ones: all three share bansConfig,
    // so they hold the plug-in's lock in turn.
    @Override
    public synchronized boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(msg("messages.prefix") + ChatColor.RED + " Usage: /eb <subcommand> [args]");
            return true;
        }

        // Lower-cased so subcommands match in any case, e.g. BAN or Ban routes to handleBan.
        String subCommand = args[0].toLowerCase();
        
        // Перевірка прав (загальна)
        if (!sender.hasPermission("easyban.use")) {
            sender.sendMessage(msg("messages.no-permission"));
            return true;
        }

        switch (subCommand) {
            case "ban":
                handleBan(sender, args, false);
                break;
            case "tempban":
                handleBan(sender, args, true);
                break;
            case "mute":
                handleMute(sender, args, false);
                break;
            case "tempmute":
                handleMute(sender, args, true);
                break;
            case "kick":
                handleKick(sender, args);
                break;
            case "delban":
                handleUnban(sender, args);
                break;
            case "delmute":
                handleUnmute(sender, args);
                break;
            case "reload":
                if (!sender.hasPermission("easyban.admin")) {
                    sender.sendMessage(msg("messages.no-permission"));
                    return true;
                }
                // config.yml is re-read for messages, then bansConfig is rebuilt from disk;
                // handlers save after each change, so the reloaded data matches what was last
                // written.
                reloadConfig();
                createBansFile(); // Reload data too
                sender.sendMessage(msg("messages.prefix") + ChatColor.GREEN + " Configuration reloaded.");
                break;
            default:
                sender.sendMessage(msg("messages.prefix") + ChatColor.RED + " Unknown subcommand. Use /eb tab for help.");
                break;
        }
        
        // Always returns true, so Bukkit never prints the plugin.yml usage text; each path sends
        // its own message.
        return true;
    }

    private void handleBan(CommandSender sender, String[] args, boolean temp) {
        if (!sender.hasPermission("easyban.ban")) {
            sender.sendMessage(msg("messages.no-permission"));
            return;
        }

        // /eb ban <name> [reason]
        // /eb tempban <name> <time> <unit> [reason]
        int minArgs = temp ? 4 : 2;
        // Temp forms need name, amount and unit after the subcommand, e.g. "tempban Steve 10" has
        // three arguments and is rejected.
        if (args.length < minArgs) {
            sender.sendMessage(ChatColor.RED + "Usage: /eb " + (temp ? "tempban <player> <time> <s/m/h/d> <reason>" : "ban <player> <reason>"));
            return;
        }

        String playerName = args[1];
        // Records are keyed by the UUID this lookup gives for the name, which is the same key
        // onLogin checks at join.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        
        // Парсинг часу
        long expireTime = -1;
        String timeString = "Permanent";
        String reason;
        
        if (temp) {
            // Example: "tempban Steve 10 m griefing" gives 600000 ms, so expireTime is now plus
            // ten minutes and the reason is "griefing".
            long duration = parseTime(args[2], args[3]);
            if (duration <= 0) {
                sender.sendMessage(ChatColor.RED + "Invalid time format. Use: 10 s, 5 m, 1 h, 1 d");
                return;
            }
            expireTime = System.currentTimeMillis() + duration;
            // Shown to the admin and in history as typed, e.g. "10m"; the login message instead
            // formats the stored expiry as a date.
            timeString = args[2] + args[3];
            // The reason starts after the unit at index 4; with exactly four arguments the range
            // is empty and the join gives an empty string, replaced below.
            reason = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
        } else {
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }

        if (reason.isEmpty()) reason = "No reason provided";

        // Запис в файл UUID
        String uuid = target.getUniqueId().toString();
        // Banning an already banned player overwrites the same keys, so the newest reason, admin
        // and expiry replace the old ones.
        bansConfig.set("bans." + uuid + ".name", playerName);
        bansConfig.set("bans." + uuid + ".reason", reason);
        bansConfig.set("bans." + uuid + ".admin", sender.getName());
        // -1 for permanent bans, which onLogin treats as never expiring.
        bansConfig.set("bans." + uuid + ".expiry", expireTime);
        bansConfig.set("bans." + uuid + ".date", new Date().toString());
        saveBans();

        // Якщо гравець онлайн - кікаємо
        if (target.isOnline()) {
            // An online target is removed at once with the same layout the login check uses, so
            // both messages look alike.
            String kickMsg = msg("messages.banned-layout")
                    .replace("%reason%", reason)
                    .replace("%admin%", sender.getName())
                    .replace("%time%", timeString);
            target.getPlayer().kickPlayer(kickMsg);
        }
        
        sender.sendMessage(msg("messages.prefix") + ChatColor.GREEN + " Player " + playerName + " has been banned (" + timeString + ").");
        // logHistory saves the file a second time after saveBans above.
        logHistory("BAN", playerName, sender.getName(), reason, timeString);
    }

    private void handleMute(CommandSender sender, String[] args, boolean temp) {
        if (!sender.hasPermission("easyban.mute")) {
            sender.sendMessage(msg("messages.no-permission"));
            return;
        }

        int minArgs = temp ? 4 : 2;
        if (args.length < minArgs) {
            sender.sendMessage(ChatColor.RED + "Usage: /eb " + (temp ? "tempmute <player> <time> <s/m/h/d> <reason>" : "mute <player> <reason>"));
            return;
        }

        String playerName = args[1];
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        
        long expireTime = -1;
        String timeString = "Permanent";
        String reason;

        if (temp) {
            long duration = parseTime(args[2], args[3]);
            if (duration <= 0) {
                sender.sendMessage(ChatColor.RED + "Invalid time format.");
                return;
            }
            expireTime = System.currentTimeMillis() + duration;
            timeString = args[2] + args[3];
            reason = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
        } else {
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }

        if (reason.isEmpty()) reason = "No reason";

        String uuid = target.getUniqueId().toString();
        // Mute records mirror ban records under mutes.<uuid>; onChat reads expiry and reason from
        // here.
        bansConfig.set("mutes." + uuid + ".name", playerName);
        bansConfig.set("mutes." + uuid + ".reason", reason);
        bansConfig.set("mutes." + uuid + ".admin", sender.getName());
        bansConfig.set("mutes." + uuid + ".expiry", expireTime);
        bansConfig.set("mutes." + uuid + ".date", new Date().toString());
        saveBans();

        if (target.isOnline()) {
            // The target is only told here; onChat is what blocks each later message.
            target.getPlayer().sendMessage(msg("messages.prefix") + ChatColor.RED + " You have been muted by " + sender.getName() + " for: " + reason);
        }

        sender.sendMessage(msg("messages.prefix") + ChatColor.GREEN + " Player " + playerName + " muted (" + timeString + ").");
        logHistory("MUTE", playerName, sender.getName(), reason, timeString);
    }

    private void handleKick(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easyban.kick")) {
            sender.sendMessage(msg("messages.no-permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /eb kick <player> <reason>");
            return;
        }
        
        // Only online players can be kicked; nothing is stored apart from the history line.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found online.");
            return;
        }
        
        // Reason starts at index 2, after the player name.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if(reason.isEmpty()) reason = "Kicked by admin";
        
        target.kickPlayer(ChatColor.RED + "KICKED: " + reason);
        sender.sendMessage(msg("messages.prefix") + ChatColor.GREEN + " Player " + target.getName() + " kicked.");
        logHistory("KICK", target.getName(), sender.getName(), reason, "Instant");
    }

    private void handleUnban(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easyban.unban")) {
            sender.sendMessage(msg("messages.no-permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /eb delban <player>");
            return;
        }
        String playerName = args[1];
        // Шукаємо UUID гравця за ніком
        String uuid = Bukkit.getOfflinePlayer(playerName).getUniqueId().toString();
        
        // The record is found by the UUID for the typed name, so it matches only if that name
        // gives the same UUID as when the ban was made.
        if (bansConfig.contains("bans." + uuid)) {
            // Setting the section to null removes the whole entry with all its fields.
            bansConfig.set("bans." + uuid, null);
            saveBans();
            sender.sendMessage(msg("messages.prefix") + ChatColor.GREEN + " Player " + playerName + " unbanned.");
            logHistory("UNBAN", playerName, sender.getName(), "Manual unban", "-");
        } else {
            sender.sendMessage(ChatColor.RED + "Player is not banned.");
        }
    }

    private void handleUnmute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easyban.unmute")) {
            sender.sendMessage(msg("messages.no-permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /eb delmute <player>");
            return;
        }
        String playerName = args[1];
        String uuid = Bukkit.getOfflinePlayer(playerName).getUniqueId().toString();
        
        if (bansConfig.contains("mutes." + uuid)) {
            bansConfig.set("mutes." + uuid, null);
            saveBans();
            sender.sendMessage(msg("messages.prefix") + ChatColor.GREEN + " Player " + playerName + " unmuted.");
            logHistory("UNMUTE", playerName, sender.getName(), "Manual unmute", "-");
        } else {
            sender.sendMessage(ChatColor.RED + "Player is not muted.");
        }
    }

    // --- Евенти ---

    @EventHandler
    public synchronized void onLogin(AsyncPlayerPreLoginEvent e) {
        // Runs on an async thread before the player joins; being synchronized, it waits while a
        // command holds the lock.
        String uuid = e.getUniqueId().toString();
        String path = "bans." + uuid;

        if (bansConfig.contains(path)) {
            long expiry = bansConfig.getLong(path + ".expiry");
            
            // Перевірка на тимчасовий бан
            if (expiry != -1 && System.currentTimeMillis() > expiry) {
                // Бан минув, видаляємо
                bansConfig.set(path, null);
                // Expired bans are removed lazily at the next login attempt rather than by a
                // timer; returning lets this login proceed.
                saveBans();
                return;
            }

            String reason = bansConfig.getString(path + ".reason");
            String admin = bansConfig.getString(path + ".admin");
            // Temp bans show the stored expiry as local date and time, e.g. a ten-minute ban shows
            // the clock time it ends rather than the "10m" the admin saw.
            String timeStr = (expiry == -1) ? "Permanent" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(expiry));

            String kickMsg = msg("messages.banned-layout")
                    .replace("%reason%", reason)
                    .replace("%admin%", admin)
                    .replace("%time%", timeStr);

            // KICK_BANNED refuses the connection and shows kickMsg to the player.
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickMsg);
        }
    }

    @EventHandler
    public synchronized void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        String path = "mutes." + p.getUniqueId().toString();

        if (bansConfig.contains(path)) {
            long expiry = bansConfig.getLong(path + ".expiry");
            
            if (expiry != -1 && System.currentTimeMillis() > expiry) {
                bansConfig.set(path, null);
                // An expired mute is deleted and this message goes through as normal.
                saveBans();
                return;
            }

            String reason = bansConfig.getString(path + ".reason");
            // Cancelling stops the message reaching anyone; only the muted player gets the notice
            // below.
            e.setCancelled(true);
            p.sendMessage(msg("messages.muted-message").replace("%reason%", reason));
        }
    }

    // --- Утиліти ---

    private long parseTime(String amountStr, String unit) {
        try {
            // The amount must be a whole number in int range; anything else returns 0, which
            // callers reject.
            int amount = Integer.parseInt(amountStr);
            // An unknown unit leaves the multiplier at 0, so e.g. "w" gives 0 and the command is
            // rejected; a negative amount gives a negative result and is rejected the same way.
            long multiplier = 0;
            switch (unit.toLowerCase()) {
                case "s": multiplier = 1000; break;
                case "m": multiplier = 1000 * 60; break;
                case "h": multiplier = 1000 * 60 * 60; break;
                case "d": multiplier = 1000 * 60 * 60 * 24; break;
            }
            // int times long is computed in long, e.g. 10 and "m" give 10 * 60000 = 600000 ms.
            return amount * multiplier;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String msg(String path) {
        String m = getConfig().getString(path);
        // A missing key returns the key itself, e.g. "messages.prefix", so a gap in config.yml
        // shows up in chat instead of failing.
        if (m == null) return path;
        // & codes from config.yml become colour codes, e.g. "&c" becomes red.
        return ChatColor.translateAlternateColorCodes('&', m);
    }
    
    private void logHistory(String type, String target, String admin, String reason, String time) {
        // The key is the first 8 hex characters of a random UUID; each entry is stored flat under
        // history as one string.
        String key = UUID.randomUUID().toString().substring(0, 8);
        // Example: "BAN | Steve | By: Admin | 10m | griefing".
        String logEntry = type + " | " + target + " | By: " + admin + " | " + time + " | " + reason;
        bansConfig.set("history." + key, logEntry);
        saveBans();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args holds the words typed so far, including the one being completed, so length 1 is the
        // subcommand.
        if (args.length == 1) {
            return Arrays.asList("ban", "tempban", "mute", "tempmute", "kick", "delban", "delmute", "reload");
        }
        if (args.length == 2) {
            return null; // Показуємо імена гравців
        }
        // Length 4 is the unit position of tempban and tempmute; other subcommands get no
        // suggestions there.
        if (args.length == 4 && (args[0].equalsIgnoreCase("tempban") || args[0].equalsIgnoreCase("tempmute"))) {
            return Arrays.asList("s", "m", "h", "d");
        }
        // An empty list, unlike the null returned at position 2, suggests nothing.
        return new ArrayList<>();
    }
}
