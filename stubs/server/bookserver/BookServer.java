/*
 * Serves the app's HTTP calls from one shared BookServer whose maps last as long as the JVM. start
 * binds one HttpServer on localhost at PORT and records it in the system properties, so a second
 * start returns at once; every request goes through handle, and any exception it throws comes back
 * as a JSON error with status 500. The bind and email paths hand out keys, and key gives each new
 * key an empty purchase set. Every other path answers 401 unless the Authorization header holds
 * such a key. Book files under get need the book in that key's set. Under pget only page files
 * numbered up to PREVIEW_PAGES are served: pages/page2_i2.jpg is sent, while pages/page3_i2.jpg
 * gets 403.
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the book server, which cannot be had here. It answers the app's protocol on this
 * machine (see the string base_url) from the catalogue in stubs/data: keys it issues and checks,
 * unlock codes it makes (written to the console in place of the mail it would send), purchases it
 * records per key, book files only for a key that registered the book, and a preview of a book's
 * first pages for any key.
 * Run it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=bookserver.BookServer
 */
public class BookServer {
    public static final int PORT = 8765;
    public static final int PREVIEW_PAGES = 2;
    /** The running server is kept here, where every class loader of the JVM finds the same one. */
    private static final String RUNNING = "bookserver.running";
    /** Keys, codes and purchases outlast a stop and a start, as a real server's would. */
    private static BookServer state;
    private static final Pattern FILE_PATH = Pattern.compile("/(p?get)/(\\d+)/files/assets/mobile/(.+)");
    private static final Pattern PAGE_NAME = Pattern.compile("pages/page(\\d+)_i2\\.(jpg|png)");

    private final File data;
    private final Map<Long, JSONObject> books = new HashMap<>();
    private final Map<String, String> deviceKeys = new HashMap<>();
    private final Map<String, String> emailKeys = new HashMap<>();
    private final Map<String, String> unlockCodes = new HashMap<>();
    private final Map<String, Set<Long>> purchases = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    BookServer(File data) throws IOException, JSONException {
        this.data = data;
        JSONArray items = new JSONObject(read("books.json")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            books.put(items.getJSONObject(i).getLong("id"), items.getJSONObject(i));
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Book server listening on http://localhost:" + PORT);
    }

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws IOException, JSONException {
        if (System.getProperties().get(RUNNING) != null) {
            return;
        }
        if (state == null) {
            state = new BookServer(new File("stubs/data"));
        }
        final BookServer server = state;
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                server.send(exchange, 500, error(String.valueOf(e)));
            }
        });
        http.start();
        System.getProperties().put(RUNNING, http);
    }

    public static synchronized void stop() {
        HttpServer http = (HttpServer) System.getProperties().remove(RUNNING);
        if (http != null) {
            http.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/bind/manage")) {
            String deviceId = query.get("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                send(exchange, 200, error("No device id"));
            } else {
                send(exchange, 200, key(deviceKeys, deviceId));
            }
            return;
        }
        if (path.equals("/bindemail/manage")) {
            String email = query.get("email");
            if (email == null || !email.contains("@")) {
                send(exchange, 200, error("Неверный адрес электронной почты"));
            } else {
                String code = String.format("%06d", random.nextInt(1000000));
                unlockCodes.put(email, code);
                System.out.println("Unlock code for " + email + ": " + code);
                send(exchange, 200, new JSONObject().put("status", "success"));
            }
            return;
        }
        if (path.equals("/checkemail/manage")) {
            String email = query.get("email");
            String code = query.get("code");
            if (code != null && code.equals(unlockCodes.get(email))) {
                unlockCodes.remove(email);
                send(exchange, 200, key(emailKeys, email));
            } else {
                send(exchange, 200, error("Неверный код"));
            }
            return;
        }
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || !purchases.containsKey(key)) {
            send(exchange, 401, error("Unauthorized"));
        } else if (path.equals("/book/list")) {
            sendFile(exchange, new File(data, "books.json"), "application/json");
        } else if (path.equals("/filter")) {
            sendFile(exchange, new File(data, "filters.json"), "application/json");
        } else if (path.equals("/purchase/manage")) {
            purchase(exchange, key, query);
        } else if (path.startsWith("/covers/")) {
            sendFile(exchange, new File(data, path.substring(1)), "image/png");
        } else {
            Matcher file = FILE_PATH.matcher(path);
            if (!file.matches()) {
                send(exchange, 404, error("Not found"));
                return;
            }
            long bookId = Long.parseLong(file.group(2));
            Matcher page = PAGE_NAME.matcher(file.group(3));
            boolean allowed = file.group(1).equals("get")
                    ? purchases.get(key).contains(bookId)
                    : page.matches() && Integer.parseInt(page.group(1)) <= PREVIEW_PAGES;
            if (!allowed) {
                send(exchange, 403, error("Forbidden"));
            } else {
                sendFile(exchange, new File(data, "books/" + bookId + "/" + file.group(3)), "application/octet-stream");
            }
        }
    }

    private void purchase(HttpExchange exchange, String key, Map<String, String> query) throws IOException, JSONException {
        JSONObject book;
        try {
            book = books.get(Long.parseLong(query.get("id")));
        } catch (NumberFormatException e) {
            book = null;
        }
        if (book == null) {
            send(exchange, 200, error("Unknown book"));
        } else if (!String.valueOf(book.getInt("price")).equals(query.get("amount"))) {
            send(exchange, 200, error("Wrong amount"));
        } else {
            boolean added = purchases.get(key).add(book.getLong("id"));
            send(exchange, 200, new JSONObject().put("status", added ? "success" : "ignored"));
        }
    }

    /** The key for this device or address, issued once and the same ever after. */
    private JSONObject key(Map<String, String> keys, String owner) throws JSONException {
        String key = keys.get(owner);
        if (key == null) {
            key = UUID.randomUUID().toString();
            keys.put(owner, key);
            purchases.put(key, new HashSet<Long>());
        }
        return new JSONObject().put("status", "success").put("authorization", key);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, error("Not found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
