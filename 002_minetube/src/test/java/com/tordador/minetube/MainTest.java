/*
 * Runs the plugin's commands, events and scheduled tasks end to end against a local
 * MineTubeService that the JVM's HTTP proxy settings route requests to. start() loads Main into
 * the stub Server and copies every root-logger message into log. All fields are static and shared
 * by every test, so tests that change the config, serverKey, service version or proxy port set
 * them back before asserting. Tests reach the plugin through command(), which returns only the
 * messages a player got during that call, and wait for its background requests with settle() or
 * await(). Subclasses override broadcast() and refusal() where their Main differs.
 */
package com.tordador.minetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.minetube.MineTubeService;

/**
 *
 * The jobs of the plugin, driven as stubs/start does: the stand-in server loads the plugin from
 * target/classes, the stand-in MineTube service answers through the proxy setting.
 * 001_minetube runs them against its own Main.
 * 
 */
public class MainTest {

    /**
     * As a class rule the folder exists before start() runs and is deleted after stop(); it serves
     * as the stub server's root folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    protected static MineTubeService service;
    /**
     * The k1 account whose players, info, chat and passwords the tests read back to see what the
     * plugin sent.
     */
    protected static MineTubeService.Account account;
    protected static Server server;
    protected static Main main;
    protected static Player admin;
    /**
     * config.yml exactly as the plugin wrote it on first enable, before serverKey was filled in;
     * setConfig always starts from this text.
     */
    protected static String defaults;
    /**
     * A CopyOnWriteArrayList because the plugin's request threads append while tests iterate.
     */
    protected static final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * First start with an admin online, then serverKey set to k1 and /minetube reload, as the README says
     */
    @BeforeClass
    public static void start() throws Exception {
        // Accounts k1 and k2 exist on the service; the reload test switches to k2, and the check
        // test raises the version from 1.1 to 1.2 to get OUTDATED.
        service = new MineTubeService(0, "1.1", "k1", "k2");
        account = service.accounts.get("k1");
        // With these properties, plain-http URL connections go to the local service instead of the
        // real host, so the plugin's URLs need no change.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        // The plugin's logger has the root logger as parent (see Server.loadPlugin), so its
        // messages arrive here already prefixed with "[MineTube] ".
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        server = new Server(folder.getRoot());
        // Admin joins before any plugin is loaded, so the join event reaches nobody; the
        // PLAYERJOIN awaited below can only come from the plugin's own sync on enable.
        admin = server.join("Admin", "minetube.admin", "minetube.user");
        // Loading runs onEnable, which must have written config.yml by the time it is read two
        // lines below.
        main = (Main) server.loadPlugin(new File("target/classes"));
        // answered before a test points the proxy elsewhere
        await(Map.of("do", "SYNCMAIN", "skey", ""));
        await(Map.of("do", "PLAYERJOIN", "skey", "", "player", "Admin"));
        defaults = new String(Files.readAllBytes(configFile().toPath()));
        setConfig();
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    static File configFile() {
        return new File(folder.getRoot(), "plugins/MineTube/config.yml");
    }

    /**
     * Writes the default config with serverKey k1 and the given key, value pairs, then types /minetube reload
     *
     * @return what the admin got
     */
    static String setConfig(String... pairs) throws Exception {
        // Each pair replaces a whole line: setConfig("serverKey", "k2") first turns serverKey into
        // k1, then the loop rewrites that line to "serverKey: k2". Pairs must come in an even
        // count, and the value is a regex replacement, so $ or \ in it would be interpreted.
        String text = defaults.replace("serverKey: ''", "serverKey: k1");
        for (int i = 0; i < pairs.length; i += 2) {
            text = text.replaceAll("(?m)^" + pairs[i] + ":.*$", pairs[i] + ": " + pairs[i + 1]);
        }
        Files.write(configFile().toPath(), text.getBytes());
        return command(admin, "reload");
    }

    /**
     * Types /minetube with the arguments
     *
     * @return what the player got
     */
    static String command(Player player, String args) {
        // Messages a player gets after command returns, such as from a background thread, are not
        // in the result.
        int seen = player.messages.size();
        server.chat(player, ("/minetube " + args).trim());
        return String.join("\n", player.messages.subList(seen, player.messages.size()));
    }

    /**
     * Runs the action, then waits (10 s at most) for the requests it started to be answered
     */
    static <T> T settle(Callable<T> action) throws Exception {
        // Any thread that appears after the action is treated as one it started and is waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        T result = action.call();
        long end = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // All joins share one 10 s deadline: if the first new thread takes 3 s, the next
                // waits at most 7 s. Math.max keeps the wait at 1 ms or more, because join(0)
                // would wait forever.
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return result;
    }

    /**
     * Waits (10 s at most) for a request with these parameters to reach the service
     */
    static Map<String, String> await(Map<String, String> wanted) throws InterruptedException {
        // Polls every 50 ms; a request matches when it holds all wanted entries, extra parameters
        // allowed, and requests kept from earlier in the run count too.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Map<String, String> request : service.requests) {
                if (request.entrySet().containsAll(wanted.entrySet())) {
                    return request;
                }
            }
        }
        // fail throws, so the return only satisfies the compiler.
        fail("No request " + wanted);
        return null;
    }

    /**
     * The broadcast task as this part's Main makes it
     */
    protected Runnable broadcast() {
        return new MineTubeBC();
    }

    /**
     * What Sync logs, with debug, when the service refuses a request
     */
    protected String refusal() {
        return "[Debug] Request failed with: UNKNOWNKEY";
    }

    @Test
    public void enableWritesConfigReportsServerAndSchedulesTasks() throws Exception {
        assertTrue(defaults.contains("hiddenplugins: ''"));
        // The empty skey picks out the request sent on first enable, before serverKey was set.
        Map<String, String> info = await(Map.of("do", "SYNCMAIN", "skey", ""));
        assertEquals("MineTube", info.get("plugins"));
        assertEquals(server.getMotd(), info.get("motd"));
        assertEquals(server.getBukkitVersion(), info.get("version"));
        assertEquals("SURVIVAL", info.get("gamemode"));
        // These are the default flags; the hidden-plugins test flips each allow setting and
        // expects NOCHAT,NOPCHAT,NOVOTE,NOCLOG,MOD.
        assertEquals("CHAT,PCHAT,VOTE,CLOG,NOMOD", info.get("flags"));
        assertEquals("Minecraft", info.get("tag"));
        await(Map.of("do", "PLAYERJOIN", "skey", "", "player", "Admin"));
        assertTrue(log.contains("[MineTube] MineTube Version: 1.1 is enabled!"));
        assertTrue(main.todoTask != null && main.minetubebcTask != null);
    }

    @Test
    public void disableCancelsTasks() {
        // stop runs each plugin's onDisable; the plugin stays registered afterwards, so commands
        // still reach it.
        server.stop();
        assertTrue(main.todoTask.isCancelled());
        assertTrue(main.minetubebcTask.isCancelled());
    }

    @Test
    public void helpListsAdminAndUserCommands() {
        String help = command(admin, "");
        assertTrue(help.contains("Commands"));
        assertTrue(help.contains("/minetube reload"));
        assertTrue(help.contains("/minetube password PASSWORD"));
    }

    @Test
    public void userGetsOnlyUserCommands() {
        Player user = server.join("User", "minetube.user");
        String help = command(user, "");
        assertTrue(help.contains("/minetube link"));
        assertFalse(help.contains("/minetube reload"));
        // Each admin subcommand must produce no message at all for a user, not even usage.
        for (String adminCommand : new String[] {"heartbeat", "check", "sync", "reload", "key"}) {
            assertEquals("", command(user, adminCommand));
        }
    }

    @Test
    public void playerWithoutPermissionGetsUsage() {
        // Guest has no permissions, so onCommand returns false and the stub server sends the
        // declared usage with <command> replaced by minetube.
        assertTrue(command(server.join("Guest"), "key").startsWith("/minetube ["));
    }

    @Test
    public void heartbeatShowsTheIdRequestsCarry() throws Exception {
        assertTrue(command(admin, "heartbeat").endsWith("Server HeartBeat: " + main.heartBeat));
        assertEquals(main.heartBeat, await(Map.of("do", "SYNCMAIN")).get("hb"));
    }

    @Test
    public void checkReportsConnectionOkay() {
        assertTrue(command(admin, "check").contains("MineTube Connection is okay!"));
    }

    @Test
    public void checkReportsUnknownKeyOutdatedVersionAndNoService() throws Exception {
        // Four failure cases run one after another, each restored before the next: unknown key,
        // outdated version, no listener on the proxy port, and a listener that never answers.
        main.serverKey = "unknown";
        String unknownKey = command(admin, "check");
        main.serverKey = "k1";
        service.version = "1.2";
        String outdated = command(admin, "check");
        service.version = "1.1";
        System.setProperty("http.proxyPort", "1");
        String noService = command(admin, "check");
        String silentService;
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // The socket accepts connections but never replies; running check on another thread
            // with a 15 s limit turns a request that never times out into a TimeoutException
            // instead of a hung test.
            silentService = CompletableFuture.supplyAsync(() -> command(admin, "check")).get(15, TimeUnit.SECONDS);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        }
        // The assertions come after every setting is restored, so a failure here leaves later
        // tests with a working service.
        assertTrue(unknownKey.contains("Connection is " + ChatColor.RED + "NOT"));
        assertTrue(outdated.contains("OUTDATED"));
        assertTrue(noService.contains("Connection is " + ChatColor.RED + "NOT"));
        assertTrue(silentService.contains("Connection is " + ChatColor.RED + "NOT"));
    }

    @Test
    public void syncReportsPlayersAndInfo() throws Exception {
        // Clearing first means only this sync can refill players and info.
        account.players.clear();
        account.info.clear();
        assertTrue(settle(() -> command(admin, "sync")).contains("Synchronizing Info with MineTube!"));
        assertTrue(account.players.contains("Admin"));
        assertEquals("MineTube", account.info.get("plugins"));
    }

    @Test
    public void reloadReadsEditedConfigAndRestartsTasks() throws Exception {
        // The old future is kept so the test can check that reload cancels it and schedules a new
        // one.
        ScheduledFuture<?> todoTask = main.todoTask;
        assertTrue(setConfig("serverKey", "k2").contains("Configuration reloaded!"));
        String key = command(admin, "key");
        // The config is restored before asserting, so a failure does not leave the key at k2 for
        // later tests.
        setConfig();
        assertTrue(key.endsWith("Server Key: k2"));
        assertTrue(todoTask.isCancelled());
        assertNotSame(todoTask, main.todoTask);
    }

    @Test
    public void keyShowsServerKey() {
        assertTrue(command(admin, "key").endsWith("Server Key: k1"));
    }

    @Test
    public void passwordReachesService() throws Exception {
        Player user = server.join("Pat", "minetube.user");
        assertTrue(settle(() -> command(user, "password secret")).contains("Password set to: " + ChatColor.RED + "secret"));
        assertEquals("secret", account.passwords.get("Pat"));
    }

    @Test
    public void pwdWithoutPasswordGivesUsage() throws Exception {
        Player user = server.join("Sam", "minetube.user");
        assertTrue(settle(() -> command(user, "pwd")).contains("Usage /minetube pwd PASSWORD"));
        assertFalse(account.passwords.containsKey("Sam"));
    }

    @Test
    public void linkShowsDownloadLink() {
        assertTrue(command(admin, "link").contains("https://itunes.apple.com/us/app/"));
    }

    @Test
    public void tagShowsServerTag() {
        assertTrue(command(admin, "tag").endsWith("Server Tag is: " + ChatColor.RED + "Minecraft"));
    }

    @Test
    public void chatReachesService() throws Exception {
        settle(() -> {
            server.chat(admin, "hello there");
            // Non-ASCII letters, quotes, braces and a pipe have to survive the request encoding
            // unchanged.
            server.chat(admin, "grüß dich, 5 € \"ok\" {x|y}");
            return null;
        });
        assertTrue(account.chat.contains("Admin: hello there"));
        assertTrue(account.chat.contains("Admin: grüß dich, 5 € \"ok\" {x|y}"));
    }

    @Test
    public void joinReachesServiceWithNameIntact() throws Exception {
        settle(() -> server.join("Joe Bloggs"));
        assertTrue(account.players.contains("Joe Bloggs"));
    }

    @Test
    public void quitReachesService() throws Exception {
        // Settling the join first makes sure its request is answered before the quit request is
        // sent.
        Player quitter = settle(() -> server.join("Quitter"));
        settle(() -> {
            server.quit(quitter);
            return null;
        });
        assertFalse(account.players.contains("Quitter"));
    }

    @Test
    public void hiddenUserAndShortChatDoNotReachService() throws Exception {
        // The lower-case "ghost" in a comma-and-space list has to hide the player Ghost; Admin's
        // two-letter "hi" is expected not to reach the service either.
        setConfig("hiddenusers", "'Nobody, ghost'");
        Player ghost = settle(() -> server.join("Ghost"));
        settle(() -> {
            server.chat(ghost, "boo to you");
            server.chat(admin, "hi");
            return null;
        });
        setConfig();
        server.quit(ghost);
        assertFalse(account.players.contains("Ghost"));
        assertTrue(account.chat.stream().noneMatch(line -> line.startsWith("Ghost") || line.equals("Admin: hi")));
    }

    @Test
    public void serverInfoLeavesOutHiddenPluginsAndCarriesFlags() throws Exception {
        // The lower-case "minetube" in the list has to hide MineTube, leaving the plugins field
        // empty.
        setConfig("hiddenplugins", "'Other, minetube'", "allowclientchat", "false", "allowclientprivatechat", "false",
                "allowvotes", "false", "allowchatlog", "false", "allowremotemod", "true");
        settle(() -> command(admin, "sync"));
        setConfig();
        assertEquals("", account.info.get("plugins"));
        assertEquals("NOCHAT,NOPCHAT,NOVOTE,NOCLOG,MOD", account.info.get("flags"));
    }

    @Test
    public void updateTaskSyncsPlayersAndInfo() throws Exception {
        account.players.clear();
        account.info.clear();
        settle(() -> {
            // The no-argument constructor looks the plugin up through Bukkit.getServer() by the
            // name MineTube.
            new Todo().run();
            return null;
        });
        assertTrue(account.players.contains("Admin"));
        assertEquals("MineTube", account.info.get("plugins"));
    }

    @Test
    public void broadcastTellsEveryPlayer() {
        // Other has just joined, so its first message must be the broadcast; for Admin, only
        // messages after seen count.
        Player other = server.join("Other");
        int seen = admin.messages.size();
        broadcast().run();
        assertTrue(admin.messages.get(seen).contains("Monitor this Server anywhere with"));
        assertTrue(other.messages.get(0).contains("Monitor this Server anywhere with"));
    }

    @Test
    public void refusedRequestIsLoggedWithDebug() throws Exception {
        // With an unknown key the service refuses with UNKNOWNKEY; debug makes the plugin log the
        // raw JSON reply and the refusal line that the subclass names.
        setConfig("debug", "true", "serverKey", "unknown");
        settle(() -> {
            server.chat(admin, "anybody there");
            return null;
        });
        setConfig();
        assertTrue(log.stream().anyMatch(line -> line.contains("[Debug] {") && line.contains("UNKNOWNKEY")));
        assertTrue(log.contains("[MineTube] " + refusal()));
    }
}
