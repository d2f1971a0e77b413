// Stand-in for the Minecraft server that loads the plug-in, which can't be had here: a console
// program that does the host's part, one input line at a time.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    private final File root;
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<String, Person> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), new PrintStream(System.out, true, UTF_8));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            server.line(line);
        }
        server.stop();
    }

    /** Loads the plug-in that plugin.yml names and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand());
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger);
        // This replaces any earlier server, whereas Bukkit's setServer refuses a second call.
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** One console line: join, chat, op (all permissions, or the one named), tab, or a console command. */
    public void line(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> join(rest);
            case "chat" -> {
                String[] chat = rest.split(" ", 2);
                chat(chat[0], chat.length > 1 ? chat[1] : "");
            }
            case "op" -> ops.add(rest);
            case "tab" -> tab(rest);
            default -> dispatch(console, line);
        }
    }

    private void join(String name) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(uuid(name));
        callEvent(event);
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out.println(name + " was refused: " + event.getKickMessage());
        } else {
            online.put(name, new Person(name));
            out.println(name + " joined");
        }
    }

    private void chat(String name, String text) {
        Person player = online.get(name);
        if (player == null) {
            out.println(name + " is not online");
        } else if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
            callEvent(event);
            if (!event.isCancelled()) out.println("<" + name + "> " + text);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            // The return value is dropped. Bukkit checks the command's plugin.yml permission first
            // and sends its usage text when onCommand returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void tab(String line) {
        // A trailing space leaves an empty last argument, as pressing Tab after a space does.
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.println("Unknown command");
            return;
        }
        // A command with no tab completer throws here, where Bukkit would try the executor and
        // then player names.
        List<String> options = command.getTabCompleter().onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (options == null) {
            String last = words[words.length - 1].toLowerCase();
            options = online.keySet().stream().filter(n -> n.toLowerCase().startsWith(last)).collect(Collectors.toList());
        }
        out.println(String.join(" ", options));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, while Bukkit also registers non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    private void callEvent(Object event) {
        // Handlers run in registration order with no priorities, and an exception aborts the call.
        // Bukkit sorts handlers by priority and logs their exceptions.
        handlers.forEach((method, listener) -> {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return online.getOrDefault(name, new Person(name));
    }

    @Override
    public Player getPlayer(String name) {
        // This matches the exact name, case-sensitive, only. Bukkit's getPlayer also accepts a
        // name prefix and ignores case.
        return online.get(name);
    }

    // An offline-mode server derives the UUID from the name alone.
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    private class Person implements Player {
        private final String name;

        Person(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return uuid(name);
        }

        public boolean isOnline() {
            return online.containsKey(name);
        }

        public Player getPlayer() {
            return online.get(name);
        }

        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        // Only what "op" granted: undeclared permissions belong to operators.
        public boolean hasPermission(String permission) {
            // Permission defaults in plugin.yml are not read, whereas Bukkit can grant a declared
            // permission to every player.
            return ops.contains(name) || ops.contains(name + " " + permission);
        }

        public void kickPlayer(String message) {
            online.remove(name);
            out.println(name + " was kicked: " + message);
        }
    }
}
