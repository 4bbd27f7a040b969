package galmemex.voozik.business;

import galmemex.voozik.model.VRoom;

import java.io.IOException;

import org.json.JSONObject;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Each frame is a JSON object with "type" and "message".
 */
public class SocketUtils {
    /**
     * The message goes between quotes unescaped, so callers pass plain text with no quote or
     * backslash.
     */
    public static void sendMessage(WebSocketSession session, String type, String message) {
        try {
           // Members' threads write to the admin's session too: one message at a time
           synchronized (session) {
               session.sendMessage(new TextMessage("{\"type\":\"" + type + "\",\"message\": \"" + message + "\" }"));
           }
        } catch (IOException | IllegalStateException e) {
            // A failed send, such as on a closed session, is only logged, so one bad member does
            // not stop a broadcast.
            e.printStackTrace();
        }
    }
    public static void forwardMessage(WebSocketSession session, String type, JSONObject message) {
        try {
            // The type may come from a client, so it is quoted as a JSON string
            synchronized (session) {
                session.sendMessage(new TextMessage("{\"type\":" + JSONObject.quote(type) + ",\"message\": " + message.toString() + " }"));
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reaches only the users list, which leaves out the room's admin.
     */
    public static void broadcast(VRoom room, String type, JSONObject message) {
        room.getUsers().forEach(user-> {
            forwardMessage(user.getSession(), type, message);
        });
    }
}
