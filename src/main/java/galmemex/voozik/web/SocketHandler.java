package galmemex.voozik.web;

import galmemex.voozik.business.IRoomManager;
import galmemex.voozik.business.IYTSearch;
import galmemex.voozik.business.SocketUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * WebSocket Handler
 * this handler is resposible to receive and send message from and to clients
 */
@Component
public class SocketHandler extends TextWebSocketHandler {

    /**
     * List of opened session (socket connection)
     */
    private volatile List<WebSocketSession> sessions = new CopyOnWriteArrayList<WebSocketSession>();

    /**
     * @brief room manager object
     * this object is injected and must handle all request to manage the user join/leave by controlling the Room Object.
     */
    @Autowired IRoomManager roomManager;

    /**
     * @brief youtube search object
     * this object is injected and must handle the search requests.
     */
    @Autowired IYTSearch ytSearch;

    @Override
    /**
     * message Handler
     */
    public void handleTextMessage(WebSocketSession session, TextMessage message) throws InterruptedException, IOException {
        // Every raw payload is printed to stderr, including user names and search terms.
        System.err.println("[WS] message :" + message.getPayload());

        String payload = message.getPayload();
        // A payload that is not a JSON object makes this constructor throw JSONException before
        // any dispatch.
        JSONObject jsonObject = new JSONObject(payload);
        // get throws JSONException when "type" is absent, and the cast throws ClassCastException
        // when it is not a string.
        String type = (String) jsonObject.get("type");

        switch (type) {
            case "serverInfos":
                //{type: "serverInfos"}
                roomManager.sendServerInfos(session);
                break;

            case "login":
                //{type: "login", name: "test"}
                roomManager.login(session, (String) jsonObject.get("name"));
                break;
            case "leave":
                //{type: "leave"}
                roomManager.leave(session);
                break;
            case "roomCreate":
                //{type: "roomCreate"}
                roomManager.createRoom(session);
                break;
            case "roomConnect":
                //{type: "roomConnect", code: "test"}
                roomManager.connectRoom(session, (String) jsonObject.get("code"));
                break;
            case "roomLeave":
                //{type: "roomLeave"}
                roomManager.leaveRoom(session);
                break;
            case "roomStatus":
                //{type: "roomStatus"}
                roomManager.setRoomStatus(session, message);
                break;
            case "roomSettings":
                //{type: "roomSettings"}
                roomManager.setRoomSettings(session, message);
                break;
            case "roomUserKick":
                //{type: "roomUserKick", name: "test"}
                roomManager.kickUser(session, (String) jsonObject.get("name"));
                break;
            case "roomVote":
                //{type: "roomVote"}
            case "roomUserCommand":
                //{type: "roomUserCommand", command: "lock"}
                roomManager.forwardRoomMessage(session, message);
                break;
            case "search":
                //{type: "search", name: "rock"}
                ytSearch.search((String) jsonObject.get("name"), session);
                break;

            // Accepted without a reply so periodic client pings do not reach the error branch.
            case "alive":
                //{type: "alive"}
                //no need to do anything
                break;

            default:
                // Unrecognised types are answered with an error message instead of being dropped
                // silently.
                SocketUtils.sendMessage(session, "error", "unknow command");
                break;

        }

    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        System.err.println("[WS] new connection " + this);
        sessions.add(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
        System.err.println("[WS] connection closed");
        // The session is removed from the open list first, so the leave below cannot leave it
        // registered.
        sessions.remove(session);
        try {
            // A closed socket goes through the same leave path as an explicit "leave" message.
            roomManager.leave(session);
        } catch (InterruptedException | IOException e) {
            // This callback cannot throw these checked exceptions, so a failed leave is only
            // logged.
            e.printStackTrace();
        }
    }
}
