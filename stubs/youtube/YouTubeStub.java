// Stand-in for the YouTube Data API v3 search endpoint, which the machines that build voozik cannot reach.
// Not part of the server: it answers GET /youtube/v3/search from the small catalogue beside it (catalogue.tsv:
// videoId, title and channel, tab-separated, a line each), on loopback only. No dependencies; start it as
//   java stubs/youtube/YouTubeStub.java PORT
// and point the server at it with --youtube.api.url=http://localhost:PORT/youtube/v3

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class YouTubeStub {

    public static void main(String[] args) throws Exception {
        var source = Path.of(YouTubeStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        var catalogue = Files.readAllLines(source.resolveSibling("catalogue.tsv"), StandardCharsets.UTF_8);
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/youtube/v3/search", exchange -> search(exchange, catalogue));
        server.start();
        System.err.println("[YT stub] listening on " + server.getAddress());
    }

    /**
     * Unlike the real API, which refuses requests without a valid key, this stub never checks key.
     */
    static void search(HttpExchange exchange, List<String> catalogue) throws IOException {
        var query = new HashMap<String, String>();
        var rawQuery = exchange.getRequestURI().getRawQuery();
        for (var pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            var keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        var words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
        // No 0-to-50 limit here, unlike the real API.
        var maxResults = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        var items = new ArrayList<String>();
        for (var line : catalogue) {
            var fields = line.split("\t");
            if (fields.length < 3 || items.size() >= maxResults)
                continue;
            var text = (fields[1] + " " + fields[2]).toLowerCase(Locale.ROOT);
            var matches = true;
            for (var word : words)
                matches &= text.contains(word);
            if (matches)
                items.add("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":" + quote(fields[0])
                        + "},\"snippet\":{\"title\":" + quote(fields[1]) + ",\"channelTitle\":" + quote(fields[2]) + "}}");
        }
        var body = ("{\"kind\":\"youtube#searchListResponse\",\"items\":[" + String.join(",", items) + "]}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
