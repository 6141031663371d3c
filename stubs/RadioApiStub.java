// Stand-in for the radio API and the sign-in check that ApiClient talks to; the real servers can't be had.
// It serves, on 127.0.0.1, only what ApiClient calls, computing each answer from the data below:
//   POST /api/authenticate            form fields email, password -> {"token": ...} or 401
//   GET  /api/test                    token as Authorization      -> {"message": "Success"} or 401
//   GET  /api/v0/ch/{channel}          a random episode of the channel, or 404
//   GET  /api/v0/ch/{channel}/schedule the channel's slots from now on, or 404
// Run: java stubs/RadioApiStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RadioApiStub {

    record Series(String name, String description) {}

    record Episode(String name, String description, Series series, int minutes) {}

    static final Series MORNING = new Series("Morning Tide", "Slow music for the first hours of the day.");
    static final Series TALK = new Series("Open Line", "Listeners call in about the week's news.");
    static final Series NIGHT = new Series("Night Shift", "Long electronic sets until dawn.");

    static final Map<String, List<Episode>> CHANNELS = Map.of("general", List.of(
            new Episode("Fog and Brass", "Brass bands from harbour towns.", MORNING, 30),
            new Episode("First Light", "", MORNING, 45),
            new Episode("Rents and Rivers", "Housing and the flood defences.", TALK, 60),
            new Episode("Static Hour", "A set recorded live at the lighthouse.", NIGHT, 90)));

    static final Map<String, String> USERS = Map.of(
            "ada@dalvorio.app", "lovelace",
            "alan@dalvorio.app", "turing");

    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static final Random RANDOM = new Random();

    static String address;

    public static void main(String[] _args) throws IOException {
        int port = Integer.parseInt(_args[0]);
        address = "http://127.0.0.1:" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/authenticate", RadioApiStub::authenticate);
        server.createContext("/api/test", RadioApiStub::test);
        server.createContext("/api/v0/ch/", RadioApiStub::channel);
        server.start();
        System.out.println("radio API stand-in on " + address);
    }

    static void authenticate(HttpExchange _exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String password = USERS.get(form.get("email"));
        if (!"POST".equals(_exchange.getRequestMethod()) || password == null || !password.equals(form.get("password"))) {
            send(_exchange, 401, "{\"error\": \"Invalid email or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        send(_exchange, 200, "{\"token\": " + quote(token) + "}");
    }

    static void test(HttpExchange _exchange) throws IOException {
        String token = _exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || !TOKENS.contains(token)) {
            send(_exchange, 401, "{\"error\": \"Not authenticated\"}");
            return;
        }
        send(_exchange, 200, "{\"message\": \"Success\"}");
    }

    static void channel(HttpExchange _exchange) throws IOException {
        String[] path = _exchange.getRequestURI().getPath().substring("/api/v0/ch/".length()).split("/");
        List<Episode> episodes = CHANNELS.get(path[0]);
        if (episodes == null || path.length > 2 || (path.length == 2 && !"schedule".equals(path[1]))) {
            send(_exchange, 404, "{\"error\": \"No such channel\"}");
            return;
        }
        if (path.length == 1) {
            send(_exchange, 200, episode(episodes.get(RANDOM.nextInt(episodes.size()))));
            return;
        }

        //  the episodes follow each other in a loop from midnight UTC: the slots of this loop and the next one
        //  that haven't ended yet
        int loop = episodes.stream().mapToInt(Episode::minutes).sum();
        Instant now = Instant.now();
        Instant start = now.truncatedTo(ChronoUnit.DAYS);
        start = start.plus((ChronoUnit.MINUTES.between(start, now) / loop) * loop, ChronoUnit.MINUTES);
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < 2 * episodes.size(); i++) {
            Episode episode = episodes.get(i % episodes.size());
            Instant stop = start.plus(episode.minutes(), ChronoUnit.MINUTES);
            if (stop.isAfter(now)) {
                slots.append(slots.length() == 0 ? "[" : ", ")
                        .append("{\"start_time\": ").append(quote(TIME.format(start)))
                        .append(", \"stop_time\": ").append(quote(TIME.format(stop)))
                        .append(", \"episode\": {\"name\": ").append(quote(episode.name()))
                        .append(", \"series\": {\"name\": ").append(quote(episode.series().name())).append("}}}");
            }
            start = stop;
        }
        send(_exchange, 200, slots.append("]").toString());
    }

    static String episode(Episode _episode) {
        String slug = _episode.name().toLowerCase().replaceAll("[^a-z0-9]+", "-");
        return "{\"name\": " + quote(_episode.name())
                + ", \"m3u8_url\": " + quote(address + "/streams/" + slug + ".m3u8")
                + ", \"description\": " + quote(_episode.description())
                + ", \"series\": {\"name\": " + quote(_episode.series().name())
                + ", \"description\": " + quote(_episode.series().description()) + "}}";
    }

    static String quote(String _text) {
        return "\"" + _text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange _exchange, int _status, String _json) throws IOException {
        byte[] body = _json.getBytes(StandardCharsets.UTF_8);
        System.out.println(_exchange.getRequestMethod() + " " + _exchange.getRequestURI() + " -> " + _status);
        _exchange.getResponseHeaders().set("Content-Type", "application/json");
        _exchange.sendResponseHeaders(_status, body.length);
        try (OutputStream out = _exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
