/*
 * Stand-in for the MineTube web service, which can't be had here. The plug-in's requests reach it through
 * the JVM's HTTP proxy setting; it answers them as CheckObject reads them and keeps, per known server key,
 * what they report. java -cp bukkit-stub.jar stub.minetube.MineTubeService PORT VERSION KEY...
 */
package stub.minetube;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MineTubeService {

    /** What the server with one key has reported. */
    public static class Account {
        public final Map<String, String> info = new ConcurrentHashMap<>();
        public final Set<String> players = ConcurrentHashMap.newKeySet();
        public final List<String> chat = new CopyOnWriteArrayList<>();
        public final Map<String, String> passwords = new ConcurrentHashMap<>();
    }

    /** The current plug-in version: CHECKME from an older one is refused. */
    public volatile String version;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Every request's parameters, in the order they came. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public MineTubeService(int port, String version, String... keys) throws IOException {
        this.version = version;
        for (String key : keys) {
            accounts.put(key, new Account());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        requests.add(query);
        byte[] body = (answer(query) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Carries out one request and gives the JSON answer. */
    private String answer(Map<String, String> query) {
        String request = query.get("do");
        String player = query.get("player");
        Account account = accounts.get(query.get("skey"));
        String info = "";
        String change = "";
        if (account == null) {
            info = "UNKNOWNKEY";
        } else if ("CHECKME".equals(request)) {
            if (Version.parse(query.get("version")).compareTo(Version.parse(version)) < 0) {
                info = "OLDVERSION";
            }
        } else if ("SYNCMAIN".equals(request)) {
            account.info.putAll(query);
            change = "info " + query;
        } else if ("PLAYERJOIN".equals(request)) {
            account.players.add(player);
            change = "online " + account.players;
        } else if ("PLAYERLEAVE".equals(request)) {
            account.players.remove(player);
            change = "online " + account.players;
        } else if ("ADDCHAT".equals(request)) {
            account.chat.add(player + ": " + query.get("chat"));
            change = "chat + " + player + ": " + query.get("chat");
        } else if ("SETPASSWORDFORPLAYER".equals(request)) {
            account.passwords.put(player, query.get("pwd"));
            change = "password of " + player + " set";
        } else {
            info = "UNKNOWNREQUEST";
        }
        String result = info.isEmpty() ? "YES" : "NO";
        System.out.println("[MineTube service] " + request + " with key '" + query.get("skey") + "': " + result + " " + info + change);
        return new Gson().toJson(Map.of("version", version, "result", result, "info", info));
    }

    public static void main(String[] args) throws IOException {
        MineTubeService service = new MineTubeService(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("[MineTube service] stand-in on port " + service.getPort() + ", version " + args[1] + ", keys " + service.accounts.keySet());
    }
}
