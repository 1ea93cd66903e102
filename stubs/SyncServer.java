// Stand-in for the game's sync server, which can't be had here (JDK only, on 127.0.0.1).
// It keeps each app and player's saves, stores a push under the next version and answers as the clients expect.
// Run: java stubs/SyncServer.java <port> <host secret> <player>=<secret>...
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class SyncServer {
    private final HttpServer server;
    private final String hostSecret;
    private final Map<String, String> playerSecrets = new HashMap<>();
    private final Map<String, List<Map<String, String>>> saves = new HashMap<>();

    public SyncServer(int port, String hostSecret, String... players) throws IOException {
        this.hostSecret = hostSecret;
        for (String player : players) {
            String[] nameSecret = player.split("=", 2);
            playerSecrets.put(nameSecret[0], nameSecret[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sync/push/", exchange -> {
            // /sync/push/{app}/{player}/{salt}/{hash}
            String[] path = exchange.getRequestURI().getPath().split("/");
            String reply;
            if (!exchange.getRequestMethod().equals("POST") || path.length != 7) {
                reply = "{\"error\":\"Bad request\"}";
            } else {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = push(path[3], path[4], path[5], form);
            }
            byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        String[] players = java.util.Arrays.copyOfRange(args, 2, args.length);
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), args[1], players);
        server.start();
        System.out.println("SyncServer (stand-in) listening on " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The saves received for one app and player, oldest first; version N is at index N - 1. */
    public synchronized List<Map<String, String>> saves(String app, String player) {
        return saves.getOrDefault(app + "/" + player, List.of());
    }

    private synchronized String push(String app, String player, String salt, Map<String, String> form) {
        String playerSecret = playerSecrets.get(player);
        if (playerSecret == null) {
            System.out.println("push " + app + "/" + player + ": unknown player");
            return "{\"error\":\"Unknown player\"}";
        }
        List<Map<String, String>> playerSaves = saves.computeIfAbsent(app + "/" + player, key -> new ArrayList<>());
        playerSaves.add(form);
        String id = String.valueOf(playerSaves.size());
        System.out.println("push " + app + "/" + player + " id=" + id + " saveVersion=" + form.get("saveVersion")
                + " client=" + form.get("client") + " saveData=" + form.get("saveData"));
        return "{\"success\":\"Saved\",\"id\":\"" + id + "\",\"h\":\"" + md5(player + salt + id + playerSecret + hostSecret) + "\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
