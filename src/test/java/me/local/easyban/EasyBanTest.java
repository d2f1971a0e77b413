/*
 * Runs the EasyBan plug-in end to end inside StandInServer and checks both the console text and
 * the saved bans.yml. Each test gets a fresh server rooted in a temporary folder, whose start
 * loads the plug-in named by plugin.yml and enables it. Tests then feed console lines such as
 * "join Steve" or "eb ban Steve" through run and compare what was printed. Entries are looked up
 * by section plus the player's offline UUID. A test that needs an expired entry edits the file by
 * hand and then sends "eb reload", because the plug-in keeps using what it loaded until told to
 * reread it.
 */
package me.local.easyban;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each test runs EasyBan in the stand-in server, loaded from plugin.yml, and feeds it console lines. */
class EasyBanTest {
    /**
     * Expected kick or refusal text, filled in as reason, admin, then expiry text, which is
     * "Permanent" or a yyyy-MM-dd HH:mm date.
     */
    private static final String LAYOUT = "§cYou are banned. Reason: §f%s §cBy: §f%s §cTime: §f%s";

    /**
     * JUnit makes a new folder for each test, so config.yml and bans.yml never carry over from one
     * test to the next.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints, wrapped with autoflush in UTF-8 so the section signs
     * in messages compare correctly when read back.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    private File bansFile;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(output, true, UTF_8));
        // The enable message printed here stays in the buffer, which enablesAndDisables reads
        // before any run call clears it.
        server.start();
        bansFile = new File(dir, "plugins/EasyBan/bans.yml");
    }

    /**
     * Clears earlier output first, so the returned text holds only what these lines caused, with
     * the lines handled one after another in order.
     */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) server.line(line);
        return output.toString(UTF_8);
    }

    /**
     * Loaded again on every call, so assertions see what the plug-in last saved rather than an old
     * copy.
     */
    private YamlConfiguration bans() {
        return YamlConfiguration.loadConfiguration(bansFile);
    }

    /**
     * Builds "section.uuid" the way the plug-in keys its entries. It needs the server started,
     * since Bukkit resolves the player through it.
     */
    private static String entry(String section, String name) {
        return section + "." + Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private String history() throws Exception {
        return Files.readString(bansFile.toPath());
    }

    /**
     * Allows five seconds either way because "now" is taken after the command ran; for example, a
     * 10 m tempban must store about now + 600000 ms. A missing expiry reads as 0 and fails.
     */
    private void assertExpiresIn(String path, long millis) {
        long expected = System.currentTimeMillis() + millis;
        assertTrue(Math.abs(bans().getLong(path + ".expiry") - expected) < 5000, path);
    }

    // Sets the entry's expiry in the past by hand and rereads bans.yml.
    private void expire(String path) throws Exception {
        YamlConfiguration bans = bans();
        bans.set(path + ".expiry", System.currentTimeMillis() - 1000);
        bans.save(bansFile);
        // Without the reload, the next join or chat would still see the old expiry.
        run("eb reload");
    }

    @Test
    void enablesAndDisables() throws Exception {
        assertTrue(output.toString(UTF_8).contains("[EasyBan] EasyBan loaded successfully!"));
        assertTrue(new File(dir, "plugins/EasyBan/config.yml").isFile());
        // Right after enabling, bans.yml must be empty or absent; File.length gives 0 for both.
        assertEquals(0, bansFile.length());
        output.reset();
        server.stop();
        assertEquals("[EasyBan] EasyBan disabled.\n", output.toString(UTF_8));
    }

    @Test
    void banWritesEntryKicksAndLogs() throws Exception {
        String out = run("join Steve", "eb ban Steve");
        // Steve is online first so that the kick message can appear.
        assertTrue(out.contains("Steve was kicked: " + LAYOUT.formatted("No reason provided", "CONSOLE", "Permanent")));
        YamlConfiguration bans = bans();
        String path = entry("bans", "Steve");
        assertEquals("Steve", bans.getString(path + ".name"));
        assertEquals("No reason provided", bans.getString(path + ".reason"));
        assertEquals("CONSOLE", bans.getString(path + ".admin"));
        // -1 marks a permanent entry, while tempban stores an absolute time in milliseconds.
        assertEquals(-1, bans.getLong(path + ".expiry"));
        assertTrue(bans.contains(path + ".date"));
        // The action log is looked for in the raw text of bans.yml itself.
        assertTrue(history().contains("BAN | Steve | By: CONSOLE | Permanent | No reason provided"));
    }

    @Test
    void tempbanSetsExpiry() {
        assertTrue(run("eb tempban Alex 10 m spam").contains("Player Alex has been banned (10m)."));
        assertExpiresIn(entry("bans", "Alex"), 600_000);
        assertEquals("spam", bans().getString(entry("bans", "Alex") + ".reason"));
    }

    @Test
    void loginRefusesBannedAndLetsExpiredIn() throws Exception {
        run("eb ban Alex grief", "eb tempban Bob 1 d spam");
        assertTrue(run("join Alex").contains("Alex was refused: " + LAYOUT.formatted("grief", "CONSOLE", "Permanent")));
        // Formats the stored expiry with the same minute pattern, so the expected text does not
        // depend on when the test runs.
        String end = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(bans().getLong(entry("bans", "Bob") + ".expiry")));
        assertTrue(run("join Bob").contains("Bob was refused: " + LAYOUT.formatted("spam", "CONSOLE", end)));
        expire(entry("bans", "Bob"));
        assertEquals("Bob joined\n", run("join Bob"));
        // Once the ban has expired, the join succeeds and the plug-in must also delete the stale
        // entry.
        assertFalse(bans().contains(entry("bans", "Bob")));
    }

    @Test
    void muteWritesEntryTellsTargetAndLogs() throws Exception {
        String out = run("join Steve", "eb mute Steve");
        // A mute with no reason stores "No reason", unlike a ban's "No reason provided".
        assertTrue(out.contains("[to Steve] §8[§cEasyBan§8]§c You have been muted by CONSOLE for: No reason"));
        assertEquals(-1, bans().getLong(entry("mutes", "Steve") + ".expiry"));
        assertFalse(bans().contains(entry("bans", "Steve")));
        assertTrue(history().contains("MUTE | Steve | By: CONSOLE | Permanent | No reason"));
    }

    @Test
    void tempmuteSetsExpiry() {
        assertTrue(run("eb tempmute Steve 5 m flood").contains("Player Steve muted (5m)."));
        assertExpiresIn(entry("mutes", "Steve"), 300_000);
        assertEquals("flood", bans().getString(entry("mutes", "Steve") + ".reason"));
    }

    @Test
    void chatSilencesMutedAndLetsExpiredThrough() throws Exception {
        run("join Steve", "join Alex", "eb tempmute Steve 1 h flood");
        // The muted message is cancelled, so only the private notice is printed and no "<Steve>"
        // line appears.
        assertEquals("[to Steve] §cYou are muted. Reason: §fflood\n", run("chat Steve hello"));
        assertEquals("<Alex> hi\n", run("chat Alex hi"));
        expire(entry("mutes", "Steve"));
        assertEquals("<Steve> hello\n", run("chat Steve hello"));
        assertFalse(bans().contains(entry("mutes", "Steve")));
    }

    @Test
    void kickRemovesOnlinePlayer() throws Exception {
        assertTrue(run("join Steve", "eb kick Steve").contains("Steve was kicked: §cKICKED: Kicked by admin"));
        assertTrue(history().contains("KICK | Steve | By: CONSOLE | Instant | Kicked by admin"));
        // The first kick removed Steve from the online players, so the second finds no one.
        assertEquals("§cPlayer not found online.\n", run("eb kick Steve"));
    }

    @Test
    void delbanRemovesBan() throws Exception {
        run("eb ban Alex");
        assertTrue(run("eb delban Alex").contains("Player Alex unbanned."));
        assertFalse(bans().contains(entry("bans", "Alex")));
        assertTrue(history().contains("UNBAN | Alex | By: CONSOLE | - | Manual unban"));
        assertEquals("§cPlayer is not banned.\n", run("eb delban Alex"));
    }

    @Test
    void delmuteRemovesMute() throws Exception {
        run("eb mute Alex");
        assertTrue(run("eb delmute Alex").contains("Player Alex unmuted."));
        assertFalse(bans().contains(entry("mutes", "Alex")));
        assertTrue(history().contains("UNMUTE | Alex | By: CONSOLE | - | Manual unmute"));
        assertEquals("§cPlayer is not muted.\n", run("eb delmute Alex"));
    }

    @Test
    void reloadRereadsHandEdits() throws Exception {
        YamlConfiguration bans = bans();
        String path = entry("bans", "Alex");
        // This entry is written behind the plug-in's back. The first join below proves the plug-in
        // keeps its loaded copy until reload.
        bans.set(path + ".reason", "edited");
        bans.set(path + ".admin", "Mod");
        bans.set(path + ".expiry", -1);
        bans.save(bansFile);
        assertEquals("Alex joined\n", run("join Alex"));
        assertTrue(run("eb reload").contains("Configuration reloaded."));
        assertTrue(run("join Alex").contains(LAYOUT.formatted("edited", "Mod", "Permanent")));
    }

    @Test
    void everySubcommandNeedsUseAndItsOwnPermission() {
        // Steve holds easyban.use alone, Sam every permission but that.
        run("join Steve", "join Sam", "op Steve easyban.use");
        for (String permission : new String[] {"ban", "mute", "kick", "unban", "unmute", "admin"}) run("op Sam easyban." + permission);
        for (String sub : new String[] {"ban Alex", "tempban Alex 1 m", "mute Alex", "tempmute Alex 1 m", "kick Sam", "delban Alex", "delmute Alex", "reload"}) {
            for (String player : new String[] {"Steve", "Sam"}) {
                // Every subcommand must refuse both players: Steve lacks the specific permission
                // and Sam lacks easyban.use.
                assertEquals("[to " + player + "] §cYou do not have permission to do that.\n", run("chat " + player + " /eb " + sub), sub);
            }
        }
        // None of the refused commands may have written bans.yml.
        assertEquals(0, bansFile.length());
        // A bare "op" grants every permission, so the same chat command now succeeds.
        assertTrue(run("op Steve", "chat Steve /eb ban Alex").contains("Player Alex has been banned"));
    }

    @Test
    void usageUnknownAndAnyCase() {
        assertEquals("§8[§cEasyBan§8]§c Usage: /eb <subcommand> [args]\n", run("eb"));
        assertTrue(run("eb foo").contains("Unknown subcommand."));
        // Subcommand names match in any case.
        assertTrue(run("eb BaN Alex").contains("Player Alex has been banned"));
    }

    @Test
    void tabCompletes() {
        // The trailing space leaves an empty argument, so every subcommand is offered.
        assertEquals("ban tempban mute tempmute kick delban delmute reload\n", run("tab eb "));
        run("join Steve", "join Sam", "join Alex");
        assertEquals("Steve Sam\n", run("tab eb ban S"));
        assertEquals("s m h d\n", run("tab eb tempmute Alex 10 "));
        // The completer must return an empty list here. A null would make the server fall back to
        // the online names and print "Steve Sam Alex".
        assertEquals("\n", run("tab eb ban Alex 10 "));
    }

    @Test
    void messagesComeFromConfigWithMissingKeyShown() throws Exception {
        run("eb");
        // The new config.yml holds only a prefix. Its &-codes turn into section signs, and the
        // absent no-permission key comes back as its own path.
        Files.writeString(new File(dir, "plugins/EasyBan/config.yml").toPath(), "messages:\n  prefix: '&aEB&r'\n");
        run("eb reload", "join Steve");
        assertEquals("§aEB§r§c Usage: /eb <subcommand> [args]\n", run("eb"));
        assertEquals("[to Steve] messages.no-permission\n", run("chat Steve /eb ban Alex"));
    }

    @Test
    void timeUnitsAndInvalidTimes() {
        // The units translate as 10 s = 10000 ms, 1 h = 3600000 ms and 1 d = 86400000 ms.
        run("eb tempban A 10 s", "eb tempban B 1 h", "eb tempban C 1 d");
        assertExpiresIn(entry("bans", "A"), 10_000);
        assertExpiresIn(entry("bans", "B"), 3_600_000);
        assertExpiresIn(entry("bans", "C"), 86_400_000);
        // An unknown unit, a non-number, zero and a negative count are all rejected, and no entry
        // is written.
        for (String time : new String[] {"10 x", "ten m", "0 m", "-5 m"}) {
            assertEquals("§cInvalid time format. Use: 10 s, 5 m, 1 h, 1 d\n", run("eb tempban E " + time), time);
        }
        assertEquals("§cInvalid time format.\n", run("eb tempmute E 0 m"));
        assertFalse(bans().contains(entry("bans", "E")) || bans().contains(entry("mutes", "E")));
    }

    @Test
    void tooFewArgumentsPrintUsage() {
        assertEquals("§cUsage: /eb ban <player> <reason>\n", run("eb ban"));
        // "10" without a unit is too few arguments, so the usage text appears instead of the time
        // error.
        assertEquals("§cUsage: /eb tempban <player> <time> <s/m/h/d> <reason>\n", run("eb tempban Alex 10"));
        assertEquals("§cUsage: /eb mute <player> <reason>\n", run("eb mute"));
        assertEquals("§cUsage: /eb tempmute <player> <time> <s/m/h/d> <reason>\n", run("eb tempmute Alex 10"));
        assertEquals("§cUsage: /eb kick <player> <reason>\n", run("eb kick"));
        assertEquals("§cUsage: /eb delban <player>\n", run("eb delban"));
        assertEquals("§cUsage: /eb delmute <player>\n", run("eb delmute"));
        assertEquals(0, bansFile.length());
    }

    @Test
    void banAgainOverwritesEntry() {
        // A second ban from the operator Mod must replace the reason, admin and expiry in place.
        run("eb ban Alex first", "op Mod", "join Mod", "chat Mod /eb tempban Alex 1 h second");
        String path = entry("bans", "Alex");
        assertEquals("second", bans().getString(path + ".reason"));
        assertEquals("Mod", bans().getString(path + ".admin"));
        assertExpiresIn(path, 3_600_000);
    }
}
