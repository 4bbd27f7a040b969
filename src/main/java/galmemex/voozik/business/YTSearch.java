/*
 * Runs a YouTube video search for one WebSocket session and answers on that same session: the
 * reply body is parsed as JSON and forwarded under type "search", while an HTTP failure or a body
 * that is not a JSON object sends "error" with "search failed" instead.
 */
package galmemex.voozik.business;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * YouTube search
 * asks the YouTube Data API v3 for videos and sends its reply to the session
 */
@Service
public class YTSearch implements IYTSearch {

    @Value("${youtube.api.url}")
    String apiUrl;

    @Value("${youtube.api.key}")
    String apiKey;

    private RestTemplate restTemplate = new RestTemplate();

    @Override
    public void search(String searchTerm, WebSocketSession session) {
        try {
            // Calling encode() before buildAndExpand encodes the expanded term and key strictly,
            // so "queen rock" becomes q=queen%20rock and a term holding & or = stays inside q.
            var uri = UriComponentsBuilder
                    .fromUriString(apiUrl + "/search?part=snippet&type=video&maxResults=10&q={q}&key={key}")
                    .encode().buildAndExpand(searchTerm, apiKey).toUri();
            var reply = restTemplate.getForObject(uri, String.class);
            SocketUtils.forwardMessage(session, "search", new JSONObject(reply));
        } catch (RestClientException | JSONException e) {
            System.err.println("[YT] search failed: " + e.getMessage());
            SocketUtils.sendMessage(session, "error", "search failed");
        }
    }
}
